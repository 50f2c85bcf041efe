/*
 * Sends a document and an activity name to a configured server as a URL-encoded form and returns
 * the response body as the witnessed document. The single public method connects, writes the body,
 * opens the response and reads it. Each stage wraps I/O failures in InkIOException, and a failed
 * response open reports the parsed status-line message. The encoded arguments of the latest call
 * are kept in instance fields that every call on the instance shares.
 */
package com.galsavex.privacy.signer;

import com.renridex.exception.ink.InkException;
import com.renridex.exception.ink.InkIOException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WitnessClient {
    private static Logger log = LogManager.getLogger(WitnessClient.class);

    private String docXmlEncoded;
    private String activityNameEncoded;
    private String serverUrl;
    private boolean debug = false;

    public WitnessClient(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public WitnessClient(String serverUrl, boolean debug) {
        this.serverUrl = serverUrl;
        this.debug = debug;
    }

    public String getWitnessedDoc(String docXml, String activityName) throws InkException {

        // Both arguments must be non-null. Encoding uses the platform default charset.
        docXmlEncoded = URLEncoder.encode(docXml);
        activityNameEncoded = URLEncoder.encode(activityName);

        //send request to server
        URLConnection con = null;
        try {
            URL completeUrl = new URL(serverUrl);
            con = completeUrl.openConnection();
        } catch (MalformedURLException mue) {
            throw new InkIOException(InkIOException.UNKNOWN_ERROR, "Error opening url connection to" + serverUrl, mue);
        } catch (IOException ioe) {
            throw new InkIOException(InkIOException.UNKNOWN_ERROR, "Error opening url connection to " + serverUrl, ioe);
        }

        try {
            StringBuffer sb = new StringBuffer();
            // For doc "<a/>" and activity name "sign" the body is
            // DOC=%3Ca%2F%3E&ACTIVITY_NAME=sign.
            sb.append("DOC=").append(docXmlEncoded);
            sb.append("&ACTIVITY_NAME=").append(activityNameEncoded);

            con.setUseCaches(false);
            // Output must be enabled before getOutputStream is called; for an HTTP URL this makes
            // the request a POST.
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            OutputStream contentOut = null;
            contentOut = new BufferedOutputStream(con.getOutputStream());

            contentOut.write(sb.toString().getBytes());
            contentOut.close();
        } catch (IOException ioe) {
            throw new InkIOException(InkIOException.UNKNOWN_ERROR, "Error sending request to " + con.getURL(), ioe);
        }

        InputStream contentIn = null;
        try {
            // For HTTP, getInputStream throws on an error status, and the catch then reports the
            // message taken from the status line.
            contentIn = new BufferedInputStream(con.getInputStream());
            if (debug) {
                log.debug("---Witness Client Connection Properties Begin---");
                log.debug("Field 0: " + con.getHeaderField(0));
                log.debug("Field 1: " + con.getHeaderField(1));
                log.debug("Field 2: " + con.getHeaderField(2));
                log.debug("Field 3: " + con.getHeaderField(3));
                log.debug("Content-Type: " + con.getContentType());
                log.debug("Content-Length: " + con.getContentLength());
                log.debug("---Witness Client Connection Properties End---");
            }

        } catch (Exception e) {
            throw new InkIOException(InkIOException.UNKNOWN_ERROR, getResponseMessage(con), e);
        }

        String response = null;
        try {
            response = readFully(contentIn);
            contentIn.close();
        } catch (Exception e) {
            throw new InkIOException(InkIOException.UNKNOWN_ERROR, "Error reading response", e);
        }

        return response;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then decodes the buffer with
     * the platform default charset.
     */
    private String readFully(InputStream istream) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int num = 0;
        while ((num = istream.read(buf)) != -1) {
            bout.write(buf, 0, num);
        }

        return new String(bout.toByteArray());
    }

    /**
     * Extracts the message following the status code from the status line,
     * or a generic message if it cannot be parsed.
     */
    private String getResponseMessage(URLConnection con) {
        // For "HTTP/1.0 404 Not Found", the index lands on the '4' and substring(ind + 4) gives
        // "Not Found". A null status line, a line with no space, or a line that ends in spaces
        // throws and falls back to the generic text.
        String resp = con.getHeaderField(0);
        String responseMessage = null;
        try {
            int ind = resp.indexOf(' ');
            while (resp.charAt(ind) == ' ') {
                ind++;
            }
            responseMessage = resp.substring(ind + 4).trim();
        } catch (Exception e) {
            responseMessage = "Internal server error.";
        }
        return responseMessage;
    }

}
