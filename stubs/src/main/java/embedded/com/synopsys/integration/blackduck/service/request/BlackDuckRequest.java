// Stand-in for the client SDK's request model: an immutable snapshot of a request builder's state.
package embedded.com.synopsys.integration.blackduck.service.request;

import embedded.com.synopsys.integration.blackduck.http.BlackDuckRequestBuilder;
import embedded.com.synopsys.integration.rest.HttpMethod;
import embedded.com.synopsys.integration.rest.HttpUrl;
import embedded.com.synopsys.integration.rest.body.BodyContent;

import java.util.List;
import java.util.Map;

public abstract class BlackDuckRequest {
    private final HttpMethod method;
    private final HttpUrl url;
    private final List<Map.Entry<String, String>> queryParameters;
    private final String acceptMimeType;
    private final BodyContent bodyContent;

    // Copies the builder's state; later builder changes do not reach this request.
    protected BlackDuckRequest(BlackDuckRequestBuilder builder, HttpUrl url) {
        this.method = builder.getMethod();
        this.url = url;
        this.queryParameters = List.copyOf(builder.getQueryParameters());
        this.acceptMimeType = builder.getAcceptMimeType();
        this.bodyContent = builder.getBodyContent();
    }

    public HttpMethod getMethod() {
        return method;
    }

    public HttpUrl getUrl() {
        return url;
    }

    // Name/value pairs in insertion order; a name may repeat.
    public List<Map.Entry<String, String>> getQueryParameters() {
        return queryParameters;
    }

    public String getAcceptMimeType() {
        return acceptMimeType;
    }

    public BodyContent getBodyContent() {
        return bodyContent;
    }
}
