// TLS of the Compass server stand-in: a self-signed certificate for localhost/127.0.0.1 made with the JDK's keytool
// on first use, kept with a trust store holding just that certificate (folder: system property compass.stub.dir,
// default target/compass-stub), so that another JVM (the app run, the tests) can trust the server.
package com.pelnenix.stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class StubTls {
    static final String PASSWORD = "compass-stub";
    private static final String ALIAS = "compass-stub";

    private StubTls() {
    }

    static File dir() {
        return new File(System.getProperty("compass.stub.dir", "target/compass-stub"));
    }

    static synchronized File keyStoreFile() throws IOException {
        File keyStore = new File(dir(), "server.p12");
        if (!keyStore.exists()) {
            generate(keyStore);
        }
        return keyStore;
    }

    static synchronized File trustStoreFile() throws IOException {
        File trustStore = new File(dir(), "truststore.p12");
        if (!trustStore.exists() || trustStore.lastModified() < keyStoreFile().lastModified()) {
            try {
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry(ALIAS, load(keyStoreFile()).getCertificate(ALIAS));
                File temp = new File(dir(), "truststore.p12.tmp");
                try (OutputStream out = new FileOutputStream(temp)) {
                    trust.store(out, PASSWORD.toCharArray());
                }
                if (!temp.renameTo(trustStore)) {
                    throw new IOException("cannot write " + trustStore);
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return trustStore;
    }

    static SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(load(keyStoreFile()), PASSWORD.toCharArray());
            // under Robolectric, Conscrypt is the first provider and the JDK's TLS can't be used beside it
            SSLContext context = Security.getProvider("Conscrypt") != null
                    ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            // the JDK's TLS sets its curves up once: now, before Robolectric puts Conscrypt first for a test
            context.createSSLEngine();
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore load(File file) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }

    private static void generate(File keyStore) throws IOException {
        File dir = keyStore.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File temp = new File(dir, "server.p12.tmp");
        temp.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost, O=Compass stand-in",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", temp.getAbsolutePath(),
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        try {
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (!temp.renameTo(keyStore)) {
            throw new IOException("cannot write " + keyStore);
        }
    }
}
