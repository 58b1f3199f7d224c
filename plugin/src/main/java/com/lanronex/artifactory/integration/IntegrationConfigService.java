/*
 * Fetches server configuration records (ServiceSettings) from the integration server configuration
 * endpoint, either by server name through a query parameter or by an id appended to the path. Both
 * lookups send a GET that accepts the same vendor JSON media type. Each returns the single
 * response parsed by the API client inherited from DataService. The name lookup reuses a response
 * link resolved once in the constructor, while the id lookup resolves a new one on each call.
 */
package com.lanronex.artifactory.integration;

import com.lanronex.artifactory.integration.configuration.app.api.ServiceSettings;

import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckPath;
import embedded.com.synopsys.integration.blackduck.api.core.response.UrlSingleResponse;
import embedded.com.synopsys.integration.blackduck.api.generated.discovery.ApiDiscovery;
import embedded.com.synopsys.integration.blackduck.http.BlackDuckRequestBuilder;
import embedded.com.synopsys.integration.blackduck.service.BlackDuckApiClient;
import embedded.com.synopsys.integration.blackduck.service.BlackDuckServicesFactory;
import embedded.com.synopsys.integration.blackduck.service.DataService;
import embedded.com.synopsys.integration.blackduck.service.request.BlackDuckSingleRequest;
import embedded.com.synopsys.integration.exception.IntegrationException;
import embedded.com.synopsys.integration.log.IntLogger;
import embedded.org.apache.commons.lang3.StringUtils;

public class IntegrationConfigService extends DataService {
    /**
     * Relative endpoint path shared by both lookups; the id lookup builds its own path on top of
     * this one's getPath() value.
     */
    private static final BlackDuckPath<ServiceSettings> INTEGRATION_LINK = new BlackDuckPath<>("api/integration/server/configuration", ServiceSettings.class, false);
    private static final String SERVER_NAME_QUERY = "serverName";
    private static final String CONTENT_TYPE = "application/vnd.blackducksoftware.integration-server-configuration-1+json";

    private final UrlSingleResponse<ServiceSettings> serviceSettingResponse;

    /**
     * Pulls the API client, discovery and logger from the given services factory; this is the only
     * way to create an instance, since the constructor is private.
     */
    public static IntegrationConfigService fromLanroNexServicesFactory(final BlackDuckServicesFactory lanroNexServicesFactory) {
        return new IntegrationConfigService(lanroNexServicesFactory.getLanroNexApiClient(), lanroNexServicesFactory.getApiDiscovery(), lanroNexServicesFactory.getLogger());
    }

    private IntegrationConfigService(final BlackDuckApiClient lanroNexApiClient, final ApiDiscovery apiDiscovery, final IntLogger logger) {
        super(lanroNexApiClient, apiDiscovery, logger);
        // Resolved once here and reused by every name lookup, so the base link is not rebuilt per
        // request.
        this.serviceSettingResponse = this.apiDiscovery.metaSingleResponse(INTEGRATION_LINK);
    }

    /**
     * A null, empty or whitespace-only name is rejected before any request. Otherwise the name
     * travels in the serverName query parameter, so "scanner-1" is sent as serverName=scanner-1
     * against the base path.
     */
    public ServiceSettings getServiceSettingsByName(String configName) throws IntegrationException {
        if (StringUtils.isBlank(configName)) {
            throw new IntegrationException("Must provide a configuration name");
        }
        final BlackDuckRequestBuilder requestBuilder = new BlackDuckRequestBuilder()
                                                           .commonGet()
                                                           .addQueryParameter(SERVER_NAME_QUERY, configName)
                                                           .acceptMimeType(CONTENT_TYPE);

        final BlackDuckSingleRequest<ServiceSettings> singleRequest = requestBuilder.buildLanroNexRequest(serviceSettingResponse);
        return lanroNexApiClient.getResponse(singleRequest);
    }

    public ServiceSettings getServiceSettingsById(String serverId) throws IntegrationException {
        if (StringUtils.isBlank(serverId)) {
            throw new IntegrationException("Must provide a server id");
        }

        // Joins with a slash, so id "42" yields api/integration/server/configuration/42; this
        // lookup adds no query parameter.
        BlackDuckPath<ServiceSettings> pathWithId = new BlackDuckPath<>(String.join("/", INTEGRATION_LINK.getPath(), serverId), ServiceSettings.class, false);
        UrlSingleResponse<ServiceSettings> settingsResponse = apiDiscovery.metaSingleResponse(pathWithId);

        final BlackDuckRequestBuilder requestBuilder = new BlackDuckRequestBuilder()
                                                           .commonGet()
                                                           .acceptMimeType(CONTENT_TYPE);

        final BlackDuckSingleRequest<ServiceSettings> singleRequest = requestBuilder.buildLanroNexRequest(settingsResponse);
        return lanroNexApiClient.getResponse(singleRequest);
    }

}
