// Stand-in for the client SDK's file request body.
package embedded.com.synopsys.integration.rest.body;

import embedded.com.synopsys.integration.exception.IntegrationException;
import embedded.org.apache.http.entity.ContentType;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.http.HttpRequest;

public class FileBodyContent implements BodyContent {
    private final File file;
    private final ContentType contentType;

    public FileBodyContent(File file, ContentType contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public HttpRequest.BodyPublisher createBodyPublisher() throws IntegrationException {
        try {
            return HttpRequest.BodyPublishers.ofFile(file.toPath());
        } catch (FileNotFoundException e) {
            throw new IntegrationException("Cannot read file " + file, e);
        }
    }
}
