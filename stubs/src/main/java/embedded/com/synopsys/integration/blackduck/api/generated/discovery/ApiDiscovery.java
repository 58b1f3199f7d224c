// Stand-in for the client SDK's ApiDiscovery: resolves API paths against the server base URL.
package embedded.com.synopsys.integration.blackduck.api.generated.discovery;

import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckPath;
import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckResponse;
import embedded.com.synopsys.integration.blackduck.api.core.response.UrlSingleResponse;
import embedded.com.synopsys.integration.exception.IntegrationException;
import embedded.com.synopsys.integration.rest.HttpUrl;

public class ApiDiscovery {
    private final HttpUrl baseUrl;

    public ApiDiscovery(HttpUrl baseUrl) {
        this.baseUrl = baseUrl;
    }

    // Unchecked: the callers do not declare IntegrationException.
    public HttpUrl getUrl(BlackDuckPath<?> path) {
        try {
            return baseUrl.appendRelativeUrl(path.getPath());
        } catch (IntegrationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public <T extends BlackDuckResponse> UrlSingleResponse<T> metaSingleResponse(BlackDuckPath<T> path) {
        return new UrlSingleResponse<>(getUrl(path), path.getResponseClass());
    }
}
