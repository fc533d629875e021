/*
 * Checks AppConfig's proxy checks on configs built by proxy(), which starts from the default
 * config and overwrites only the five proxy fields. SshProxyTest reuses that helper to point at
 * its own server.
 */
package com.galdarel.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppConfigTest {

    static AppConfig proxy(String type, String host, int port, String account, String password) {
        AppConfig config = AppConfig.defaultConfig();
        config.proxyType = type;
        config.proxyHost = host;
        config.proxyPort = port;
        config.proxyAccount = account;
        config.proxyPassword = password;
        return config;
    }

    @Test
    public void proxyIsUsableOnlyWithHostPortAndAKnownType() {
        assertTrue(proxy("https", "proxy.test", 3128, "", "").canUseProxy());
        // A host of one space counts as missing, the same as an empty one.
        assertFalse(proxy("http", " ", 3128, "", "").canUseProxy());
        assertFalse(proxy("http", "proxy.test", 0, "", "").canUseProxy());
        // socks4 is not an accepted type, even with a host and port set.
        assertFalse(proxy("socks4", "proxy.test", 1080, "", "").canUseProxy());
    }

    @Test
    public void sshProxyAlsoNeedsAccountAndPassword() {
        // For ssh, a password of one space is enough but an account of one space is not, so the
        // two fields are checked differently.
        assertTrue(proxy("ssh", "ssh.test", 22, "user", " ").canUseProxy());
        assertFalse(proxy("ssh", "ssh.test", 22, " ", "secret").canUseProxy());
        assertFalse(proxy("ssh", "ssh.test", 22, "user", "").canUseProxy());
    }

    @Test
    public void blankTypeFallsBackToSchemeThenHttp() {
        // The type is blank, so the scheme is used after trimming and lower-casing: " SOCKS5 "
        // gives socks5. A null scheme ends at http.
        AppConfig config = proxy(" ", "proxy.test", 1080, "", "");
        config.proxyScheme = " SOCKS5 ";
        assertEquals("socks5", config.normalizedProxyType());
        config.proxyScheme = null;
        assertEquals("http", config.normalizedProxyType());
    }
}
