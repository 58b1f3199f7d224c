// Stand-in for the client SDK's string request body.
package embedded.com.synopsys.integration.rest.body;

import embedded.org.apache.http.entity.ContentType;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class StringBodyContent implements BodyContent {
    private final String content;
    private final ContentType contentType;

    public StringBodyContent(String content, ContentType contentType) {
        this.content = content;
        this.contentType = contentType;
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    // Encoded with the content type's charset, UTF-8 when it names none.
    @Override
    public HttpRequest.BodyPublisher createBodyPublisher() {
        return HttpRequest.BodyPublishers.ofString(content, Objects.requireNonNullElse(contentType.getCharset(), StandardCharsets.UTF_8));
    }
}
