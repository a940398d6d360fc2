/*
 * An SSLSocketFactory that delegates socket creation to the default TLS context's factory and
 * limits each new SSL socket's enabled protocols to TLSv1.1 and TLSv1.2. Every createSocket
 * overload passes its socket through enableTls. Cipher suite queries are forwarded unchanged.
 */
package it.lannorio.localnews;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLSSocketFactory class
 * SSLSocketFactory that enables TLSv1.1 and TLSv1.2 on the sockets it creates
 */

public class TLSSocketFactory extends SSLSocketFactory {

    public SSLSocketFactory delegate;

    public TLSSocketFactory() throws KeyManagementException,
            NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments select the default key managers, trust managers and source of randomness.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port,
                               boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress,
                localPort));
    }

    public final Socket enableTls(Socket socket) {
        // A null or non-SSL socket is returned untouched. For SSL sockets the given array replaces
        // the enabled list, so versions outside it, such as TLSv1 and TLSv1.3, are turned off on
        // those sockets.
        if (socket != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new
                    String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }
}
