package com.galsavex.privacy.minihttp;

import com.galsavex.privacy.minihttp.resources.LocalConfig;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.http.Part;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Http Server Utils.
 */
public class HttpUtil {

    private static Logger log = LogManager.getLogger(HttpUtil.class);

    public static final String CT_TEXT = "text/plain";
    public static final String EVERYTHING_IS_COOL = "OK";
    public static final String CT_JSON = "text/json";
    private static final String LOCALHOST_ADDRESS = "127.0.0.1";
    private static final Object NULL = "null";
    private static final String COOKIES_HEADER_NAME = "Cookies";


    /**
     * Returns the allowed host for the incoming request.
     * <p/>
     * For security reasons, you cannot connect with EKMA unless you hail from an authorized host.
     * <p/>
     * The host has to be specified in the EKMA
     * envrionment specific property file.
     *
     * @param request The request.
     * @return the remote host or null (which means it fails the test).
     */
    public static String getHostAllowed(Request request) {
        String allowed = null;
        String ah = LocalConfig.getAllowedHosts();
        String[] hosts = ah.split(",");
        String host = getRemoteAddress(request);

        if (host != null) {
            for (String h : hosts) {
                if (host.equalsIgnoreCase(h)) {
                    allowed = h;
                    break;
                }
            }
        }
        return allowed;
    }

    /**
     * Log all relevant Request Headers.
     *
     * @param request The request.
     */
    public static void logRequest(Request request) {
        StringBuilder reqbuff = new StringBuilder();
        reqbuff.append("Path: " + request.getPath() + "\n");
        reqbuff.append("Method: " + request.getMethod() + "\n");
        reqbuff.append("Domain: " + request.getAddress().getDomain() + "\n");
        reqbuff.append("Port: " + request.getAddress().getPort() + "\n");
        reqbuff.append("Query: " + request.getQuery() + "\n");
        reqbuff.append("Scheme: " + request.getAddress().getScheme() + "\n");
        reqbuff.append("ClientHostString: " + request.getClientAddress().getHostString() + "\n");
        reqbuff.append("ClientHostName: " + request.getClientAddress().getHostName() + "\n");
        reqbuff.append("ClientHostAddr: " + request.getClientAddress().getAddress().getHostAddress() + "\n");
        reqbuff.append("ClientHostAddrName: " + request.getClientAddress().getAddress().getHostName() + "\n");

        for (String hname : request.getNames()) {
            //Keep cookies out of the log
            if (!COOKIES_HEADER_NAME.equalsIgnoreCase(hname)
                    && !"Cookie".equalsIgnoreCase(hname)) {
                reqbuff.append("Header[" + hname + "]: " + request.getValue(hname) + "\n");
            }
        }

        log.info(reqbuff.toString());

    }

    /**
     * Returns the remote address source of the request.
     *
     * @param request The request.
     * @return the remote Address source of the request.
     */
    public static String getRemoteAddress(Request request) {
        String addr = null;
        String origin = HttpUtil.getOrigin(request);
        if (origin != null) {
            addr = origin.replace("https://", "").replaceAll(":.*$", "");
        }

        return addr;
    }

    /**
     * Returns the Origin header, or the EKMA base URL if the header is missing and the connection is localhost.
     *
     * @param request The Request to get the Origin from.
     * @return The Origin (or null) for non localhost connections.
     */
    public static String getOrigin(Request request) {
        String o = request.getValue("Origin");

        //Is it from localhost?
        if (o == null || o.equals(NULL)) {
            if (LocalConfig.getHttpHost().equalsIgnoreCase(
                    request.getClientAddress().getAddress().getHostName()) ||
                    LOCALHOST_ADDRESS.equalsIgnoreCase(
                            request.getClientAddress().getAddress().getHostAddress())) {
                o = LocalConfig.getEKMABaseUrl();
                log.debug("getOrigin::LocalHost: " + true);
            }
        }
        log.info("getOrigin::Origin: " + o);
        return o;
    }

    /**
     * Sets the Base Server Headers.
     *
     * @param request  The request (for determining the Origin).
     * @param response The response to modify.
     */
    public static void setBaseServerHeaders(Request request, Response response) {
        logRequest(request);
        long time = System.currentTimeMillis();
        response.setValue("Server", LocalConfig.getAppTitle() + "/" + LocalConfig.getVersion());
        response.setDate("Date", time);
        response.setDate("Last-Modified", time);
        String hostAllowed = getHostAllowed(request);
        response.setValue("Access-Control-Allow-Header", "origin,content-type,accept");
        response.setValue("Access-Control-Allow-Methods", "POST,GET,OPTIONS,HEAD");
        if (hostAllowed != null) {
            response.setValue("Access-Control-Allow-Origin", getOrigin(request));
        } else if (LocalConfig.isProduction()) {
            //Prod Domain Allow-List Enforcement.
            final String host = getOrigin(request);
            final String warning = "Host [" + host + "] NOT ALLOWED.";
            log.error(warning);
            throw new RuntimeException(warning);
        } else {
            log.warn("setBaseServerHeaders::Non production instance! Allowing all hosts. Env: "
                    + LocalConfig.getEnv());
            response.setValue("Access-Control-Allow-Origin", "*");
        }
    }

    /**
     * Returns the contents of a multi-part name.
     *
     * @param req  The request.
     * @param name The name of the part to extract.
     * @return The contents of the part.
     */
    public static String getPartContent(Request req, String name) {
        String content = null;
        try {
            content = req.getPart(name).getContent();
        } catch (Exception e) {
            log.debug("Could not extract part from req for name: " + name);
        }
        return content;
    }

    /**
     * Returns the ASP form field name that ends with a dollar sign followed by the given name.
     *
     * @param req       The request to inspect.
     * @param fieldName The name to search for.
     * @return The ASP form field name or null if not found.
     */
    public static String getAspFormFieldName(Request req, final String fieldName) {
        String x = null;
        for (Part p : req.getParts()) {
            if (p.getName().endsWith("$" + fieldName)) {
                x = p.getName();
                break;
            }
        }
        return x;
    }

    /**
     * Serializes an object to JSON.
     *
     * @param c The object to serialize.
     * @return the serailized object.
     * @throws JsonProcessingException
     */
    public static String serializeObj(final Object c) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(c);
    }

    public static String getAspQueryFieldName(Request req, final String fieldName) {
        String x = null;
        for (String p : req.getQuery().keySet()) {
            if (p.endsWith("$" + fieldName)) {
                x = p;
                break;
            }
        }
        return x;
    }

    public static String getRequestFieldValue(final String name, Request req) {
        String value = null;
        String field = getAspFormFieldName(req, name);
        if (field == null || "".equals(field)) {
            log.debug("getRequestFieldValue::Not a form field. Let us try a query for => " + name);
            field = getAspQueryFieldName(req, name);
            if (field == null || "".equals(field)) {
                log.debug("getRequestFieldValue::Cannot find parameter => " + name);
            } else {
                value = req.getQuery().get(field);
            }
        } else {
            try {
                Part part = req.getPart(field);
                if (part != null) {
                    value = part.getContent();
                }
            } catch (IOException e) {
                log.info("getRequestFieldValue::Parameter invalid => " + name + " => " + e.getMessage() + " => "
                        + e.getStackTrace());
            }
        }
        return value;
    }

}
