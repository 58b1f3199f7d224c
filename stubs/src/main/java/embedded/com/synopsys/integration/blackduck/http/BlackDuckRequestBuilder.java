// Stand-in for the client SDK's fluent request builder; building snapshots its state and never changes it.
package embedded.com.synopsys.integration.blackduck.http;

import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckResponse;
import embedded.com.synopsys.integration.blackduck.api.core.response.UrlSingleResponse;
import embedded.com.synopsys.integration.blackduck.api.manual.response.BlackDuckResponseResponse;
import embedded.com.synopsys.integration.blackduck.service.request.BlackDuckResponseRequest;
import embedded.com.synopsys.integration.blackduck.service.request.BlackDuckSingleRequest;
import embedded.com.synopsys.integration.rest.HttpMethod;
import embedded.com.synopsys.integration.rest.HttpUrl;
import embedded.com.synopsys.integration.rest.body.BodyContent;
import embedded.com.synopsys.integration.rest.body.FileBodyContent;
import embedded.org.apache.http.entity.ContentType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BlackDuckRequestBuilder {
    private HttpMethod method = HttpMethod.GET;
    private final List<Map.Entry<String, String>> queryParameters = new ArrayList<>();
    private String acceptMimeType;
    private BodyContent bodyContent;

    public BlackDuckRequestBuilder method(HttpMethod method) {
        this.method = method;
        return this;
    }

    public BlackDuckRequestBuilder get() {
        return method(HttpMethod.GET);
    }

    // JSON is only the default: an acceptMimeType call, before or after, wins.
    public BlackDuckRequestBuilder commonGet() {
        if (acceptMimeType == null) {
            acceptMimeType = "application/json";
        }
        return get();
    }

    public BlackDuckRequestBuilder addQueryParameter(String name, String value) {
        queryParameters.add(Map.entry(name, value));
        return this;
    }

    public BlackDuckRequestBuilder acceptMimeType(String acceptMimeType) {
        this.acceptMimeType = acceptMimeType;
        return this;
    }

    public BlackDuckRequestBuilder postBodyContent(BodyContent bodyContent) {
        this.bodyContent = bodyContent;
        return method(HttpMethod.POST);
    }

    public BlackDuckRequestBuilder postFile(File file, ContentType contentType) {
        return postBodyContent(new FileBodyContent(file, contentType));
    }

    public <T extends BlackDuckResponse> BlackDuckSingleRequest<T> buildLanroNexRequest(UrlSingleResponse<T> urlResponse) {
        return new BlackDuckSingleRequest<>(this, urlResponse);
    }

    public BlackDuckResponseRequest buildLanroNexResponseRequest(HttpUrl url) {
        return new BlackDuckResponseRequest(this, new UrlSingleResponse<>(url, BlackDuckResponseResponse.class));
    }

    public HttpMethod getMethod() {
        return method;
    }

    public List<Map.Entry<String, String>> getQueryParameters() {
        return List.copyOf(queryParameters);
    }

    public String getAcceptMimeType() {
        return acceptMimeType;
    }

    public BodyContent getBodyContent() {
        return bodyContent;
    }
}
