/*
 * Builds the PKCS12 key store served on the TLS listener, keeping the embedded private key while
 * possibly swapping in a newer certificate chain. resolve loads the embedded p12, then passes a
 * cached chain and a fetched chain through validate. Each is checked against the embedded leaf's
 * public key and against the best leaf accepted so far. matchesHost serves both validate and the
 * leaf ordering in fetchChain. The only state kept across runs is the PEM cache file in the app
 * data directory, which readCached reads, writeCached replaces through a temp file, and resolve
 * deletes when it is rejected.
 */
package com.galsavex.privacy.minihttp;

import com.galsavex.privacy.minihttp.resources.LocalConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decides which cert+key to serve on the TLS listener.
 *
 * Resolution order:
 *   1. Load the embedded p12.
 *   2. If a cached PEM exists at <appDataDir>/tls-cert.pem (written by a previous
 *      successful refresh), validate it and use it if its notBefore is newer than
 *      the embedded leaf.
 *   3. Try to fetch a fresher PEM from LocalConfig.getTlsCertUrl() and validate.
 *      If valid and newer, write it to the cache (best effort) and use it.
 *   4. Otherwise serve the embedded as-is.
 *
 * "Validate" for both cached and fetched PEMs enforces:
 *   - Public key matches the embedded p12's leaf (so we can reuse the embedded private key);
 *   - The leaf names the expected host (SAN or CN);
 *   - The cert is time-valid right now;
 *   - notBefore is strictly after the current baseline leaf's notBefore (monotonic upgrade).
 *
 * If any of those fail we fall back to the previous baseline.
 */
public final class RemoteCertResolver {
    private static final Logger log = LogManager.getLogger(RemoteCertResolver.class);

    /**
     * Host a candidate leaf must name in a DNS SAN or subject CN; fetchChain also uses it to find
     * the leaf inside a fetched chain.
     */
    private static final String EXPECTED_HOST = "local.app.example";
    private static final String CACHE_FILENAME = "tls-cert.pem";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;
    /**
     * Cap on the fetched body, 262144 bytes (256 * 1024), enforced while reading so an oversized
     * body aborts the fetch.
     */
    private static final int MAX_FETCH_BYTES = 256 * 1024;

    private RemoteCertResolver() {
    }

    /**
     * Returns null only when the embedded p12 cannot be loaded; failures after that fall back to
     * the embedded store or to the best chain validated so far.
     */
    public static KeyStore resolve(File p12File, String storePass, String keyPass) {
        KeyStore embedded = loadP12(p12File, storePass);
        if (embedded == null) {
            return null;
        }
        String alias = findAliasOrNull(embedded);
        if (alias == null) {
            log.warn("RemoteCertResolver::embedded p12 has no private key entry; using embedded as-is");
            return embedded;
        }

        X509Certificate embeddedLeaf;
        try {
            // The first certificate of the chain under the first key entry is taken as the
            // embedded leaf; a missing chain throws here and is caught.
            embeddedLeaf = (X509Certificate) embedded.getCertificateChain(alias)[0];
        } catch (Exception e) {
            log.warn("RemoteCertResolver::could not read embedded leaf: " + e.getMessage());
            return embedded;
        }

        // Default to embedded as the baseline.
        X509Certificate[] chosenChain = null;
        // chosenChain stays null until a candidate passes; chosenLeaf is the notBefore baseline
        // that the next candidate must beat.
        X509Certificate chosenLeaf = embeddedLeaf;

        File cacheFile = cacheFile();
        X509Certificate[] cached = readCached(cacheFile);
        if (cached != null && cached.length > 0) {
            try {
                // The cache is judged with the embedded leaf as baseline, so it is kept only while
                // its notBefore is strictly later than the embedded one; after a newer embedded
                // p12 ships, an older cache is rejected and deleted.
                validate(cached, embeddedLeaf, embeddedLeaf);
                chosenChain = cached;
                chosenLeaf = cached[0];
                log.info("RemoteCertResolver::cached cert is newer than embedded (notBefore=" +
                        cached[0].getNotBefore() + ")");
            } catch (Exception e) {
                log.info("RemoteCertResolver::cached cert rejected (" + e.getMessage() +
                        "); deleting stale cache");
                //noinspection ResultOfMethodCallIgnored
                cacheFile.delete();
            }
        }

        String url = LocalConfig.getTlsCertUrl();
        if (url == null) {
            log.info("RemoteCertResolver::no tlsCertUrl configured");
        } else {
            try {
                X509Certificate[] fetched = fetchChain(url);
                // The baseline is chosenLeaf, so with a valid cache the fetched cert must be newer
                // than the cached one; fetching the same cert as the cache fails here and the
                // cache stays in use.
                validate(fetched, embeddedLeaf, chosenLeaf);
                chosenChain = fetched;
                chosenLeaf = fetched[0];
                // Written only after validation succeeds; a write failure is only logged, so the
                // fetched chain is still used for this run.
                writeCached(cacheFile, fetched);
                log.info("RemoteCertResolver::fetched cert is newer (notBefore=" +
                        fetched[0].getNotBefore() + ", url=" + url + ")");
            } catch (Exception e) {
                log.info("RemoteCertResolver::remote fetch/validation failed (" +
                        e.getMessage() + ")");
            }
        }

        // Null means neither the cache nor the fetch passed validation.
        if (chosenChain == null) {
            log.info("RemoteCertResolver::using embedded cert");
            return embedded;
        }

        try {
            // The private key comes from the embedded store; validate already required the chosen
            // leaf to carry the embedded leaf's public key.
            Key privKey = embedded.getKey(alias, keyPass.toCharArray());
            KeyStore out = KeyStore.getInstance("PKCS12");
            // A new in-memory PKCS12 store holding just this one key entry, under the original
            // alias, with the chosen chain.
            out.load(null, storePass.toCharArray());
            out.setKeyEntry(alias, privKey, keyPass.toCharArray(), chosenChain);
            log.info("RemoteCertResolver::using cert with notBefore=" + chosenLeaf.getNotBefore() +
                    ", notAfter=" + chosenLeaf.getNotAfter());
            return out;
        } catch (Exception e) {
            log.warn("RemoteCertResolver::could not assemble keystore (" + e.getMessage() +
                    "); falling back to embedded cert");
            return embedded;
        }
    }

    private static X509Certificate[] fetchChain(String urlStr) throws Exception {
        URI uri = URI.create(urlStr);
        // Only https is accepted; a missing or other scheme throws before any connection is
        // opened.
        if (uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase("https")) {
            throw new IllegalStateException("tlsCertUrl must use https (got: " + uri.getScheme() + ")");
        }
        URL u = uri.toURL();
        URLConnection conn = u.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are not followed, so the certificate is read only from the configured URL
        // itself.
        if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
        }
        byte[] pem;
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int total = 0, n;
            // The running total is checked before each chunk is buffered: with 8192-byte chunks,
            // the read that pushes the total past 262144 throws and its bytes are never stored.
            while ((n = in.read(chunk)) != -1) {
                total += n;
                if (total > MAX_FETCH_BYTES) {
                    throw new IllegalStateException("fetched PEM exceeds " + MAX_FETCH_BYTES + " bytes");
                }
                buf.write(chunk, 0, n);
            }
            pem = buf.toByteArray();
        }
        // Parses every certificate in the body in order; an empty result is rejected because
        // validate reads element 0.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Collection<? extends java.security.cert.Certificate> certs =
                cf.generateCertificates(new ByteArrayInputStream(pem));
        if (certs.isEmpty()) {
            throw new IllegalStateException("no certs in fetched PEM");
        }
        List<X509Certificate> all = new ArrayList<>(certs.size());
        for (java.security.cert.Certificate c : certs) {
            all.add((X509Certificate) c);
        }
        // Sort the leaf into position [0] if it isn't there already.
        int leafIdx = -1;
        // The first cert naming the expected host is treated as the leaf; if none matches, the
        // order is kept and validate then rejects element 0.
        for (int i = 0; i < all.size(); i++) {
            if (matchesHost(all.get(i), EXPECTED_HOST)) {
                leafIdx = i;
                break;
            }
        }
        // Index 0 needs no move; e.g. [intermediate, leaf] has the leaf at index 1, which is
        // removed and reinserted at 0, giving [leaf, intermediate].
        if (leafIdx > 0) {
            X509Certificate leaf = all.remove(leafIdx);
            all.add(0, leaf);
        }
        return all.toArray(new X509Certificate[0]);
    }

    /**
     * Reports failure by throwing with a reason, which resolve logs. Checks run in order: same
     * public key as the embedded leaf, expected host, current time within notBefore..notAfter,
     * then notBefore strictly after the baseline, so an equal notBefore counts as not newer.
     */
    private static void validate(X509Certificate[] candidate, X509Certificate embeddedLeaf,
                                  X509Certificate baselineLeaf) throws Exception {
        X509Certificate leaf = candidate[0];
        if (!leaf.getPublicKey().equals(embeddedLeaf.getPublicKey())) {
            throw new IllegalStateException("public key does not match embedded private key");
        }
        if (!matchesHost(leaf, EXPECTED_HOST)) {
            throw new IllegalStateException("cert subject does not include " + EXPECTED_HOST);
        }
        Date now = new Date();
        if (leaf.getNotAfter().before(now)) {
            throw new IllegalStateException("cert is expired");
        }
        if (leaf.getNotBefore().after(now)) {
            throw new IllegalStateException("cert is not yet valid");
        }
        if (!leaf.getNotBefore().after(baselineLeaf.getNotBefore())) {
            throw new IllegalStateException("cert is not newer than baseline (notBefore " +
                    leaf.getNotBefore() + " vs baseline " + baselineLeaf.getNotBefore() + ")");
        }
    }

    /**
     * A DNS-type SAN (general name type 2) equal to host, ignoring case, matches first; only
     * otherwise is the subject DN parsed and its CN values compared, and a DN that fails to parse
     * means no match.
     */
    private static boolean matchesHost(X509Certificate cert, String host) throws Exception {
        Collection<List<?>> sans = cert.getSubjectAlternativeNames();
        if (sans != null) {
            for (List<?> san : sans) {
                if (san.size() >= 2 && Integer.valueOf(2).equals(san.get(0)) &&
                        host.equalsIgnoreCase(String.valueOf(san.get(1)))) {
                    return true;
                }
            }
        }
        String dn = cert.getSubjectX500Principal().getName();
        if (dn == null) return false;
        try {
            LdapName ldap = new LdapName(dn);
            for (Rdn rdn : ldap.getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())
                        && rdn.getValue() != null
                        && host.equalsIgnoreCase(rdn.getValue().toString())) {
                    return true;
                }
            }
        } catch (InvalidNameException e) {
            return false;
        }
        return false;
    }

    /**
     * Returns the first alias holding a key entry in the store's enumeration order; a KeyStore
     * exception is swallowed and reads as no key entry.
     */
    private static String findAliasOrNull(KeyStore ks) {
        try {
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String a = aliases.nextElement();
                if (ks.isKeyEntry(a)) return a;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Logs and returns null on any failure, such as a missing file or a wrong password, which
     * makes resolve return null.
     */
    private static KeyStore loadP12(File f, String pass) {
        try (InputStream in = new FileInputStream(f)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass.toCharArray());
            return ks;
        } catch (Exception e) {
            log.error("RemoteCertResolver::could not load embedded p12: " + e.getMessage());
            return null;
        }
    }

    private static File cacheFile() {
        return new File(LocalConfig.getAppDataDir(), CACHE_FILENAME);
    }

    private static X509Certificate[] readCached(File f) {
        // A missing or zero-length cache reads as absent without logging; unparsable content is
        // logged and also read as absent.
        if (!f.exists() || f.length() == 0) return null;
        try (InputStream in = new FileInputStream(f)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection<? extends java.security.cert.Certificate> certs = cf.generateCertificates(in);
            if (certs.isEmpty()) return null;
            List<X509Certificate> chain = new ArrayList<>(certs.size());
            // The order is kept as stored; writeCached stores the already reordered fetched chain,
            // so element 0 is its leaf.
            for (java.security.cert.Certificate c : certs) chain.add((X509Certificate) c);
            return chain.toArray(new X509Certificate[0]);
        } catch (Exception e) {
            log.warn("RemoteCertResolver::could not read cache " + f + ": " + e.getMessage());
            return null;
        }
    }

    private static void writeCached(File f, X509Certificate[] chain) {
        // Writing to a sibling temp file and then moving it over the cache means a reader sees
        // either the old file or the complete new one.
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] nl = "\n".getBytes(StandardCharsets.US_ASCII);
            for (X509Certificate c : chain) {
                out.write("-----BEGIN CERTIFICATE-----\n".getBytes(StandardCharsets.US_ASCII));
                // Each certificate's DER is Base64-encoded in 64-character LF-separated lines
                // between BEGIN/END CERTIFICATE markers, the PEM form that readCached parses back.
                String b64 = Base64.getMimeEncoder(64, nl).encodeToString(c.getEncoded());
                out.write(b64.getBytes(StandardCharsets.US_ASCII));
                out.write("\n-----END CERTIFICATE-----\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
            // ATOMIC_MOVE throws if the file system cannot rename atomically; the catch then
            // deletes the temp file and leaves the old cache in place.
            Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            log.warn("RemoteCertResolver::could not write cache " + f, e);
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }
}
