// Stand-in for androidx.webkit.ProxyConfig (androidx.webkit is served by no reachable registry):
// the proxy rules and bypass rules of one override, with the builder MainActivity calls.
package androidx.webkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProxyConfig {
    private final List<String> proxyRules;
    private final List<String> bypassRules;

    private ProxyConfig(List<String> proxyRules, List<String> bypassRules) {
        this.proxyRules = Collections.unmodifiableList(new ArrayList<>(proxyRules));
        this.bypassRules = Collections.unmodifiableList(new ArrayList<>(bypassRules));
    }

    /**
     * Here rules come back as plain strings; the real class returns ProxyRule objects, each with a
     * URL and a scheme filter.
     */
    public List<String> getProxyRules() {
        return proxyRules;
    }

    public List<String> getBypassRules() {
        return bypassRules;
    }

    public static final class Builder {
        private final List<String> proxyRules = new ArrayList<>();
        private final List<String> bypassRules = new ArrayList<>();

        public Builder addProxyRule(String proxyUrl) {
            proxyRules.add(proxyUrl);
            return this;
        }

        public Builder addBypassRule(String bypassRule) {
            bypassRules.add(bypassRule);
            return this;
        }

        public ProxyConfig build() {
            return new ProxyConfig(proxyRules, bypassRules);
        }
    }
}
