// Stand-in for the client SDK's JSON transformer: parses a response body into a model with Jackson.
package embedded.com.synopsys.integration.blackduck.http.transform;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import embedded.com.synopsys.integration.exception.IntegrationException;
import embedded.com.synopsys.integration.rest.response.Response;

import java.io.IOException;

public class BlackDuckJsonTransformer {
    private final ObjectMapper objectMapper;

    public BlackDuckJsonTransformer(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    // Unknown fields are ignored through a reader, leaving the shared mapper untouched.
    public <T> T getResponse(Response response, Class<T> responseClass) throws IntegrationException {
        try {
            return objectMapper.readerFor(responseClass).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(response.getContent());
        } catch (IOException e) {
            throw new IntegrationException("Could not parse the response as " + responseClass.getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}
