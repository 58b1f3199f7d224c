// Stand-in for the client SDK's request whose raw Response is handed to the caller.
package embedded.com.synopsys.integration.blackduck.service.request;

import embedded.com.synopsys.integration.blackduck.api.core.response.UrlSingleResponse;
import embedded.com.synopsys.integration.blackduck.http.BlackDuckRequestBuilder;

public class BlackDuckResponseRequest extends BlackDuckRequest {
    public BlackDuckResponseRequest(BlackDuckRequestBuilder builder, UrlSingleResponse<?> urlResponse) {
        super(builder, urlResponse.getUrl());
    }
}
