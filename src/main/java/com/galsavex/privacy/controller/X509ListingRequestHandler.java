/*
 * Lists certificates from all key stores that match a key usage and are still valid, optionally
 * narrowed by key store id and extended key usage. createQueryFromRequest turns the query
 * parameters keyStoreId, usage and extendedUsage into an X509Query; handle fetches certificates by
 * usage from XoKeyStores, applies the optional filters, drops expired ones, then serializes the
 * remaining list.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.crypto.IXoKeyStore;
import com.galsavex.privacy.crypto.XoKeyStores;
import com.galsavex.privacy.minihttp.HttpUtil;
import com.galsavex.privacy.minihttp.resources.UIProperties;
import com.galsavex.privacy.model.X509Info;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class X509ListingRequestHandler extends BaseRequestHandler {

    /**
     * Holds the parsed filters; usage defaults to digitalSignature, and the other two start null,
     * meaning no filter.
     */
    public class X509Query {

        private String keyStoreId = null;
        private IXoKeyStore.KEY_USAGE usage = IXoKeyStore.KEY_USAGE.digitalSignature;
        private IXoKeyStore.EXT_KEY_USAGE extUsage = null;

        public String getKeyStoreId() {
            return keyStoreId;
        }

        public IXoKeyStore.EXT_KEY_USAGE getExtUsage() {
            return extUsage;
        }

        public void setExtUsage(IXoKeyStore.EXT_KEY_USAGE extUsage) {
            this.extUsage = extUsage;
        }

        public IXoKeyStore.KEY_USAGE getUsage() {
            return usage;
        }

        public void setUsage(IXoKeyStore.KEY_USAGE usage) {
            this.usage = usage;
        }

        public void setKeyStoreId(String keyStoreId) {
            this.keyStoreId = keyStoreId;
        }
    }

    X509Query createQueryFromRequest(Request req) {

        X509Query q = new X509Query();
        String keyStoreId = req.getParameter("keyStoreId");

        // Empty parameters are treated as absent, so "keyStoreId=" keeps the default.
        if (keyStoreId != null && !"".equals(keyStoreId)) {
            q.setKeyStoreId(keyStoreId);
        }

        String uparam = req.getParameter("usage");
        if (uparam != null && !"".equals(uparam)) {
            // valueOf needs the exact enum constant name and throws IllegalArgumentException for
            // any other text, which handle passes to handleError.
            q.setUsage(IXoKeyStore.KEY_USAGE.valueOf(uparam));
        }

        String euparam = req.getParameter("extendedUsage");
        if (euparam != null && !"".equals(euparam)) {
            q.setExtUsage(IXoKeyStore.EXT_KEY_USAGE.valueOf(euparam));
        }

        return q;
    }

    @Override
    public void handle(Request req, Response resp) {

        // The time is captured once so every certificate is compared against the same instant.
        Calendar now = Calendar.getInstance();
        try {
            X509Query q = createQueryFromRequest(req);
            List<X509Info> certs = XoKeyStores.getInstance().findX509ByUsage(q.getUsage());

            if (q.getKeyStoreId() != null) {
                // This is a prefix match on the certificate id: key store "ks1" keeps ids such as
                // "ks1|sig".
                certs = certs.stream().filter(x -> x.getId().startsWith(q.getKeyStoreId())).collect(Collectors.toList());
            }
            if (q.getExtUsage() != null) {
                certs = certs.stream().filter(x -> x.hasExtendedUsage(q.getExtUsage().getOid())).collect(Collectors.toList());
            }
            certs = certs.stream()
                    .filter(x -> {
                        // Only certificates whose expiry is strictly after the captured time
                        // remain; one expiring exactly at that instant is dropped.
                        return x.expiryDate().after(now.getTime());
                    })
                    .collect(Collectors.toList());

            String x = HttpUtil.serializeObj(certs);

            writeResponse(x, resp);
        } catch (Exception e) {
            handleError(req, resp, e);
        }
    }

    @Override
    public String getMessage() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.X509ListingMessage);
    }

    @Override
    public String getOperation() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.X509ListingOperation);
    }

    @Override
    public String getTitle() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.X509ListingTitle);
    }
}
