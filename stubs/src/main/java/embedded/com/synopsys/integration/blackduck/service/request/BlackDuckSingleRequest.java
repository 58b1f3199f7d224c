// Stand-in for the client SDK's request whose response body is parsed into one model object.
package embedded.com.synopsys.integration.blackduck.service.request;

import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckResponse;
import embedded.com.synopsys.integration.blackduck.api.core.response.UrlSingleResponse;
import embedded.com.synopsys.integration.blackduck.http.BlackDuckRequestBuilder;

public class BlackDuckSingleRequest<T extends BlackDuckResponse> extends BlackDuckRequest {
    private final Class<T> responseClass;

    public BlackDuckSingleRequest(BlackDuckRequestBuilder builder, UrlSingleResponse<T> urlResponse) {
        super(builder, urlResponse.getUrl());
        this.responseClass = urlResponse.getResponseClass();
    }

    public Class<T> getResponseClass() {
        return responseClass;
    }
}
