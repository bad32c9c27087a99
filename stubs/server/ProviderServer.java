// Stand-in for the test data provider's download server, which can't be had here: serves the
// files of one folder by the request's path over HTTPS, on the JDK's own HTTPS server, with the
// self-signed certificate for www.medlab-provider.example in provider.p12 beside this file. The
// app reaches it through a small proxy on this machine that takes each CONNECT and tunnels it to
// that server (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT); a client trusts the
// certificate through the same key store (KEYS, password PASSWORD).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProviderServer {
    public static final String KEYS = "stubs/server/provider.p12";
    public static final String PASSWORD = "changeit";

    /** The key store in KEYS, read from the project's folder. */
    public static KeyStore keys() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        return keys;
    }

    /**
     * Starts serving folder, and the proxy to it on port (0 picks a free one) of this machine.
     * Closing the proxy's socket stops both.
     */
    public static ServerSocket start(int port, final File folder) throws IOException, GeneralSecurityException {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys(), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();

        final ServerSocket proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client, server.getAddress().getPort()));
                }
            } catch (IOException closed) {
                server.stop(0);
            }
        });
        return proxy;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers the client's CONNECT, whatever its target, then copies bytes both ways. */
    private static void tunnel(Socket client, int port) {
        try (Socket target = new Socket(InetAddress.getLoopbackAddress(), port); Socket from = client) {
            InputStream in = from.getInputStream();
            // the request's head ends with an empty line
            int matched = 0;
            for (int b; matched < 4 && (b = in.read()) != -1; ) {
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> copy(target, from));
            copy(from, target);
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    /** java -cp target/classes server.ProviderServer PORT FOLDER, from the project's folder */
    public static void main(String[] args) throws Exception {
        ServerSocket proxy = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " through the proxy on 127.0.0.1:" + proxy.getLocalPort());
        Thread.currentThread().join();
    }
}
