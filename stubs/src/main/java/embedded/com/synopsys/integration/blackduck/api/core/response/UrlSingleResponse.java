// Stand-in for the client SDK's UrlSingleResponse: an absolute URL with its response type.
package embedded.com.synopsys.integration.blackduck.api.core.response;

import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckResponse;
import embedded.com.synopsys.integration.rest.HttpUrl;

public class UrlSingleResponse<T extends BlackDuckResponse> {
    private final HttpUrl url;
    private final Class<T> responseClass;

    public UrlSingleResponse(HttpUrl url, Class<T> responseClass) {
        this.url = url;
        this.responseClass = responseClass;
    }

    public HttpUrl getUrl() {
        return url;
    }

    public Class<T> getResponseClass() {
        return responseClass;
    }
}
