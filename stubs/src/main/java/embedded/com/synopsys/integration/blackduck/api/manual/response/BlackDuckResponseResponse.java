// Stand-in for the client SDK's generic response model (used when the body is not parsed).
package embedded.com.synopsys.integration.blackduck.api.manual.response;

import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckResponse;

public class BlackDuckResponseResponse extends BlackDuckResponse {
}
