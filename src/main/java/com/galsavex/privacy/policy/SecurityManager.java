/*
 * Lazily created singleton that remembers, for each request id, when a security prompt was
 * suspended. prompt compares that time against a five-minute window, setPrompt records or removes
 * it, and clearCache drops every entry. All state lives in one plain HashMap, shared by every
 * caller of getInstance.
 */
package com.galsavex.privacy.policy;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SecurityManager {
    private static SecurityManager _instance = null;

    private Map<String, Calendar> _suspendCache = new HashMap<String, Calendar>();

    /**
     * How many minutes to suspend the prompt
     */
    public final static int PROMPT_TIMEOUT_MINUTES = 5;
    /**
     * 5 * 60 * 1000 = 300000 ms; the operands are all int, so the product is computed in int and
     * then widened to long.
     */
    public final static long PROMPT_TIMEOUT_MS =
            PROMPT_TIMEOUT_MINUTES * 60 * 1000;

    public static SecurityManager getInstance() {
        if (_instance == null) {
            _instance = new SecurityManager();
        }
        return _instance;
    }

    private SecurityManager() {

    }

    /**
     * Returns true unless the prompt for this request was suspended less than
     * PROMPT_TIMEOUT_MS ago. A request without an id is always prompted.
     */
    public boolean prompt(String reqId) {

        boolean doSecurityprompt = true;
        if (reqId != null && _suspendCache.containsKey(reqId)) {
            Calendar suspendPromptTime = _suspendCache.get(reqId);
            Calendar now = Calendar.getInstance();
            long elapsed =
                    now.getTimeInMillis() - suspendPromptTime.getTimeInMillis();
            // An elapsed time of exactly 300000 ms still counts as suspended, because the test is
            // strictly greater than.
            doSecurityprompt = elapsed > PROMPT_TIMEOUT_MS;
        } else {
            doSecurityprompt = true;
        }

        return doSecurityprompt;
    }

    public void setPrompt(String reqId, boolean doit) {
        // Passing false stamps the current time, which restarts the window even when an entry
        // already exists; passing true removes the entry, so the next prompt call for that id
        // returns true.
        if (doit == false) {
            Calendar suspendPromptTime = Calendar.getInstance();
            _suspendCache.put(reqId, suspendPromptTime);
        } else {
            if (_suspendCache.containsKey(reqId)) {
                _suspendCache.remove(reqId);
            }
        }
    }

    /**
     * Clear the suspend cache.
     */
    public void clearCache() {
        _suspendCache.clear();
    }

}
