/*
 * Builds and caches one OkHttpClient whose HTTPS connections trust only certificates that chain to
 * the tosee.cer asset. The asset is parsed into a new in-memory key store, a TrustManagerFactory
 * turns that store into a single X509TrustManager, and a TLS SSLContext built on that manager
 * supplies the socket factory given to the builder. Only the first successful call uses the
 * context.
 */
package com.priratra.mozhao.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * 只信任自定义证书的 HTTPS 客户端
 */

public class TrustedHttpClients {

    private static OkHttpClient client;

    public static OkHttpClient getClient(Context context) {
        // Any failure below is printed and leaves client null, so that call returns null and the
        // next call starts over.
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            List<InputStream> certificates = new ArrayList<>();
            try {
                InputStream inputStream = context.getAssets().open("tosee.cer");
                certificates.add(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty store; a key store must be loaded before
                // entries can be set.
                keyStore.load(null);
                try {
                    for (int i = 0, size = certificates.size(); i < size; i++) {
                        InputStream certificate = certificates.get(i);
                        // Aliases are the list indexes, "0", "1" and so on, so each certificate
                        // gets its own entry.
                        String certificateAlias = Integer.toString(i);
                        keyStore.setCertificateEntry(certificateAlias,
                                certificateFactory.generateCertificate(certificate));
                        if (certificate != null) {
                            certificate.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String algorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
                trustManagerFactory.init(keyStore);

                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // The cast below needs exactly one X509TrustManager; any other result stops the
                // build.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException(
                            "Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                builder.sslSocketFactory(sslSocketFactory, trustManager);
                client = builder.build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return client;
    }
}
