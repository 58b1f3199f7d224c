// Stand-in for the client SDK's HTTP method enum.
package embedded.com.synopsys.integration.rest;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
