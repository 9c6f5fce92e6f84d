/*
 * Builds the Jedis client settings for the partitioned source: user, password and TLS flag always,
 * plus an SSL socket factory holding the client key and certificate when mTLS parameters are
 * given.
 */
package com.redis.flink.source.partitioned;

import com.redis.flink.RedisMtlsParameters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.JedisClientConfig;

public class RedisSourceConfig {

    /**
     * With TLS the server is trusted through the JVM's default trust store. With mTLS parameters
     * the client also presents its PEM certificate and PEM PKCS#8 RSA key.
     */
    public static JedisClientConfig getJedisClientConfig(String password, String user, boolean useTls, RedisMtlsParameters mtlsParameters) throws Exception {
        DefaultJedisClientConfig.Builder builder = DefaultJedisClientConfig.builder().user(user).password(password).ssl(useTls);
        // mTLS parameters are ignored unless useTls is true, so they cannot switch TLS on by
        // themselves.
        if (useTls && mtlsParameters != null) {
            Certificate certificate;
            try (var in = Files.newInputStream(Path.of(mtlsParameters.getClientCertPath()))) {
                certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            // Removes every "-----...-----" marker line and all whitespace, leaving the base64
            // body; a key not in that PEM PKCS#8 form fails in decode or generatePrivate.
            String pem = Files.readString(Path.of(mtlsParameters.getClientKeyPath())).replaceAll("-----[A-Z ]+-----|\\s", "");
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));

            char[] keyStorePassword = mtlsParameters.getKeyStorePassword().toCharArray();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty in-memory key store, which has to happen before
            // setKeyEntry accepts an entry.
            keyStore.load(null, null);
            // The same password protects the entry and unlocks it in init below, so the two calls
            // must use one value or init fails.
            keyStore.setKeyEntry("client", key, keyStorePassword, new Certificate[] {certificate});
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, keyStorePassword);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Only key managers are supplied, and a null SecureRandom uses the platform's default
            // source.
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            builder.sslSocketFactory(sslContext.getSocketFactory());
        }
        return builder.build();
    }
}
