/*
 * Holds the start URL and proxy settings. defaultConfig yields an HTTP proxy type with an empty
 * host and port zero, so canUseProxy is false until a host and a positive port are set.
 */
package com.galdarel.webshell;

import java.util.ArrayList;
import java.util.List;

public class AppConfig {
  public String startUrl;
  public boolean proxyEnabled;
  public String proxyType;
  public String proxyScheme;
  public String proxyHost;
  public int proxyPort;
  public String proxyAccount;
  public String proxyPassword;
  public String proxyRaw;
  public List<String> bypassRules = new ArrayList<String>();

  public static AppConfig defaultConfig() {
    AppConfig config = new AppConfig();
    config.startUrl = "https://portal.example/login";
    config.proxyEnabled = false;
    config.proxyType = "http";
    config.proxyScheme = "http";
    config.proxyHost = "";
    config.proxyPort = 0;
    config.proxyAccount = "";
    config.proxyPassword = "";
    config.proxyRaw = "";
    return config;
  }

  public boolean canUseProxy() {
    if (proxyHost == null || proxyHost.trim().isEmpty() || proxyPort <= 0) return false;
    String type = normalizedProxyType();
    // An ssh proxy also needs a non-blank account and a non-empty password; a password of only
    // spaces still counts.
    if ("ssh".equals(type)) {
      return proxyAccount != null && !proxyAccount.trim().isEmpty()
          && proxyPassword != null && !proxyPassword.isEmpty();
    }
    // Types other than http, https, socks5 and ssh are rejected.
    return "http".equals(type) || "https".equals(type) || "socks5".equals(type);
  }

  public String normalizedProxyType() {
    // A blank proxyType falls back to proxyScheme, so a type of " " with scheme " SOCKS5"
    // normalizes to "socks5".
    String type = proxyType != null && !proxyType.trim().isEmpty() ? proxyType : proxyScheme;
    if (type != null && !type.trim().isEmpty()) return type.trim().toLowerCase();
    return "http";
  }
}
