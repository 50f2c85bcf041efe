package com.galsavex.privacy.ui;

import com.galsavex.privacy.controller.ConfigRequestHandler;
import com.galsavex.privacy.controller.DefaultRequestHandler;
import com.galsavex.privacy.controller.KeyGenRequestHandler;
import com.galsavex.privacy.controller.ProofingRequestHandler;
import com.galsavex.privacy.controller.RequestHandler;
import com.galsavex.privacy.controller.SigningRequestHandler;
import com.galsavex.privacy.controller.SystemCheckRequestHandler;
import com.galsavex.privacy.controller.SystemRequestHandler;
import com.galsavex.privacy.controller.X509ImportRequestHandler;
import com.galsavex.privacy.controller.X509ListingRequestHandler;
import com.galsavex.privacy.minihttp.HttpUtil;
import com.galsavex.privacy.ui.components.SecurityPrompt;

import java.util.HashMap;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

/**
 * Route calls to UI
 */
public class UiRouter {

    private static final Logger log = LogManager.getLogger(UiRouter.class);

    // This is the system check API. It's just a health check.
    public static final String PATH_SYSCHECK = "/systemcheck";

    // This path lists all of the configuration parameters as a JSON response.
    public static final String PATH_CONF = "/conf";

    // Don't really serve anything. Route to default web pages.
    public static final String PATH_NONE = "/";

    public static final String PATH_WWW = "/www";

    // This path is used to fetch all of the client-certs as a JSON response
    public static final String PATH_CERTS = "/crypto/certificates";

    // This path allows for digital signatures over arbitrary strings.
    public static final String PATH_SIGN = "/crypto/sign";

    // This path allows the user-key generation requests to be routed accordingly.
    public static final String PATH_KEYGEN = "/crypto/keygen";

    public static final String PATH_KEX = "/crypto/kex";

    public static final String PATH_IMPORT = "/crypto/import";

    public static final String PATH_EXIT = "/system/exit";

    public static final String PATH_PROOF = "/proof";

    public static final String METHOD_GET = "GET";

    public static final String METHOD_POST = "POST";

    public static final String METHOD_OPTIONS = "OPTIONS";


    public static final String DEFAULT_PAGE = PATH_WWW + "/index.html";

    // The parameter used to distinguish communication with the PKI stack.
    private static final String PARAM_CORR_ID = "CorrelationId";

    private String cmd = null;
    private String desc = null;
    private String verb = null;
    private RequestHandler handler = null;

    private static HashMap<String, UiRouter> _services = new HashMap<String, UiRouter>();

    private static void init() {
        _services.put(PATH_NONE, new UiRouter(PATH_NONE, METHOD_GET, new DefaultRequestHandler()));
        _services.put(PATH_WWW, new UiRouter(PATH_WWW, METHOD_GET, new DefaultRequestHandler()));
        _services.put(PATH_CONF, new UiRouter(PATH_CONF, METHOD_GET, new ConfigRequestHandler()));
        _services.put(PATH_KEYGEN, new UiRouter(PATH_KEYGEN, METHOD_POST, new KeyGenRequestHandler()));
        _services.put(PATH_CERTS, new UiRouter(PATH_CERTS, METHOD_GET, new X509ListingRequestHandler()));
        _services.put(PATH_SIGN, new UiRouter(PATH_SIGN, METHOD_POST, new SigningRequestHandler()));
        _services.put(PATH_IMPORT, new UiRouter(PATH_IMPORT, METHOD_POST, new X509ImportRequestHandler()));
        _services.put(PATH_PROOF, new UiRouter(PATH_PROOF, METHOD_POST, new ProofingRequestHandler()));        
        _services.put(PATH_SYSCHECK, new UiRouter(PATH_SYSCHECK, METHOD_GET, new SystemCheckRequestHandler()));
        _services.put(PATH_EXIT, new UiRouter(PATH_EXIT, METHOD_POST, new SystemRequestHandler()));

        isReady = true;
    }


    private static boolean isReady = false;
    public static UiRouter getInstance(String path) {
        UiRouter router = null;
        if (!isReady) {
            init();
        }
        router = _services.get(path);
        if (router == null) {
            router = _services.get(PATH_WWW);
        }
        return router;
    }

    public UiRouter(String command, String v, RequestHandler handler) {
        this.cmd = command;
        this.handler = handler;
        this.verb = v;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public RequestHandler getHandler() {
        return handler;
    }

    public void setHandler(RequestHandler handler) {
        this.handler = handler;
    }

    public void run(Request req, Response resp) {
        Path path = req.getPath();
        // Since we have no view resolver, we will use Http response
        // to forward the call and this the parent must be HTTP
        if (path.getPath().equals(PATH_NONE)) {
            resp.setCode(Status.SEE_OTHER.getCode());
            resp.setValue("Location", DEFAULT_PAGE);
        } else if (path.getPath().startsWith(getCmd()) || METHOD_GET.equalsIgnoreCase(req.getMethod())) {
            // A GET of a path no route names reaches the web router, whose handler rejects it.
            if (getVerb().equalsIgnoreCase(req.getMethod())) {
                String corrId = HttpUtil.getPartContent(req, PARAM_CORR_ID);
                // Perform security prompt
                int allow = JOptionPane.OK_OPTION;
                // Only prompt for non-get requests. Also prompt only when user
                // data is available for tracking, and the preferences are set.
                if (needsPrompt(req.getMethod(), path.getPath(), corrId)) {
                    log.info("Requesting permission for operation '"+getCmd()+"' by user.");
                    SecurityPrompt _securityPrompt = new SecurityPrompt(getHandler(), corrId);
                    allow = _securityPrompt.prompt();
                }
                if (allow == JOptionPane.OK_OPTION) {
                    log.info("Allowing operation '"+getCmd()+"' by user.");
                    // If safely returns, then proceed to execute command
                    com.galsavex.privacy.policy.SecurityManager.getInstance().setPrompt(corrId, false);
                    getHandler().handle(req, resp);
                } else {
                    log.warn("Operation '"+getCmd()+"' canceled by user.");
                    com.galsavex.privacy.policy.SecurityManager.getInstance().setPrompt(corrId, true);
                    resp.setStatus(Status.FORBIDDEN);
                }
            } else {
                String message =
                    "CryptoService::Method " + req.getMethod() + " invalid for " + getDesc();
                log.info(message);
                if (this != _services.get(PATH_WWW)) {
                    _services.get(PATH_WWW).run(req, resp);
                }
            }
        }
    }

    private boolean needsPrompt(String method, String path, String reqId) {
        boolean isNotGet = !METHOD_GET.equalsIgnoreCase(method);
        boolean isAnExitCall = PATH_EXIT.equals(path);
        if (isAnExitCall) {
            // Clear the certificate cache.
            com.galsavex.privacy.policy.SecurityManager.getInstance().clearCache();
        }
        boolean doPrompt = com.galsavex.privacy.policy.SecurityManager.getInstance().prompt(reqId);
        return isNotGet && doPrompt;
    }
}
