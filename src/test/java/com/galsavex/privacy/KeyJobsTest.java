/*
 * Drives the agent's HTTP crypto endpoints against the token store and checks the answers with the
 * JDK's own crypto classes. The @BeforeAll step imports one signer certificate with its key. Its
 * id is shared by the listing, sign, proof and session tests, so all of them depend on that
 * import. Helpers post or get, assert the status and parse the JSON, and verifies checks
 * signatures against the signer's public key. RUN makes aliases and subject names unique per run,
 * so objects already left on the token do not collide.
 */
package com.galsavex.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsavex.privacy.crypto.PKCS11KeyStore;
import com.galsavex.privacy.crypto.XoKeyStores;
import com.galsavex.privacy.minihttp.resources.LocalConfig;
import com.galsavex.privacy.ui.SessionLog;
import com.galsavex.privacy.ui.SessionManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Key jobs on the SoftHSM token through the running agent: keygen, import, listing, sign, proof.
 */
class KeyJobsTest {
    private static final ObjectMapper json = new ObjectMapper();
    private static final String CORR = "key-jobs";
    /**
     * Hex of nanoTime, e.g. 1715 gives "6b3"; the length may be odd, which the hex-alias test
     * pads.
     */
    private static final String RUN = Long.toHexString(System.nanoTime());
    private static Certs signer;
    private static String signerId;

    @BeforeAll
    static void importSigner() throws Exception {
        Agent.start();
        signer = Certs.client("Signer " + RUN, "-1d", 365);
        JsonNode info = importCert("signer" + RUN, signer.certPem(), signer.keyPem());
        // Import answers a JSON array; the first element's id is later sent as the serial for sign
        // and proof.
        signerId = info.get(0).get("id").asText();
    }

    static JsonNode importCert(String alias, String pem, String key) throws Exception {
        // Copied into a HashMap because Map.of is immutable; ExtPrivateKey is added only when a
        // key is given, so passing null imports a certificate alone.
        Map<String, String> parts = new HashMap<>(Map.of("KeyStoreId", Agent.TOKEN_STORE, "Alias", alias,
                "X509Pem", pem, "SessionId", "s1", "CorrelationId", CORR));
        if (key != null) {
            parts.put("ExtPrivateKey", key);
        }
        HttpResponse<String> r = Agent.post("/crypto/import", parts, "Import");
        assertEquals(200, r.statusCode(), r.body());
        return json.readTree(r.body());
    }

    static void assertJsonError(HttpResponse<String> r) throws Exception {
        // Every error case here is expected to come back as status 500 with a JSON body that
        // carries a "message" field.
        assertEquals(500, r.statusCode());
        assertNotNull(json.readTree(r.body()).get("message"), r.body());
    }

    static JsonNode certificates(String query) throws Exception {
        HttpResponse<String> r = Agent.get("/crypto/certificates" + query);
        assertEquals(200, r.statusCode(), r.body());
        return json.readTree(r.body());
    }

    /**
     * A linear scan of the returned array by id; an empty array gives false.
     */
    static boolean lists(JsonNode certs, String id) {
        for (JsonNode c : certs) {
            if (id.equals(c.get("id").asText())) {
                return true;
            }
        }
        return false;
    }

    static byte[] signature(HttpResponse<String> r) throws Exception {
        assertEquals(200, r.statusCode(), r.body());
        return Base64.getDecoder().decode(json.readTree(r.body()).get("signature").asText());
    }

    static boolean verifies(String algo, byte[] data, byte[] sig) throws Exception {
        Signature v = Signature.getInstance(algo);
        // Verifying against signer.cert means only signatures made with the imported signer key
        // pass.
        v.initVerify(signer.cert.getPublicKey());
        v.update(data);
        return v.verify(sig);
    }

    static HttpResponse<String> sign(String serial, byte[] data) throws Exception {
        return Agent.post("/crypto/sign", Map.of("sessionId", "s1", "serial", serial,
                "data", Base64.getEncoder().encodeToString(data), "algo", "SHA256withRSA", "CorrelationId", CORR), "Sign");
    }

    @Test
    void keygenAnswersAnRsaKeyPairOfTheAskedLength() throws Exception {
        HttpResponse<String> r = Agent.post("/crypto/keygen", Map.of("KeyLength", "2048",
                "KeyStoreId", Agent.TOKEN_STORE, "KeyAlg", "RSA", "SessionId", "s1", "CorrelationId", CORR), "Generate");
        assertEquals(200, r.statusCode(), r.body());
        JsonNode kp = json.readTree(r.body());
        // The public key's "encoded" field is base64 X.509 SubjectPublicKeyInfo, which
        // X509EncodedKeySpec parses; a 2048-bit modulus shows the requested length was used.
        byte[] encoded = Base64.getDecoder().decode(kp.get("public").get("encoded").asText());
        RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        assertEquals(2048, pub.getModulus().bitLength());
        assertFalse(kp.get("public").get("keyID").asText().isEmpty());
        assertFalse(kp.get("private").get("keyID").asText().isEmpty());
    }

    @Test
    void keygenWithoutLengthStoreOrAlgorithmIsAnError() throws Exception {
        Map<String, String> all = Map.of("KeyLength", "2048", "KeyStoreId", Agent.TOKEN_STORE, "KeyAlg", "RSA",
                "CorrelationId", CORR);
        // Each round drops one of the three fields from a new copy of the full set, so each error
        // can only come from that missing field.
        for (String missing : new String[] { "KeyLength", "KeyStoreId", "KeyAlg" }) {
            Map<String, String> parts = new HashMap<>(all);
            parts.remove(missing);
            HttpResponse<String> r = Agent.post("/crypto/keygen", parts, "Generate");
            assertJsonError(r);
            // The missing field's name is the assertion message, so a failure tells which round
            // broke.
            assertFalse(r.body().contains("\"public\""), missing);
        }
    }

    @Test
    void importWithKeyAnswersItsX509Info() throws Exception {
        Certs c = Certs.client("Import " + RUN, "-1d", 365);
        JsonNode info = importCert("imp" + RUN, c.certPem(), c.keyPem()).get(0);
        // The id is the store id and the alias joined by "|".
        assertEquals(Agent.TOKEN_STORE + "|imp" + RUN, info.get("id").asText());
        assertEquals("CN=Import " + RUN, info.get("subject").asText());
        assertEquals("CN=Import " + RUN, info.get("issuer").asText());
        // The serial is compared as the decimal string of the certificate's BigInteger, and
        // notAfter as epoch milliseconds.
        assertEquals(c.cert.getSerialNumber().toString(), info.get("serial").asText());
        assertEquals(c.cert.getNotAfter().getTime(), info.get("notAfter").asLong());
    }

    @Test
    void importWithoutKeyStoresACertificateObjectUnderTheHexAlias() throws Exception {
        Certs c = Certs.client("Cert only " + RUN, "-1d", 365);
        // parseHex needs an even number of digits, so an odd RUN gets a leading "0", e.g. "6b3"
        // becomes "06b3", the bytes 0x06 and 0xb3.
        String alias = RUN.length() % 2 == 0 ? RUN : "0" + RUN;
        JsonNode info = importCert(alias, c.certPem(), null).get(0);
        assertEquals("CN=Cert only " + RUN, info.get("subject").asText());

        byte[] id = HexFormat.of().parseHex(alias);
        PKCS11KeyStore token = (PKCS11KeyStore) XoKeyStores.getInstance().getKeyStore(Agent.TOKEN_STORE);
        // Searches the token directly for certificate objects whose CKA_ID equals those bytes;
        // exactly one match shows the hex alias became the object id.
        long[] found = token.getXoPKCS11().findObjects(new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, id) });
        assertEquals(1, found.length);
    }

    @Test
    void importWithoutAliasStoreOrPemIsAnError() throws Exception {
        // The signer's PEM is reused because only the absent field decides each case.
        Map<String, String> all = Map.of("KeyStoreId", Agent.TOKEN_STORE, "Alias", "x" + RUN,
                "X509Pem", signer.certPem(), "CorrelationId", CORR);
        for (String missing : new String[] { "Alias", "KeyStoreId", "X509Pem" }) {
            Map<String, String> parts = new HashMap<>(all);
            parts.remove(missing);
            assertJsonError(Agent.post("/crypto/import", parts, "Import"));
        }
    }

    @Test
    void certificatesListsTheImportedCertificate() throws Exception {
        assertTrue(lists(certificates(""), signerId));
    }

    @Test
    void certificatesAreFilteredByStoreUsageAndExpiry() throws Exception {
        // Valid from 30 days ago for 10 days, so it expired about 20 days ago; the unfiltered
        // listing must leave it out.
        Certs expired = Certs.client("Expired " + RUN, "-30d", 10);
        String expiredId = importCert("old" + RUN, expired.certPem(), expired.keyPem()).get(0).get("id").asText();

        // The store id is URL-encoded so the query carries it unchanged whatever characters it
        // holds.
        assertTrue(lists(certificates("?keyStoreId=" + URLEncoder.encode(Agent.TOKEN_STORE, StandardCharsets.UTF_8)), signerId));
        assertFalse(lists(certificates("?keyStoreId=Other"), signerId));
        assertTrue(lists(certificates("?usage=digitalSignature"), signerId));
        // The signer has only the digitalSignature key usage, so the keyCertSign filter excludes
        // it, and emailProtection below does the same for the clientAuth extended usage.
        assertFalse(lists(certificates("?usage=keyCertSign"), signerId));
        assertTrue(lists(certificates("?extendedUsage=idKpClientAuth"), signerId));
        assertFalse(lists(certificates("?extendedUsage=emailProtection"), signerId));
        assertFalse(lists(certificates(""), expiredId));
        // An unknown usage name gives an error, not an empty list.
        assertJsonError(Agent.get("/crypto/certificates?usage=noSuchUsage"));
    }

    @Test
    void signAnswersASignatureThatVerifiesWithTheCertificate() throws Exception {
        byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);
        HttpResponse<String> r = sign(signerId, data);
        assertTrue(verifies("SHA256withRSA", data, signature(r)));
        // The response also echoes the serial back as keyId.
        assertEquals(signerId, json.readTree(r.body()).get("keyId").asText());
    }

    @Test
    void signWithAnUnknownSerialIsAnError() throws Exception {
        // The serial keeps the "store|alias" form, but the alias names nothing on the token.
        assertJsonError(sign(Agent.TOKEN_STORE + "|noSuchAlias", new byte[] { 1 }));
    }

    static HttpResponse<String> proof(String doc) throws Exception {
        // Proof posts the document with SHA1withRSA and, unlike sign, no session id.
        return Agent.post("/proof", Map.of("serial", signerId, "data", doc, "algo", "SHA1withRSA",
                "CorrelationId", CORR), "Prove");
    }

    @Test
    void proofPutsASignatureOfTheSignatureValueInPlace() throws Exception {
        byte[] toSign = "bytes to prove".getBytes(StandardCharsets.UTF_8);
        String value = Base64.getEncoder().encodeToString(toSign);
        String doc = "<Doc><Body>b</Body><SecTrailer><ExtSignBlock ActionName=\"Proof\"><ComplexCeremony>"
                + "<SignAssertions><Signature><SignatureValue>" + value + "</SignatureValue></Signature>"
                + "</SignAssertions></ComplexCeremony></ExtSignBlock></SecTrailer></Doc>";
        HttpResponse<String> r = proof(doc);
        assertEquals(200, r.statusCode(), r.body());
        // 16 is the length of "<SignatureValue>", so this takes the text between the first opening
        // and closing tags.
        String signed = r.body().substring(r.body().indexOf("<SignatureValue>") + 16, r.body().indexOf("</SignatureValue>"));
        // Putting the new value back in place of the old one must rebuild the whole body, so
        // nothing else in the document may change.
        assertEquals(doc.replace(value, signed), r.body());
        // The proof signs the decoded bytes of the old SignatureValue, not the document text.
        assertTrue(verifies("SHA1withRSA", toSign, Base64.getDecoder().decode(signed)));
    }

    @Test
    void proofOfADocumentWithoutSecTrailerIsAnError() throws Exception {
        assertJsonError(proof("<Doc><Body>b</Body></Doc>"));
    }

    /**
     * Scans every session and keeps the later match each time, so it answers the entry nearest the
     * end of getSessions for that operation, or null when there is none.
     */
    static SessionLog lastSession(SessionLog.OPERATION op) {
        SessionLog last = null;
        for (SessionLog s : SessionManager.getSessions()) {
            if (s.Operation == op) {
                last = s;
            }
        }
        return last;
    }

    @Test
    void eachCallLeavesASessionEntry() throws Exception {
        // Each call is followed at once by lastSession, so each check reads the entry that call
        // left.
        sign(signerId, new byte[] { 1 });
        SessionLog done = lastSession(SessionLog.OPERATION.SIGN);
        assertEquals(SessionLog.STATUS.COMPLETED, done.Status);
        assertEquals("Signed with keyId " + signerId, done.Message);

        sign(Agent.TOKEN_STORE + "|noSuchAlias", new byte[] { 1 });
        SessionLog failed = lastSession(SessionLog.OPERATION.SIGN);
        assertEquals(SessionLog.STATUS.FAILED, failed.Status);
        assertTrue(failed.Message.startsWith("Error signing with keyId " + Agent.TOKEN_STORE + "|noSuchAlias: "), failed.Message);

        Agent.post("/crypto/keygen", Map.of("KeyStoreId", Agent.TOKEN_STORE, "KeyAlg", "RSA", "CorrelationId", CORR), "Generate");
        SessionLog keygen = lastSession(SessionLog.OPERATION.KEYGEN);
        assertEquals(SessionLog.STATUS.FAILED, keygen.Status);
        assertEquals("ERROR: No key length set", keygen.Message);

        // An unknown algorithm with a valid length fails while generating, and the message names
        // the algorithm, length and store.
        assertJsonError(Agent.post("/crypto/keygen", Map.of("KeyLength", "2048", "KeyStoreId", Agent.TOKEN_STORE,
                "KeyAlg", "NOPE", "CorrelationId", CORR), "Generate"));
        SessionLog generation = lastSession(SessionLog.OPERATION.KEYGEN);
        assertEquals(SessionLog.STATUS.FAILED, generation.Status);
        assertTrue(generation.Message.startsWith("Error generating key => NOPE/2048, KeyStore => " + Agent.TOKEN_STORE),
                generation.Message);
    }

    @Test
    void tokenSettingsWithSpacesAroundEqualsNameTheSameStoreAndLibrary() throws Exception {
        // The relative path is resolved against the working directory, so the tests must run from
        // the project root.
        Path config = Path.of("stubs/softhsm/pkcs11.config").toAbsolutePath();
        Path spaced = Files.createTempFile("kma-pkcs11", ".config");
        // Every "=" gets spaces around it, e.g. "name=x" becomes "name = x"; the store id and
        // library path must still come out the same.
        Files.writeString(spaced, Files.readString(config).replace("=", " = "));
        Agent.setting("xo.pkcs11.config", spaced.toString());
        try {
            assertEquals(Agent.TOKEN_STORE, XoKeyStores.getInstance().getKeyStore(Agent.TOKEN_STORE).getId());
            assertTrue(Files.exists(Path.of(LocalConfig.getPKCS11LibraryPath())), LocalConfig.getPKCS11LibraryPath());
        } finally {
            Agent.setting("xo.pkcs11.config", config.toString());
        }
    }
}
