/*
 * Builds TLS sockets for node-to-node traffic from PKCS12 stores on disk. connect makes client
 * sockets that trust only the given trust store, and getSecureSocketConnection wraps it so that it
 * returns null on failure. getSecureServerSocket listens with the key from a key store. Each call
 * loads its store and builds a fresh SSLContext, so calls share no state.
 */
package oracle.rat.tfa.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * SSL connections between the nodes: each node's address comes from the settings.
 */
public class SocketManager {

    /**
     * Bounds only the TCP connect, and no timeout is set here for the handshake that follows it.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    /**
     * A connection to a node's daemon, or null when it cannot be made.
     */
    public static SSLSocket getSecureSocketConnection(String host, int port, String trustStore, String password) {
        try {
            return connect(host, port, trustStore, password);
        } catch (IOException | GeneralSecurityException e) {
            TFACLogger.logger.warn("Cannot connect to " + host + ":" + port + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * A connection to a node's daemon; the failure is thrown.
     */
    public static SSLSocket connect(String host, int port, String trustStore, String password) throws IOException, GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustStore, password));
        // There are no key managers, so this client presents no certificate and trusts only what
        // the trust store holds.
        context.init(null, tmf.getTrustManagers(), null);
        // Created unconnected so that connect can be given the timeout.
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        try {
            socket.connect(new InetSocketAddress(Global.getNodeAddress(host), port), CONNECT_TIMEOUT_MS);
            // Handshaking now makes certificate failures surface inside connect instead of at the
            // first read or write.
            socket.startHandshake();
        } catch (IOException e) {
            // Closed before rethrowing, so a failed connect leaves no open socket behind.
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * The server socket of this node, on its address and port, with its key store.
     */
    public static SSLServerSocket getSecureServerSocket(String address, int port, String keyStore, String password) throws IOException, GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store password also unlocks the private key.
        kmf.init(load(keyStore, password), password.toCharArray());
        context.init(kmf.getKeyManagers(), null, null);
        // Uses a backlog of 50 pending connections and listens only on the given address.
        return (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(address));
    }

    private static KeyStore load(String path, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }
}
