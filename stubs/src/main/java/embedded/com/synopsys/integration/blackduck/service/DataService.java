// Stand-in for the client SDK's DataService: base of services that call the API.
package embedded.com.synopsys.integration.blackduck.service;

import embedded.com.synopsys.integration.blackduck.api.generated.discovery.ApiDiscovery;
import embedded.com.synopsys.integration.log.IntLogger;

public class DataService {
    protected final BlackDuckApiClient lanroNexApiClient;
    protected final ApiDiscovery apiDiscovery;
    protected final IntLogger logger;

    public DataService(BlackDuckApiClient lanroNexApiClient, ApiDiscovery apiDiscovery, IntLogger logger) {
        this.lanroNexApiClient = lanroNexApiClient;
        this.apiDiscovery = apiDiscovery;
        this.logger = logger;
    }
}
