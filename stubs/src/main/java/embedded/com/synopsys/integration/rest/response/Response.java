// Stand-in for the client SDK's Response, wrapping a streamed java.net.http response.
package embedded.com.synopsys.integration.rest.response;

import embedded.com.synopsys.integration.exception.IntegrationException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

public class Response implements Closeable {
    private final HttpResponse<InputStream> response;

    public Response(HttpResponse<InputStream> response) {
        this.response = response;
    }

    public int getStatusCode() {
        return response.statusCode();
    }

    public boolean isStatusCodeSuccess() {
        return getStatusCode() >= 200 && getStatusCode() < 300;
    }

    public boolean isStatusCodeError() {
        return getStatusCode() >= 400;
    }

    // HttpHeaders lookups are case-insensitive.
    public String getHeaderValue(String name) {
        return response.headers().firstValue(name).orElse(null);
    }

    public InputStream getContent() {
        return response.body();
    }

    public String getContentString() throws IntegrationException {
        try {
            return new String(response.body().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IntegrationException("Could not read the response body: " + e.getMessage(), e);
        }
    }

    public void throwExceptionForError() throws IntegrationException {
        if (isStatusCodeError()) {
            throw new IntegrationException(String.format("Status code %d for %s %s: %s",
                getStatusCode(), response.request().method(), response.request().uri(), getContentString()));
        }
    }

    @Override
    public void close() throws IOException {
        response.body().close();
    }
}
