/*
 * Builds throwaway self-signed RSA certificates for tests by running the JDK's keytool into a new
 * temporary PKCS12 store. It then loads that store back and takes out the certificate and private
 * key kept under the single alias "a". The static factories return Certs instances, and the
 * instance methods turn the held certificate and key into PEM text through the shared pem helper,
 * so tests can post them as form fields or write them to files.
 */
package com.galsavex.privacy;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Test certificates made with the JDK's keytool.
 */
public final class Certs {
    /**
     * One password guards both the store and its key entry, which is why make can pass it to both
     * load and getKey.
     */
    public static final String PASS = "changeit";

    public final X509Certificate cert;
    public final PrivateKey key;

    private Certs(X509Certificate cert, PrivateKey key) {
        this.cert = cert;
        this.key = key;
    }

    /** Runs keytool with the given arguments and fails when it does. */
    public static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // keytool is taken from the running JVM's java.home, not from the PATH, so it matches the
        // JDK that runs the tests.
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        // stderr is merged into stdout, and all output is read before waitFor, so the exception
        // message carries keytool's complaint and the child cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
    }

    /**
     * A self-signed RSA certificate with its key; startDate in keytool's form (e.g. "-1d"),
     * extensions as keytool -ext values.
     */
    public static Certs make(String cn, String startDate, int validityDays, String... exts) throws Exception {
        Path ks = Files.createTempFile("kma-cert", ".p12");
        // Only the unique temporary path is kept; keytool -genkeypair then creates the store file
        // itself at that path.
        Files.delete(ks);
        List<String> args = new ArrayList<>(List.of("-genkeypair", "-alias", "a", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=" + cn, "-startdate", startDate,
                "-validity", String.valueOf(validityDays), "-storetype", "PKCS12",
                "-keystore", ks.toString(), "-storepass", PASS));
        // Each extension becomes its own "-ext" pair; for client this gives "-ext
        // KU=digitalSignature -ext EKU=clientAuth".
        for (String e : exts) {
            args.add("-ext");
            args.add(e);
        }
        keytool(args.toArray(new String[0]));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks.toFile())) {
            store.load(in, PASS.toCharArray());
        }
        return new Certs((X509Certificate) store.getCertificate("a"), (PrivateKey) store.getKey("a", PASS.toCharArray()));
    }

    /** A client certificate for signing: key usage digitalSignature, extended key usage clientAuth. */
    public static Certs client(String cn, String startDate, int validityDays) throws Exception {
        return make(cn, startDate, validityDays, "KU=digitalSignature", "EKU=clientAuth");
    }

    public static String pem(String type, byte[] der) {
        // The MIME encoder wraps the base64 at 64 characters with "\n", e.g. 150 DER bytes give
        // 200 characters on lines of 64, 64, 64 and 8, between the BEGIN and END lines.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    public String certPem() throws Exception {
        return pem("CERTIFICATE", cert.getEncoded());
    }

    public String keyPem() {
        // The key's encoded form is what goes between the "PRIVATE KEY" armour lines; for the keys
        // that make loads, this is PKCS#8 DER.
        return pem("PRIVATE KEY", key.getEncoded());
    }
}
