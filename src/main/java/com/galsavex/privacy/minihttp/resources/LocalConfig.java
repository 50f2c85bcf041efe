package com.galsavex.privacy.minihttp.resources;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.UIManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static Configuration Methods.
 */
public class LocalConfig {
    public static final String ME_LOG4J = "log4j.properties";
    private static Logger log = LogManager.getLogger(LocalConfig.class);


    // EKMA property listing the CA certs (from the cacerts resources) to trust.
    private static final String EKMA_CACERT_PROPERTY = "ekma.cacerts";

    //RC File Name for User Level Config.
    public static final String KMA_USER_CONF_FILE_NAME = ".kmarc";

    public static final String PKCS11 = "pkcs11.";

    private static final String OS_PREFIX_MACOS = "Mac";
    private static final String OS_PREFIX_WINDOWS = "Win";

    public static final String PKCS12_NAME = "local.agent.example";
    public static final String PKCS12_EXT = "p12";
    public static final String PKCS12_FILE = "local.galsavex.com." + PKCS12_EXT;
    public static final String PKCS12_PASS = "CHANGE_ME";
    public static final String KS_PASS = "CHANGE_ME";

    public static final String DEF_PKCS11_LIBRARY = "c:\\WINDOWS\\system32\\eTPKCS11.dll";
    public static final String PROP_KS_PASS = "xo.storePass";
    public static final String PROP_P12_URL = "xo.p12Path";
    public static final String PROP_P12_PASS = "xo.p12Pass";
    public static final String PROP_APP_TITLE = "xo.appTitle";
    public static final String PROP_ALLOWED_HOSTS = "xo.allowedHosts";
    public static final String DEF_APP_TITLE = "Example Key Management Agent";
    public static final String DEFAULT_ALLOWED_HOSTS = "*";

    private static final String PKCS11_CONFIG_ENTRY_LIBRARY = "library";
    private static final String PKCS11_CONFIG_ENTRY_NAME = "name";

    public static final String ENV_PROD = "prod";
    private static final String KMA_ENV = System.getProperty("kma.env", ENV_PROD);
    private static final String KMA_PROPERTIES_FILE = "kma." + KMA_ENV + ".properties";
    private static final String KMA_LOG_LEVEL = "ekma.logLevel";
    private static final String KMA_LOG_LEVEL_DEFAULT = "INFO";
    private static final String USER_HOME_PROPERTY = "user.home";
    private static final String CUSTOM_PKCS11_CONF = "xo.pkcs11.config";

    public enum _OS {Windows, OSX, Linux}

    public static String getEnv() {
        return KMA_ENV;
    }

    /**
     * this is for grey this will give you your base color.
     */
    public static Color getBaseColor() {
        return UIManager.getColor("control");
    }

    public static boolean isProduction() {
        return getEnv().equals(ENV_PROD);
    }

    public static String getAppTitle() {
        return System.getProperty(PROP_APP_TITLE) == null ? DEF_APP_TITLE : System.getProperty(PROP_APP_TITLE);
    }

    public static String getHttpProtocol() {
        return "https://";
    }

    public static String getHttpHost() {
        return PKCS12_NAME;
    }

    public static int getHttpPort() {
        return Integer.parseInt(getEKMAPropertyValue("ekma.port", "30303"));
    }

    /**
     * This configuration item enables NEVER updating the agent.
     */
    public static boolean disableUpdates() {
        return Boolean.parseBoolean(getEKMAPropertyValue("ekma.disableUpdates", System.getProperty("ekma.disableUpdates", "false")));
    }

    /**
     * Returns the base URL for this application.
     *
     * @return The EKMA Base URL.
     */
    public static String getEKMABaseUrl() {
        return getHttpProtocol() + getHttpHost() + ":" + getHttpPort();
    }

    /**
     * The https URL of a fresher server certificate, or null when unset.
     */
    public static String getTlsCertUrl() {
        return getEKMAPropertyValue("ekma.tlsCertUrl", null);
    }

    /**
     * The folder of the agent's own files, such as the cached server certificate.
     */
    public static String getAppDataDir() {
        return getEKMAPropertyValue("ekma.appDataDir", getUserHomePath());
    }

    public static String getUserHomePath() {
        return System.getProperty("user.home");
    }

    /**
     * Returns the EKMA user level properties file, or null if it is missing or unreadable.
     */
    public static File getKMAUserPropertiesFile() {
        String meHome = getUserHomePath();
        String kmrcpath = meHome + File.separator + KMA_USER_CONF_FILE_NAME;
        File kmarc = new File(kmrcpath);
        if (!kmarc.exists()) {
            log.info("LocalConfig::No user-level config found at => " + kmarc.getAbsolutePath());
            return null;
        }
        if (kmarc.isDirectory()) {
            log.info("LocalConfig::" + kmarc.getAbsolutePath() + " cannot be a directory");
            return null;
        }
        if (!kmarc.canRead()) {
            log.info("LocalConfig::" + kmarc.getAbsolutePath() + " cannot be read. Please check the permissions.");
            return null;
        }
        return kmarc;
    }

    /**
     * Gets the EKMA properties for this environment.
     */
    public static Properties getEKMAProperties() throws IOException {
        Properties ep = new Properties();
        InputStream ins = LocalConfig.class.getResourceAsStream(KMA_PROPERTIES_FILE);
        if (ins != null) {
            try (ins) {
                ep.load(ins);
            }
        }
        File userConfig = getKMAUserPropertiesFile();
        if (userConfig != null) {
            try (FileInputStream fis = new FileInputStream(userConfig)) {
                ep.load(fis);
            }
        }
        return ep;
    }

    /**
     * Retrieves an EKMA property value, or the default if it is not set.
     */
    public static String getEKMAPropertyValue(final String name, final String defaultVal) {
        String v = defaultVal;
        try {
            v = getEKMAProperties().getProperty(name);
            v = v == null ? defaultVal : v.trim();
        } catch (Exception x) {
            log.warn("Could not get EKMA properties", x);
        }
        return v;
    }

    public static String getVersion() {
        return getEKMAPropertyValue("ekma.version",
                //Default value:
                "1.0.x"
        );
    }

    /**
     * Returns the Log4J Level for this instance of KMA.
     */
    public static Level getLogLevel() {
        Level level = Level.INFO;

        final String pLevel = getEKMAPropertyValue(KMA_LOG_LEVEL, KMA_LOG_LEVEL_DEFAULT);
        if (pLevel != null) {
            level = Level.getLevel(pLevel);
        }
        return level;
    }

    /**
     * Reads a file.
     *
     * @param fis      The input stream to read.
     * @param encoding The string encoding (e.g.: UTF-8).
     * @return The output of the file.
     * @throws IOException
     */
    public static String getFileContent(final InputStream fis, String encoding) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            return sb.toString();
        }
    }

    public static File stream2file(InputStream in) throws IOException {
        File tempFile = File.createTempFile(PKCS11, "config");
        tempFile.deleteOnExit();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tempFile);
            copyStream(in, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            in.close();
            if (out != null) out.close();
        }
        return tempFile;
    }

    private static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
        }
    }

    public static Path writeTempFile(String contents) {
        Path tempFile = null;
        try {
            tempFile = Files.createTempFile(null, null);
            System.out.println(tempFile);
            Files.write(tempFile, contents.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return tempFile;
    }

    public static String getPkcs11Config(_OS os) {
        String x = null;
        try {
            File f = getPkcs11ConfigFile(os);
            x = fileToString(f);
        } catch (Exception e) {
            log.error("Error getting PKCS11 config for " + os + " : " + x + " : " + e.getLocalizedMessage(), e);
            throw new RuntimeException(e);
        }
        return x;
    }

    /**
     * Returns a Resource when the file is inside the JAR.
     *
     * @param x The resource that should be local.
     * @return The resource's we are looking for.
     */
    public static URL getResource(final String x) {
        return LocalConfig.class.getResource(x);
    }

    /**
     * Gets the PKCS11 config file, either the custom one or the embedded one for the OS.
     */
    public static File getPkcs11ConfigFile(_OS os) {
        File file = null;
        final String embeddedConfig = LocalConfig.PKCS11 + os.toString().toLowerCase() + ".config";
        final String customConfig = LocalConfig.getEKMAPropertyValue(LocalConfig.CUSTOM_PKCS11_CONF, null);
        boolean hasCustom = customConfig != null;
        log.info("Using PKCS11 custom onfig: " + hasCustom);
        if (hasCustom) {
            log.info("Reading custom PKCS11 file: " + customConfig);
            file = new File(customConfig);
        } else {
            try {
                URL url = LocalConfig.getResource(embeddedConfig);
                file = stream2file(url.openStream());
            } catch (Exception e) {
                log.error("Could not obtain PKCS11 file: " + e.getLocalizedMessage(), e);
                throw new RuntimeException(e);
            }
        }
        return file;
    }

    public static String getOperatingSystemAsString() {
        String os = System.getProperty("os.name");
        log.debug("Using System Property: " + os);
        return os;
    }

    /**
     * Returns our supported operating systems.
     *
     * @return the operating system.
     */
    public static _OS getOperatingSystem() {
        String os = getOperatingSystemAsString();
        LocalConfig._OS o = LocalConfig._OS.Linux;
        if (os.startsWith(OS_PREFIX_WINDOWS)) {
            o = LocalConfig._OS.Windows;
        } else if (os.startsWith(OS_PREFIX_MACOS)) {
            o = LocalConfig._OS.OSX;
        }
        return o;
    }

    /**
     * Reads a file to a String, trimming each line.
     *
     * @param file The file to read.
     * @return The file contents, or null if the file is null.
     * @throws IOException
     */
    public static String fileToString(File file) throws IOException {
        if (file == null) {
            return null;
        }
        try (FileReader reader = new FileReader(file);
             BufferedReader br = new BufferedReader(reader);) {
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                sb.append(line + "\n");
            }
            return sb.toString();
        }
    }

    public static String fileToString(Path path) throws IOException {
        File f = path.toFile();
        return fileToString(f);
    }

    /**
     * Looks for a system property or uses the var passed in, or null.
     *
     * @return The system property.
     */
    public static String getPropertyValue(String n, String defval) {
        return System.getProperty(n) == null ? defval : System.getProperty(n);
    }

    /**
     * Return the KMA Allowed Hosts.
     *
     * @return The allowed host names from which to handle connections.
     * Follows CORS standard.
     */
    public static String getAllowedHosts() {
        String allowed = getEKMAPropertyValue(PROP_ALLOWED_HOSTS, DEFAULT_ALLOWED_HOSTS);
        allowed = allowed.trim().replace(" ", "");
        log.info("Allowing connections from => " + allowed);
        return allowed;
    }

    /**
     * Stream to file.
     */
    public static File streamfile(String pref, String ext, InputStream in) throws IOException {
        File tempFile = File.createTempFile(pref, ext);
        tempFile.deleteOnExit();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tempFile);
            copyStream(in, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) out.close();
        }
        return tempFile;
    }

    /**
     * Return the SSL Cert file as a URL.
     *
     * @return the SSL Cert file as a URL.
     */
    public static URL getPKCS12Instance() {
        URL pv = null;
        try {
            final String furl = getEKMAPropertyValue(PROP_P12_URL, null);
            if (furl == null) {
                pv = LocalConfig.class.getResource(PKCS12_FILE);
            } else {
                pv = new URL(furl);
            }
            return pv;
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getServerCertPassword() {
        return getPropertyValue(PROP_P12_PASS, PKCS12_PASS);
    }

    public static String getKeyStorePassword() {
        return getPropertyValue(PROP_KS_PASS, KS_PASS);
    }

    /**
     * Copies the SSL certificate (PKCS12) to a temporary file.
     *
     * @return The temporary certificate file.
     */
    public static File getCertificateFile() {
        File file = null;
        try {
            URL url = LocalConfig.getPKCS12Instance();
            String x = url.toExternalForm();
            log.info("getCertificateFile::SSL Cert URL: " + x);
            file = stream2file(url.openStream());
        } catch (Exception e) {
            log.error("Could not get cert file. " + e.getLocalizedMessage(), e);
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * Returns a PKCS11 Configuration entry for this OS.
     *
     * @param name The config entry name to match for.
     * @return The trimmed value after '=' of the last matching config line, or null.
     */
    public static String getPKCS11ConfigEntry(final String name) {
        String c = null;
        LocalConfig._OS os = getOperatingSystem();
        final String conf = getPkcs11Config(os);
        String[] lines = conf.split("\n");
        for (String l : lines) {
            if (l.trim().startsWith(name)) {
                int x = l.indexOf("=");
                if (x > 0) {
                    c = l.substring(x + 1, l.length()).trim();
                }
            }
        }
        return c;
    }

    public static String getPKCS11LibraryPath() {
        return getPKCS11ConfigEntry(PKCS11_CONFIG_ENTRY_LIBRARY);
    }

    public static String getPKCS11TokenName() {
        return getPKCS11ConfigEntry(PKCS11_CONFIG_ENTRY_NAME);
    }

    /**
     * Builds a list of EKMA Trusted CA Cacerts.
     */
    public static List<String> getSystemCACerts()
            throws URISyntaxException, IOException {
        List<String> cacerts = new ArrayList<String>();
        // If we specified any cacerts, use those only!
        String cacertPV = getEKMAPropertyValue(EKMA_CACERT_PROPERTY, null);

        if (cacertPV != null) {
            String[] cacertNames = cacertPV.split(",");

            for (int i = 0; i < cacertNames.length; i++) {
                String fname = "cacerts/" + cacertNames[i];
                URL url = LocalConfig.getResource(fname);
                log.debug("Finding CA Cert: " + fname + " - " + url);
                File file = stream2file(url.openStream());
                String c;
                try {
                    c = fileToString(file);
                    log.info("Adding CA Cert: " + fname);
                } catch (IOException e) {
                    log.error("Could not extract CaCert from resources: " + e.getLocalizedMessage(), e);
                    throw new RuntimeException(e);
                }
                cacerts.add(c);
            }
        }
        return cacerts;
    }
}
