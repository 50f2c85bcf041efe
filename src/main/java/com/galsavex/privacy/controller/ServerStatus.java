/*
 * Wraps a JSONObject holding the fields status, id, ctid and message, built either by parsing a
 * server status line or from four separate values. Getters read a field and throw an unchecked
 * exception when it is absent, while setters log and swallow any JSONException, so a failed write
 * only shows in the log. toString returns the JSON text.
 */
package com.galsavex.privacy.controller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStatus {
    private static final Logger log = LogManager.getLogger(ServerStatus.class);

    private static final String P_STATUS = "status";
    private static final String P_ID = "id";
    private static final String P_CTID = "ctid";
    private static final String P_MESSAGE = "message";

    private JSONObject jo = null;

    public static ServerStatus getInstance(String serverStatusLine) {
        return new ServerStatus(serverStatusLine);
    }

    /**
     * A line that fails to parse is logged and leaves jo null, in which case toString returns
     * null.
     */
    private ServerStatus(String line) {
        try {
            jo = new JSONObject(line);
        } catch (JSONException e) {
            log.error("Could not parse status line: " + line, e);
        }
    }

    private ServerStatus(JSONObject o) {
        jo = o;
    }

    /**
     * Starts from an empty JSONObject and fills the four fields through the setters; with org.json
     * a null value given to put removes the key, so the matching getter then throws.
     */
    public static ServerStatus getInstance(String status, String id, String ctid, String message) {
        JSONObject jsonObject = new JSONObject();
        ServerStatus x = new ServerStatus(jsonObject);
        x.setStatus(status);
        x.setId(id);
        x.setCtid(ctid);
        x.setMessage(message);
        return x;
    }

    /**
     * getString throws JSONException when the key is missing; it is wrapped in RuntimeException so
     * callers need not declare it.
     */
    public String getStatus() {
        try {
            return jo.getString(P_STATUS);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void setStatus(String s) {
        try {
            jo.put(P_STATUS, s);
        } catch (JSONException e) {
            log.error("Could not set status: " + s, e);
        }
    }

    public String getId() {
        try {
            return jo.getString(P_ID);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void setId(String s) {
        try {
            jo.put(P_ID, s);
        } catch (JSONException e) {
            log.error("Could not set id: " + s, e);
        }
    }

    public String getCtid() {
        try {
            return jo.getString(P_CTID);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    public void setCtid(String s) {
        try {
            jo.put(P_CTID, s);
        } catch (JSONException e) {
            log.error("Could not set ctid: " + s, e);
        }
    }
    public String getMessage() {
        try {
            return jo.getString(P_MESSAGE);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    public void setMessage(String s) {
        try {
            jo.put(P_MESSAGE, s);
        } catch (JSONException e) {
            log.error("Could not set message: " + s, e);
        }
    }

    @Override
    public String toString() {
        String x = null;
        if (jo != null) {
            x = jo.toString();
        }
        return x;
    }
}
