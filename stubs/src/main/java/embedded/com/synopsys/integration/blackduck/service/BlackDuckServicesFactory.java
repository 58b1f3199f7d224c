// Stand-in for the client SDK's services factory: wires the HTTP client, JSON and discovery for one server.
package embedded.com.synopsys.integration.blackduck.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import embedded.com.google.gson.Gson;
import embedded.com.synopsys.integration.blackduck.api.generated.discovery.ApiDiscovery;
import embedded.com.synopsys.integration.blackduck.http.client.BlackDuckHttpClient;
import embedded.com.synopsys.integration.blackduck.http.transform.BlackDuckJsonTransformer;
import embedded.com.synopsys.integration.log.IntLogger;
import embedded.com.synopsys.integration.rest.HttpUrl;

public class BlackDuckServicesFactory {
    private final Gson gson = new Gson();
    private final BlackDuckHttpClient httpClient;
    private final BlackDuckApiClient apiClient;
    private final ApiDiscovery apiDiscovery;
    private final IntLogger logger;

    public BlackDuckServicesFactory(HttpUrl baseUrl, String apiToken, IntLogger logger) {
        this.logger = logger;
        this.httpClient = new BlackDuckHttpClient(baseUrl, apiToken, logger);
        this.apiClient = new BlackDuckApiClient(httpClient, new BlackDuckJsonTransformer(new ObjectMapper()));
        this.apiDiscovery = new ApiDiscovery(baseUrl);
    }

    public BlackDuckApiClient getLanroNexApiClient() {
        return apiClient;
    }

    public BlackDuckHttpClient getLanroNexHttpClient() {
        return httpClient;
    }

    public ApiDiscovery getApiDiscovery() {
        return apiDiscovery;
    }

    public IntLogger getLogger() {
        return logger;
    }

    public Gson getGson() {
        return gson;
    }
}
