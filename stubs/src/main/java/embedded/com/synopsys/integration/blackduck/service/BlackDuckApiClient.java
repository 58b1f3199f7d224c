// Stand-in for the client SDK's API client: executes requests and parses single-object responses.
package embedded.com.synopsys.integration.blackduck.service;

import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckResponse;
import embedded.com.synopsys.integration.blackduck.http.client.BlackDuckHttpClient;
import embedded.com.synopsys.integration.blackduck.http.transform.BlackDuckJsonTransformer;
import embedded.com.synopsys.integration.blackduck.service.request.BlackDuckRequest;
import embedded.com.synopsys.integration.blackduck.service.request.BlackDuckSingleRequest;
import embedded.com.synopsys.integration.exception.IntegrationException;
import embedded.com.synopsys.integration.rest.response.Response;

import java.io.IOException;

public class BlackDuckApiClient {
    private final BlackDuckHttpClient httpClient;
    private final BlackDuckJsonTransformer transformer;

    public BlackDuckApiClient(BlackDuckHttpClient httpClient, BlackDuckJsonTransformer transformer) {
        this.httpClient = httpClient;
        this.transformer = transformer;
    }

    public Response execute(BlackDuckRequest request) throws IntegrationException {
        return httpClient.execute(request);
    }

    // Error statuses throw; otherwise the body is parsed into the request's response class.
    public <T extends BlackDuckResponse> T getResponse(BlackDuckSingleRequest<T> request) throws IntegrationException {
        try (Response response = execute(request)) {
            response.throwExceptionForError();
            return transformer.getResponse(response, request.getResponseClass());
        } catch (IOException e) {
            throw new IntegrationException("Could not close the response: " + e.getMessage(), e);
        }
    }
}
