package com.galsavex.privacy;

import com.galsavex.privacy.ui.EncryptionService;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * The agent as a user starts it: EncryptionService.main in this JVM, with settings (~/.kmarc) of
 * the tests' own on a free port, the SoftHSM token and its PIN typed into the agent's dialog.
 */
public final class Agent {
    public static final String TOKEN_STORE = "SunPKCS11-eToken|PKCS11";
    public static final String PIN = "1234";
    public static Path home;
    public static int port;
    private static final Properties settings = new Properties();
    private static HttpClient client;
    /** Trusts any server: the tests read what the agent serves. */
    public static SSLContext trustAll;

    private Agent() {
    }

    /** Starts the agent once per test run and logs in to the token. */
    public static synchronized void start() throws Exception {
        if (home != null) {
            return;
        }
        Process init = new ProcessBuilder("bash", "stubs/softhsm/init-token.sh").inheritIO().start();
        if (init.waitFor() != 0) {
            throw new IllegalStateException("Cannot create the SoftHSM token");
        }
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
        trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        client = HttpClient.newBuilder().sslContext(trustAll).build();

        home = Files.createTempDirectory("kma-home");
        port = freePort();
        settings.setProperty("ekma.port", String.valueOf(port));
        settings.setProperty("xo.pkcs11.config", Path.of("stubs/softhsm/pkcs11.config").toAbsolutePath().toString());
        settings.setProperty("ekma.updateUrl", home.resolve("versions.json").toUri().toString());
        writeSettings();
        System.setProperty("user.home", home.toString());

        EncryptionService.main(new String[0]);
        login();
    }

    /** What the PasswordDialog said after a wrong PIN, before the right one was typed. */
    public static String wrongPinMessage;

    /**
     * Types a wrong PIN, then the right one, into the agent's PasswordDialog and waits for the
     * token store.
     */
    static void login() throws Exception {
        typePin("0000");
        Window again = waitForWindow(w -> find(w, javax.swing.JLabel.class,
                l -> l.getText().startsWith("Incorrect PIN")) != null);
        wrongPinMessage = find(again, javax.swing.JLabel.class, l -> l.getText().startsWith("Incorrect PIN")).getText();
        typePin(PIN);
        long end = System.currentTimeMillis() + 30000;
        while (!get("/conf").body().contains(TOKEN_STORE)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("The token store did not become available");
            }
            Thread.sleep(200);
        }
    }

    public static void typePin(String pin) throws Exception {
        Window w = waitForWindow(x -> x instanceof javax.swing.JFrame
                && ((javax.swing.JFrame) x).getTitle().startsWith("Login to token"));
        SwingUtilities.invokeAndWait(() -> {
            find(w, javax.swing.JPasswordField.class, f -> true).setText(pin);
            find(w, AbstractButton.class, b -> "Login".equals(b.getText())).doClick();
        });
    }

    /** Starts EncryptionService in a JVM of its own, with these JVM options, its output in log. */
    public static Process startAnother(Path log, String... options) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED"));
        cmd.addAll(List.of(options));
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), EncryptionService.class.getName()));
        return new ProcessBuilder(cmd).redirectOutput(log.toFile()).redirectErrorStream(true).start();
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Sets one user-level setting (~/.kmarc); null removes it. The agent reads it at each use. */
    public static synchronized void setting(String name, String value) throws Exception {
        if (value == null) {
            settings.remove(name);
        } else {
            settings.setProperty(name, value);
        }
        writeSettings();
    }

    private static void writeSettings() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        settings.store(out, null);
        Files.write(home.resolve(".kmarc"), out.toByteArray());
    }

    public static HttpResponse<String> get(String path, String... headers) throws Exception {
        return getAt(port, path, headers);
    }

    public static HttpResponse<String> getAt(int port, String path, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("https://localhost:" + port + path));
        if (headers.length > 0) {
            b.headers(headers);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Posts the parts as multipart/form-data. When answer is set, waits for the security prompt
     * and chooses that button, unless the call completes without one.
     */
    public static HttpResponse<String> post(String path, Map<String, String> parts, String answer) throws Exception {
        String boundary = "kmaTestBoundary" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> p : parts.entrySet()) {
            body.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(p.getKey()).append("\"\r\n\r\n")
                .append(p.getValue()).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        HttpRequest req = HttpRequest.newBuilder(URI.create("https://localhost:" + port + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
        CompletableFuture<HttpResponse<String>> call = client.sendAsync(req, HttpResponse.BodyHandlers.ofString());
        if (answer != null) {
            long end = System.currentTimeMillis() + 30000;
            while (!call.isDone() && System.currentTimeMillis() < end) {
                if (clickIfShown(answer)) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        return call.get(60, TimeUnit.SECONDS);
    }

    /** Chooses the button of that text in a showing window, if there is one. */
    public static boolean clickIfShown(String text) throws Exception {
        AtomicReference<AbstractButton> button = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                AbstractButton b = w.isShowing() ? find(w, AbstractButton.class, x -> text.equals(x.getText())) : null;
                if (b != null) {
                    button.set(b);
                }
            }
        });
        if (button.get() == null) {
            return false;
        }
        // A user takes a moment too: JOptionPane resets its value once the dialog has shown.
        Thread.sleep(500);
        SwingUtilities.invokeLater(() -> button.get().doClick());
        return true;
    }

    public static Window waitForWindow(Predicate<Window> which) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && which.test(w)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("No such window");
    }

    /** The first component of that type in the tree under c that matches. */
    public static <T> T find(Component c, Class<T> type, Predicate<T> which) {
        if (type.isInstance(c) && which.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
