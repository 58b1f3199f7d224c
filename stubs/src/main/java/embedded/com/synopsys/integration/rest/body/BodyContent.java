// Stand-in for the client SDK's request body abstraction, publishing to java.net.http.
package embedded.com.synopsys.integration.rest.body;

import embedded.com.synopsys.integration.exception.IntegrationException;
import embedded.org.apache.http.entity.ContentType;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

public interface BodyContent {
    ContentType JSON_UTF_8 = ContentType.create("application/json", StandardCharsets.UTF_8);

    ContentType getContentType();

    HttpRequest.BodyPublisher createBodyPublisher() throws IntegrationException;
}
