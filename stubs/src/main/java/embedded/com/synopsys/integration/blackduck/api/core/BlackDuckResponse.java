// Stand-in for the client SDK's base class of all API response models.
package embedded.com.synopsys.integration.blackduck.api.core;

public class BlackDuckResponse {
}
