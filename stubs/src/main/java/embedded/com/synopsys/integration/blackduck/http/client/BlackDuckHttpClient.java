// Stand-in for the client SDK's HTTP client: sends requests with java.net.http and a bearer token.
package embedded.com.synopsys.integration.blackduck.http.client;

import embedded.com.synopsys.integration.blackduck.service.request.BlackDuckRequest;
import embedded.com.synopsys.integration.exception.IntegrationException;
import embedded.com.synopsys.integration.log.IntLogger;
import embedded.com.synopsys.integration.rest.HttpUrl;
import embedded.com.synopsys.integration.rest.body.BodyContent;
import embedded.com.synopsys.integration.rest.response.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public class BlackDuckHttpClient {
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(30)).build();
    private final String apiToken;
    private final IntLogger logger;

    // Requests carry absolute URLs, so baseUrl is not needed here.
    public BlackDuckHttpClient(HttpUrl baseUrl, String apiToken, IntLogger logger) {
        this.apiToken = apiToken;
        this.logger = logger;
    }

    // Returns the response whatever its status; the body is streamed, not buffered.
    public Response execute(BlackDuckRequest request) throws IntegrationException {
        StringBuilder uri = new StringBuilder(request.getUrl().toString());
        char separator = uri.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, String> parameter : request.getQueryParameters()) {
            uri.append(separator).append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(uri.toString())).header("Authorization", "Bearer " + apiToken);
        if (request.getAcceptMimeType() != null) {
            builder.header("Accept", request.getAcceptMimeType());
        }
        BodyContent body = request.getBodyContent();
        if (body != null) {
            builder.header("Content-Type", body.getContentType().toString());
        }
        builder.method(request.getMethod().name(), body == null ? HttpRequest.BodyPublishers.noBody() : body.createBodyPublisher());
        logger.debug(request.getMethod() + " " + uri);
        try {
            return new Response(client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream()));
        } catch (IOException e) {
            throw new IntegrationException(request.getMethod() + " " + uri + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IntegrationException(request.getMethod() + " " + uri + " was interrupted", e);
        }
    }

    public void throwExceptionForError(Response response) throws IntegrationException {
        response.throwExceptionForError();
    }
}
