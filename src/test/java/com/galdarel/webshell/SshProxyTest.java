/*
 * Runs a real Apache MINA SSH server on a free local port that accepts only tunnel/secret and
 * allows all forwarding. It checks that an ssh proxy setting makes the app run a local HTTP proxy
 * that carries traffic through that tunnel. The first test talks to the local proxy directly with
 * plain HTTP, CONNECT and a malformed request. The second uses reflection to break
 * SshTunnelManager's accept loop and expects start to recover. The third expects a failed login to
 * clear any override and load the page directly.
 */
package com.galdarel.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SshProxyTest {
    private ConfigServer service;
    private SshServer sshd;

    @Before
    public void serve() throws Exception {
        service = new ConfigServer();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // A generated host key means no key file has to exist beforehand.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "tunnel".equals(user) && "secret".equals(password));
        // Forwarding must be allowed for the tunnel to open channels to the page server.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
    }

    @After
    public void stop() throws Exception {
        // true stops the server at once rather than waiting for open sessions.
        sshd.stop(true);
        service.close();
    }

    private void serveSshSettings(String password) {
        // The password goes into the JSON unescaped, so callers pass plain words only.
        service.settings = "{\"startUrl\":\"https://app.test/\",\"proxy\":{\"enabled\":true,\"type\":\"ssh\","
                + "\"host\":\"127.0.0.1\",\"port\":" + sshd.getPort() + ",\"account\":\"tunnel\","
                + "\"password\":\"" + password + "\"}}";
    }

    /** Opens the service's page through the local HTTP proxy on port. */
    private HttpURLConnection openPageThrough(int port) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        HttpURLConnection connection = (HttpURLConnection) new URL(service.pageUrl()).openConnection(proxy);
        // The read timeout makes a stalled proxy fail the test instead of hanging it.
        connection.setReadTimeout(5000);
        return connection;
    }

    /** Sends request and reads the reply: its first chunk, or all of it until the far side closes. */
    private static String exchange(Socket socket, String request, boolean untilClosed) throws Exception {
        OutputStream out = socket.getOutputStream();
        // ISO-8859-1 maps each char to one byte and back, so requests and replies round-trip
        // without decoding errors.
        out.write(request.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[4096];
        // One read serves the first chunk, and a -1 at end of stream gives an empty array through
        // max(..., 0). Full mode waits for the far side to close, so such requests must send
        // Connection: close.
        byte[] reply = untilClosed ? in.readAllBytes() : Arrays.copyOf(buffer, Math.max(in.read(buffer), 0));
        return new String(reply, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void carriesHttpAndConnectThroughTheSshTunnel() throws Exception {
        serveSshSettings("secret");
        ActivityController<MainActivity> controller = Shell.start();
        Shell.settle(controller.get());

        ProxyConfig override = ProxyController.getInstance().getProxyOverride();
        URI rule = URI.create(override.getProxyRules().get(0));
        // The rule is a plain http proxy on loopback, not the ssh host, so the app listens locally
        // and tunnels from there.
        assertEquals("http://127.0.0.1:" + rule.getPort(), rule.toString());
        assertEquals("https://app.test/", Shell.loadedUrl(controller.get()));

        HttpURLConnection connection = openPageThrough(rule.getPort());
        assertEquals(200, connection.getResponseCode());
        // /page echoes the request target. The body /page shows the page server received the path
        // form.
        assertEquals("/page", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        try (Socket socket = new Socket("127.0.0.1", rule.getPort())) {
            String target = "127.0.0.1:" + service.port();
            // After 200 Connection Established, the same socket carries raw bytes to the page
            // server.
            assertTrue(exchange(socket, "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n", false)
                    .startsWith("HTTP/1.1 200 Connection Established"));
            String reply = exchange(socket, "GET /page HTTP/1.1\r\nHost: " + target + "\r\nConnection: close\r\n\r\n", true);
            // The reply ends with the blank line after the headers, then the echoed body.
            assertTrue(reply.startsWith("HTTP/1.1 200") && reply.endsWith("\r\n\r\n/page"));
        }
        try (Socket socket = new Socket("127.0.0.1", rule.getPort())) {
            // A request line with no HTTP version is answered 400.
            assertTrue(exchange(socket, "GET /page\r\n\r\n", true).startsWith("HTTP/1.1 400 Bad Request"));
        }

        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        controller.pause().resume();
        // After the refetch, the test expects a second query and the same proxy rule, port
        // included.
        Shell.settle(() -> "กำลังโหลดหน้าเว็บ...".equals(Shell.message(controller.get()).getText().toString()));
        assertEquals(2, service.queries.size());
        assertEquals(override.getProxyRules(), ProxyController.getInstance().getProxyOverride().getProxyRules());
    }

    @Test
    public void opensANewTunnelWhenTheLocalProxyStoppedAccepting() throws Exception {
        AppConfig config = AppConfigTest.proxy("ssh", "127.0.0.1", sshd.getPort(), "tunnel", "secret");
        SshTunnelManager tunnel = new SshTunnelManager();
        tunnel.start(config);
        // The fields are looked up by name, so renaming proxyServer or acceptThread breaks this
        // test.
        Field serverField = SshTunnelManager.class.getDeclaredField("proxyServer");
        Field threadField = SshTunnelManager.class.getDeclaredField("acceptThread");
        serverField.setAccessible(true);
        threadField.setAccessible(true);
        ServerSocket server = (ServerSocket) serverField.get(tunnel);
        Thread accepting = (Thread) threadField.get(tunnel);
        server.setSoTimeout(1); // the accept after this client's fails
        // This connection is accepted; the next accept then times out and the accept thread ends,
        // and join waits up to 5 s.
        new Socket("127.0.0.1", server.getLocalPort()).close();
        accepting.join(5000);

        // A second start is expected to see the dead listener and return a port that proxies
        // again.
        assertEquals(200, openPageThrough(tunnel.start(config)).getResponseCode());
        tunnel.stop();
    }

    @Test
    public void loadsTheStartUrlDirectlyWhenSshFails() throws Exception {
        serveSshSettings("wrong");
        // A stale override is set first so the test can show the failure path clears it.
        ProxyController.getInstance().setProxyOverride(
                new ProxyConfig.Builder().addProxyRule("http://old.test:8080").build(), Runnable::run, () -> {});
        ActivityController<MainActivity> controller = Shell.start();
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        // Later text may replace the failure message before settling ends, so every text the
        // overlay shows is recorded and searched.
        Shell.message(controller.get()).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { messages.add(s.toString()); }
        });
        Shell.settle(() -> Shell.loadedUrl(controller.get()) != null);

        assertTrue(messages.contains("เชื่อมต่อ SSH proxy ไม่สำเร็จ"));
        assertNull(ProxyController.getInstance().getProxyOverride());
        assertEquals("https://app.test/", Shell.loadedUrl(controller.get()));
    }
}
