// Stand-in for the client SDK's base class of API view models.
package embedded.com.synopsys.integration.blackduck.api.core;

public class BlackDuckView extends BlackDuckResponse {
}
