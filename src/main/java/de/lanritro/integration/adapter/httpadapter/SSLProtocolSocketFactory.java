/*
 * Makes TLS client sockets for the HTTP client's secure protocol hook by building an SSL socket
 * factory on each createSocket call and handing the call to it. A blank keystore path falls back
 * to the JVM default factory. Otherwise one keystore file supplies both the key managers and the
 * trust managers, so the server must present a certificate found in that same store.
 */
package de.lanritro.integration.adapter.httpadapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * TLS sockets for https. The keystore at keystorePath, opened with keystorePassword, gives both the
 * client keys and the trusted certificates; without a keystore path the JVM's defaults apply.
 */
public class SSLProtocolSocketFactory implements SecureProtocolSocketFactory
{
    /**
     * Read on every socket creation, so the keystore path and password are looked up anew for each
     * connection rather than cached here.
     */
    private final ConfigurationBean bean;

    public SSLProtocolSocketFactory(ConfigurationBean bean)
    {
        this.bean = bean;
    }

    private SSLSocketFactory getSocketFactory() throws IOException
    {
        String path = bean.getKeystorePath();
        // A path of only blanks counts as unset, so "  " also gives the default factory.
        if (path == null || path.trim().length() == 0)
            return (SSLSocketFactory) SSLSocketFactory.getDefault();

        char[] password = bean.getKeystorePassword() == null ? null : bean.getKeystorePassword().toCharArray();
        // The file is reopened for every socket. A missing file raises its FileNotFoundException
        // unwrapped, while keystore and algorithm errors are wrapped below with the path.
        try (InputStream in = new FileInputStream(path))
        {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keystore, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keystore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Cannot use keystore " + path, e);
        }
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    /**
     * A connection timeout of 0 means wait without limit.
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException
    {
        // Created unconnected so that the local bind can happen first and the connect can take the
        // timeout from params.
        Socket socket = getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        // Layers TLS over a socket that is already connected, such as a proxy tunnel; autoClose
        // decides whether closing the TLS socket also closes that socket.
        return getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
