/*
 * Implements an X509 trust manager that delegates client and server checks to a SunX509 trust
 * manager. That manager is initialised with a null keystore, which makes it use the JVM's default
 * trust store. If the delegate cannot be created, the failure is logged and both checks throw
 * CertificateException, while getAcceptedIssuers returns null.
 */
package com.lanmeren.ac.ldap;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Truster implements X509TrustManager {
    private Logger log = LoggerFactory.getLogger(Truster.class);
    private X509TrustManager trustManager = null;
    private KeyStore ks = null;

    public Truster() {
        try {
            ks = KeyStore.getInstance("JKS");
        } catch (KeyStoreException e) {
            log.error("Trsuter Manager create fail.", e);
        }
        try {
            // Passing null makes the factory load the JVM default trust store instead of the ks
            // field.
            trustManager = initTrustManager(null);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            log.error("Trsuter Manager create fail.", e);
        }
    }

    private X509TrustManager initTrustManager(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);

        TrustManager[] trusts = tmf.getTrustManagers();
        // Only the first manager is used; a type other than X509TrustManager would throw
        // ClassCastException, which the constructor does not catch.
        return (X509TrustManager)trusts[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (trustManager == null) throw new CertificateException("No trust manager available");
        trustManager.checkClientTrusted(chain, authType);
    }

    private X509Certificate getCACert(X509Certificate[] chain) {
        X509Certificate ca = chain[chain.length - 1];
        if (ca.getSubjectDN().equals(ca.getIssuerDN())) return ca;
        return null;
    }

    private boolean isAccepted(X509Certificate caCert) {
        X509Certificate[] certs = getAcceptedIssuers();
        if (certs == null) return false;

        for (int i = 0; i < certs.length; i++) {
            if (caCert.equals(certs[i]))
                return true;
        }

        return false;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // With no delegate every chain is rejected, never accepted.
        if (trustManager == null) {
            log.error("Server certificate chain verification failed.");
            throw new CertificateException("No trust manager available");
        }
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (trustManager == null) return null;
        return trustManager.getAcceptedIssuers();
    }
}
