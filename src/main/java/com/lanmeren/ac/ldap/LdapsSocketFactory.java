package com.lanmeren.ac.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Socket factory for ldaps:// servers, named in the JNDI environment by LdapHelper. JNDI calls
 * getDefault; the sockets come from a TLS context that trusts what Truster trusts.
 */
public class LdapsSocketFactory extends SocketFactory {
    private final SSLSocketFactory factory;

    public LdapsSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Passing null key managers and a null random source lets the installed providers
            // supply their defaults for those two parts.
            context.init(null, new TrustManager[] { new Truster() }, null);
            factory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Wrapped in an unchecked exception, because neither this constructor nor getDefault
            // declares a checked one.
            throw new IllegalStateException(e);
        }
    }

    public static SocketFactory getDefault() {
        return new LdapsSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket that the caller connects later.
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
