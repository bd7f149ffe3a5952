/*
 * HTTPS socket factory for old platforms: sockets come from a TLS context that trusts what
 * LegacyTrust accepts (the platform's anchors, then the embedded root) and have TLS 1.2 switched
 * on, which Android 4.x supports but leaves disabled. The platform's other protocols stay enabled,
 * so on new Android the sockets connect as the platform's own would.
 */
package com.garrovo.v3;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class TlsSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    TlsSocketFactory() {
        SSLSocketFactory factory;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, LegacyTrust.managers(), null);
            factory = context.getSocketFactory();
        } catch (Exception e) {
            // Without the embedded root (for example a clock outside its validity) the
            // platform's own trust is used.
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        delegate = factory;
    }

    private Socket tls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            ArrayList<String> enabled = new ArrayList<String>(Arrays.asList(ssl.getEnabledProtocols()));
            if (!enabled.contains("TLSv1.2") && Arrays.asList(ssl.getSupportedProtocols()).contains("TLSv1.2")) {
                enabled.add("TLSv1.2");
                ssl.setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return socket;
    }

    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    @Override public Socket createSocket() throws IOException { return tls12(delegate.createSocket()); }
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return tls12(delegate.createSocket(s, host, port, autoClose));
    }
    @Override public Socket createSocket(String host, int port) throws IOException { return tls12(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tls12(delegate.createSocket(host, port, localHost, localPort));
    }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return tls12(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}
