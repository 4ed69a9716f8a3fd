/*
 * Wraps the socket factory of a TLS SSLContext and forwards every call to it. Each createSocket
 * overload passes the new socket through enableTls, which limits SSL sockets to TLSv1.1 and
 * TLSv1.2. On the first SSL socket only, it reads back the enabled protocols. Unless exactly those
 * two are enabled, it asks the application's API manager to initialise a security provider.
 * tlsCheckPending records that this check has been done.
 */
package unnamed;

import com.alriro.app.AlriRoApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;
    /**
     * Kept per factory instance. It turns false after the first SSL socket, whatever the check
     * found.
     */
    private boolean tlsCheckPending = true;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments make the context use the default key managers, trust managers and source
        // of randomness.
        context.init(null, null, null);
        this.delegate = context.getSocketFactory();
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket() throws IOException {
        // The unconnected socket gets the same protocol restriction as the connected ones.
        return enableTls(this.delegate.createSocket());
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(this.delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTls(this.delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTls(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(this.delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    // restricts the socket to TLSv1.1/1.2 and reports once if that could not be applied
    private Socket enableTls(Socket s) {
        // A null or non-SSL socket is returned as it is, and the pending check stays untouched.
        if (!(s == null || !(s instanceof SSLSocket))) {
            SSLSocket sslSocket = (SSLSocket) s;
            sslSocket.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            if (this.tlsCheckPending) {
                List<String> protocols = Arrays.asList(sslSocket.getEnabledProtocols());
                // Example: if the enabled protocols read back as only TLSv1.2, the size is 1 and
                // the security provider is initialised. If they read back as TLSv1.1 and TLSv1.2,
                // nothing more happens.
                if (protocols.size() != 2) {
                    AlriRoApplication.getInstance().getApiManager().initSecurityProvider();
                } else if (protocols.contains("TLSv1.1")) {
                    if (!protocols.contains("TLSv1.2")) {
                        AlriRoApplication.getInstance().getApiManager().initSecurityProvider();
                    }
                } else {
                    AlriRoApplication.getInstance().getApiManager().initSecurityProvider();
                }
                this.tlsCheckPending = false;
            }
        }
        return s;
    }
}
