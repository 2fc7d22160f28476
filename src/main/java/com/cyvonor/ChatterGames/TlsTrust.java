package com.cyvonor.ChatterGames;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS trust the app uses for its HTTPS calls.
 *
 * <p>The JDK's default trust store does not include roots trusted only by the operating system, so
 * HTTPS calls fail when the network terminates TLS with its own certificate (antivirus or proxy
 * inspection). On Windows this context additionally trusts the Windows root store.
 *
 * <p>The Windows store is only consulted after the JDK's own validation has refused the chain.
 */
public final class TlsTrust {

    private static final Logger LOG = Logger.getLogger(TlsTrust.class.getName());

    private static volatile SSLContext context;

    private TlsTrust() {
    }

    public static SSLContext sslContext() {
        SSLContext local = context;
        if (local == null) {
            synchronized (TlsTrust.class) {
                local = context;
                if (local == null) {
                    local = build();
                    context = local;
                }
            }
        }
        return local;
    }

    /** Gives an OkHttp client this trust; where it is the JDK's default the builder is returned as it is. */
    public static okhttp3.OkHttpClient.Builder applyTls(okhttp3.OkHttpClient.Builder builder) {
        try {
            SSLContext ctx = sslContext();
            if (ctx == SSLContext.getDefault()) {
                return builder;
            }
            return builder.sslSocketFactory(ctx.getSocketFactory(),
                    new EitherStore(trustManagerFor(null), windowsRootTrustManager()));
        } catch (Exception e) {
            LOG.warning("TLS: keeping the client's default trust: " + e.getMessage());
            return builder;
        }
    }

    private static SSLContext build() {
        try {
            X509TrustManager jdk = trustManagerFor(null);
            if (jdk == null) {
                return SSLContext.getDefault();
            }
            X509TrustManager os = windowsRootTrustManager();
            if (os == null) {
                return SSLContext.getDefault();
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { new EitherStore(jdk, os) }, null);
            LOG.info("TLS: also trusting the Windows root store (HTTPS inspection by antivirus or a proxy "
                    + "is in the way otherwise)");
            return ctx;
        } catch (Exception e) {
            LOG.warning("TLS: keeping the default trust store: " + e.getMessage());
            try {
                return SSLContext.getDefault();
            } catch (Exception fatal) {
                throw new IllegalStateException("No usable SSLContext", fatal);
            }
        }
    }

    /** The Windows root store, or {@code null} anywhere it cannot be read. */
    private static X509TrustManager windowsRootTrustManager() {
        String os = System.getProperty("os.name", "");
        if (!os.toLowerCase().contains("win")) {
            return null;
        }
        try {
            KeyStore ks = KeyStore.getInstance("Windows-ROOT");
            ks.load(null, null);
            return trustManagerFor(ks);
        } catch (Exception e) {
            LOG.warning("TLS: could not read the Windows root store: " + e.getMessage());
            return null;
        }
    }

    private static X509TrustManager trustManagerFor(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

    /**
     * Trusts a server chain when <em>either</em> store does; client chains are checked against the
     * JDK store only.
     */
    private static final class EitherStore implements X509TrustManager {

        private final X509TrustManager jdk;
        private final X509TrustManager os;

        EitherStore(X509TrustManager jdk, X509TrustManager os) {
            this.jdk = jdk;
            this.os = os;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                jdk.checkServerTrusted(chain, authType);
            } catch (CertificateException fromJdk) {
                try {
                    os.checkServerTrusted(chain, authType);
                } catch (CertificateException fromOs) {
                    fromJdk.addSuppressed(fromOs);
                    throw fromJdk;
                }
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            jdk.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            List<X509Certificate> all = new ArrayList<X509Certificate>();
            Collections.addAll(all, jdk.getAcceptedIssuers());
            Collections.addAll(all, os.getAcceptedIssuers());
            return all.toArray(new X509Certificate[0]);
        }
    }
}
