/*
 * Runs a local HTTP proxy on a loopback port and carries each of its connections through one SSH
 * session as a direct-tcpip channel. start connects the session, binds the server socket and
 * launches a daemon accept thread, which hands each client to a cached thread pool. There
 * handleClient reads the request header, works out the destination and opens a channel to it.
 * CONNECT requests get a 200 reply and a raw relay, while other methods have their request line
 * rewritten and sent ahead. Two daemon threads then copy bytes each way; session, proxyServer,
 * localPort and signature are set together by start and cleared by stop.
 */
package com.galdarel.webshell;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SshTunnelManager {
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private Session session;
    private ServerSocket proxyServer;
    private Thread acceptThread;
    /**
     * Zero means no tunnel is up, and start reuses the tunnel only when this is positive.
     */
    private int localPort = 0;
    /**
     * Proxy host, port, account and password joined by colons, for example "h:22:u:p". start
     * compares it with the next config to decide whether to reuse the tunnel.
     */
    private String signature = "";
    /**
     * Read by the accept thread without the lock. stop clears it first, so the exception raised by
     * a closed socket is not taken as a failure.
     */
    private volatile boolean running = false;

    /**
     * Returns the loopback port that clients should use as their HTTP proxy. If connecting throws,
     * stop has already cleared the fields and the exception reaches the caller.
     */
    public synchronized int start(AppConfig config) throws Exception {
        String nextSignature = config.proxyHost + ":" + config.proxyPort + ":" + config.proxyAccount + ":" + config.proxyPassword;
        // Reuse the running tunnel when the configuration is unchanged
        if (session != null && session.isConnected() && proxyServer != null && !proxyServer.isClosed() && nextSignature.equals(signature) && localPort > 0) {
            return localPort;
        }
        // Tears down any earlier tunnel whose settings differ, or which has dropped, before a new
        // one is built.
        stop();
        JSch jsch = new JSch();
        Session nextSession = jsch.getSession(config.proxyAccount, config.proxyHost, config.proxyPort);
        nextSession.setPassword(config.proxyPassword);
        Properties props = new Properties();
        props.put("StrictHostKeyChecking", "no");
        nextSession.setConfig(props);
        nextSession.setTimeout(15000);
        nextSession.connect(15000);
        ServerSocket nextServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The fields are published only after the session has connected and the socket is bound.
        session = nextSession;
        proxyServer = nextServer;
        localPort = nextServer.getLocalPort();
        signature = nextSignature;
        running = true;
        // Started after running is set, because otherwise the loop condition would end it at once.
        acceptThread = new Thread(this::acceptLoop, "ssh-http-proxy-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return localPort;
    }

    /**
     * Can be called more than once: each close is null-checked and its exceptions are ignored.
     * Closing the server socket makes a blocked accept throw.
     */
    public synchronized void stop() {
        running = false;
        if (proxyServer != null) {
            try { proxyServer.close(); } catch (Exception ignored) {}
        }
        if (session != null) {
            try { session.disconnect(); } catch (Exception ignored) {}
        }
        proxyServer = null;
        session = null;
        acceptThread = null;
        localPort = 0;
        signature = "";
    }

    private void acceptLoop() {
        while (running && proxyServer != null && !proxyServer.isClosed()) {
            try {
                Socket client = proxyServer.accept();
                executor.execute(() -> handleClient(client));
            } catch (Exception e) {
                // Only an accept failure while the tunnel should still be running tears it down.
                if (running) {
                    stop();
                }
            }
        }
    }

    private void handleClient(Socket client) {
        Channel channel = null;
        try {
            client.setTcpNoDelay(true);
            BufferedInputStream clientIn = new BufferedInputStream(client.getInputStream());
            OutputStream clientOut = client.getOutputStream();
            byte[] headerBytes = readHttpHeader(clientIn);
            // An empty result means the client closed the connection before sending any byte.
            if (headerBytes.length == 0) {
                closeSocket(client);
                return;
            }
            String header = new String(headerBytes, StandardCharsets.ISO_8859_1);
            String[] lines = header.split("\\r?\\n");
            if (lines.length == 0) {
                closeSocket(client);
                return;
            }
            String[] first = lines[0].split(" ");
            if (first.length < 3) {
                writeProxyError(clientOut, 400, "Bad Request");
                closeSocket(client);
                return;
            }
            String method = first[0].toUpperCase(Locale.US);
            String target = first[1];
            String httpVersion = first[2];
            ProxyTarget proxyTarget = parseTarget(method, target, header);
            if (proxyTarget == null) {
                writeProxyError(clientOut, 400, "Bad Request");
                closeSocket(client);
                return;
            }
            // Read once into a local variable, so that a concurrent stop setting the field to null
            // does not change what is checked and used below.
            Session currentSession = session;
            if (currentSession == null || !currentSession.isConnected()) {
                writeProxyError(clientOut, 502, "SSH Tunnel Down");
                closeSocket(client);
                return;
            }
            ChannelDirectTCPIP directChannel = (ChannelDirectTCPIP) currentSession.openChannel("direct-tcpip");
            directChannel.setHost(proxyTarget.host);
            directChannel.setPort(proxyTarget.port);
            directChannel.setOrgIPAddress(client.getInetAddress().getHostAddress());
            directChannel.setOrgPort(client.getPort());
            directChannel.connect(15000);
            // Assigned only after connect succeeds, so the catch block disconnects only a channel
            // that was opened.
            channel = directChannel;
            OutputStream remoteOut = directChannel.getOutputStream();
            InputStream remoteIn = directChannel.getInputStream();
            if ("CONNECT".equals(method)) {
                clientOut.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                clientOut.flush();
            } else {
                // The header keeps its closing blank line. Any body bytes stay in clientIn and go
                // out through the upload pipe.
                String forwarded = rewriteHttpHeader(header, method, target, httpVersion);
                remoteOut.write(forwarded.getBytes(StandardCharsets.ISO_8859_1));
                remoteOut.flush();
            }
            // handleClient returns once these threads start, which frees the pool thread.
            Thread up = new Thread(() -> pipe(clientIn, remoteOut, directChannel), "ssh-http-proxy-upload");
            Thread down = new Thread(() -> pipe(remoteIn, clientOut, directChannel), "ssh-http-proxy-download");
            up.setDaemon(true);
            down.setDaemon(true);
            up.start();
            down.start();
        } catch (Exception e) {
            if (channel != null) {
                channel.disconnect();
            }
            closeSocket(client);
        }
    }

    // Reads byte by byte up to and including the blank line ending the header
    private byte[] readHttpHeader(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        int prev3 = -1;
        int prev2 = -1;
        int prev1 = -1;
        while ((b = in.read()) != -1) {
            out.write(b);
            // Stops when the last four bytes are CR LF CR LF. A header ended by bare LF never
            // matches, so reading goes on until end of stream or the size limit.
            if (prev3 == '\r' && prev2 == '\n' && prev1 == '\r' && b == '\n') {
                break;
            }
            if (out.size() > 65536) {
                throw new IllegalStateException("Header too large");
            }
            prev3 = prev2;
            prev2 = prev1;
            prev1 = b;
        }
        return out.toByteArray();
    }

    private ProxyTarget parseTarget(String method, String target, String header) {
        try {
            if ("CONNECT".equals(method)) {
                String[] hostPort = splitHostPort(target, 443);
                return new ProxyTarget(hostPort[0], Integer.parseInt(hostPort[1]));
            }
            URI uri = URI.create(target);
            if (uri.getHost() != null) {
                int port = uri.getPort() > 0 ? uri.getPort() : defaultPort(uri.getScheme());
                return new ProxyTarget(uri.getHost(), port);
            }
            String hostHeader = findHeader(header, "Host");
            if (hostHeader == null || hostHeader.trim().isEmpty()) {
                return null;
            }
            String[] hostPort = splitHostPort(hostHeader.trim(), 80);
            return new ProxyTarget(hostPort[0], Integer.parseInt(hostPort[1]));
        } catch (Exception e) {
            return null;
        }
    }

    // Turns an absolute request target into a path for the origin server
    private String rewriteHttpHeader(String header, String method, String target, String version) {
        try {
            URI uri = URI.create(target);
            if (uri.getHost() == null) {
                return header;
            }
            String path = uri.getRawPath();
            if (path == null || path.isEmpty()) {
                path = "/";
            }
            if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()) {
                path = path + "?" + uri.getRawQuery();
            }
            // A header whose lines end in bare LF has no CRLF here, so it is forwarded unchanged.
            int firstLineEnd = header.indexOf("\r\n");
            if (firstLineEnd < 0) {
                return header;
            }
            return method + " " + path + " " + version + header.substring(firstLineEnd);
        } catch (Exception e) {
            return header;
        }
    }

    /**
     * Matches the name without regard to case and returns the trimmed value of the first match. It
     * scans every line, the request line included.
     */
    private String findHeader(String header, String name) {
        String prefix = name.toLowerCase(Locale.US) + ":";
        String[] lines = header.split("\\r?\\n");
        for (String line : lines) {
            String lower = line.toLowerCase(Locale.US);
            if (lower.startsWith(prefix)) {
                return line.substring(line.indexOf(":") + 1).trim();
            }
        }
        return null;
    }

    /**
     * Splits at the last colon. A trailing colon, a leading colon, or a "]" after the colon keeps
     * the whole value with the default port. Examples: "[::1]" gives port 443 or 80, while
     * "[::1]:8080" gives "[::1]" and "8080".
     */
    private String[] splitHostPort(String value, int defaultPort) {
        int idx = value.lastIndexOf(":");
        if (idx > 0 && idx < value.length() - 1 && value.indexOf("]") < idx) {
            return new String[] { value.substring(0, idx), value.substring(idx + 1) };
        }
        return new String[] { value, String.valueOf(defaultPort) };
    }

    private int defaultPort(String scheme) {
        return "https".equalsIgnoreCase(scheme) ? 443 : 80;
    }

    /**
     * body.length() equals the byte count because the text is ASCII and is encoded as ISO-8859-1.
     */
    private void writeProxyError(OutputStream out, int code, String text) throws Exception {
        String body = code + " " + text;
        String response = "HTTP/1.1 " + code + " " + text + "\r\n" +
                "Content-Type: text/plain\r\n" +
                "Content-Length: " + body.length() + "\r\n" +
                "Connection: close\r\n\r\n" + body;
        out.write(response.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * Each direction closes its output and disconnects the channel it shares with the other
     * direction when it finishes, so the end of either stream ends the relay for that client.
     */
    private void pipe(InputStream input, OutputStream output, Channel channel) {
        byte[] buffer = new byte[16384];
        int read;
        try {
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                output.flush();
            }
        } catch (Exception ignored) {
        } finally {
            try { output.close(); } catch (Exception ignored) {}
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    private void closeSocket(Socket socket) {
        try { socket.close(); } catch (Exception ignored) {}
    }

    /**
     * The destination host and port worked out from one request.
     */
    private static class ProxyTarget {
        final String host;
        final int port;

        ProxyTarget(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }
}
