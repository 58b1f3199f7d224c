// Stand-in for the client SDK's HttpUrl: a validated absolute http(s) URL.
package embedded.com.synopsys.integration.rest;

import embedded.com.synopsys.integration.exception.IntegrationException;

import java.net.URI;
import java.net.URL;
import java.util.Optional;

public class HttpUrl {
    private final URL url;
    private final String text;

    public HttpUrl(String text) throws IntegrationException {
        if (text == null || text.isBlank()) {
            throw new IntegrationException("Invalid URL: '" + text + "' is blank");
        }
        try {
            url = new URI(text).toURL();
        } catch (Exception e) {
            throw new IntegrationException("Invalid URL: '" + text + "': " + e.getMessage(), e);
        }
        String scheme = url.getProtocol();
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) || url.getHost().isEmpty()) {
            throw new IntegrationException("Invalid URL: '" + text + "' needs an http or https scheme and a host");
        }
        this.text = url.toString();
    }

    public static Optional<HttpUrl> createSafely(String text) {
        try {
            return Optional.of(new HttpUrl(text));
        } catch (IntegrationException e) {
            return Optional.empty();
        }
    }

    public URL url() {
        return url;
    }

    public HttpUrl appendRelativeUrl(String relative) throws IntegrationException {
        return new HttpUrl(text.replaceAll("/+$", "") + "/" + relative.replaceAll("^/+", ""));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HttpUrl other && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
