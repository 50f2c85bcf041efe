/*
 * Keeps one shared background daemon, named by NAME, that runs against a PKCS11KeyStore at an
 * interval in milliseconds; static methods create, start and stop it.
 */
package com.galsavex.privacy.crypto;

import com.galsavex.privacy.daemon.Daemon;

public class XoPKCS11TokenPoller extends Daemon<PKCS11KeyStore> {

    private static XoPKCS11TokenPoller _instance = null;

    public XoPKCS11TokenPoller(long intervalMs, PKCS11KeyStore da) {
        super(NAME, intervalMs, da);
    }

    /**
     * Later calls reuse the first instance, ignoring their arguments.
     */
    public static void startPolling(long interval, PKCS11KeyStore da) {
        if(_instance == null) {
            _instance = new XoPKCS11TokenPoller(interval, da);
        }
        _instance.start();
    }

    public static void stopPolling() {
        if(_instance != null) {
            _instance.stop();
        }
    }

    public static final String NAME = "PKCS11 Token Daemon";
}
