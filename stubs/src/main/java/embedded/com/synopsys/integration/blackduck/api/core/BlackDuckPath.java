// Stand-in for the client SDK's BlackDuckPath: an API path relative to the server, with its response type.
package embedded.com.synopsys.integration.blackduck.api.core;

public class BlackDuckPath<T extends BlackDuckResponse> {
    private final String path;
    private final Class<T> responseClass;

    // isMultipleResponse is accepted for the callers' sake; nothing here reads it.
    public BlackDuckPath(String path, Class<T> responseClass, boolean isMultipleResponse) {
        this.path = path;
        this.responseClass = responseClass;
    }

    public String getPath() {
        return path;
    }

    public Class<T> getResponseClass() {
        return responseClass;
    }
}
