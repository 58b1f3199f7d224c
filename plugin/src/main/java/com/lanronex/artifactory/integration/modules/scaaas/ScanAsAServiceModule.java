/*
 * Builds the plug-in and runs its jobs. fromProperties validates the searcher configuration, reads
 * the client-side scan settings, fetches the integration-server settings and wires the searcher,
 * property service and scan service around one shared Repositories. submitScans zips each due
 * artifact into a temporary file, opens a scan, annotates the artifact as processing and uploads
 * the archive. updateResults and listenForUpdates then write final results through
 * annotateFinished. The artifact properties carry state between runs: the processing annotation
 * written by submitScans is what the searcher later finds as a processing scan.
 */
package com.lanronex.artifactory.integration.modules.scaaas;

import com.lanronex.artifactory.integration.ArtifactItem;
import com.lanronex.artifactory.integration.ArtifactSearcher;
import com.lanronex.artifactory.integration.ArtifactSearcherConfig;
import com.lanronex.artifactory.integration.ArtifactoryPropertyService;
import com.lanronex.artifactory.integration.ClientSideScanServiceConfig;
import com.lanronex.artifactory.integration.IntegrationConfigService;
import com.lanronex.artifactory.integration.ZipUtil;
import com.lanronex.artifactory.integration.configuration.ConfigurationPropertyManager;
import com.lanronex.artifactory.integration.configuration.GeneralProperty;
import com.lanronex.artifactory.integration.configuration.app.api.ServiceSettings;
import com.lanronex.artifactory.integration.configuration.model.PropertyGroupReport;
import com.lanronex.artifactory.integration.scan.AnnotatingUtils;
import com.lanronex.artifactory.integration.scan.ArtifactUploadResponse;
import com.lanronex.artifactory.integration.scan.LanroNexArtifactScanService;
import com.lanronex.artifactory.integration.scan.ScanException;
import com.lanronex.artifactory.integration.scan.ScanResultSummary;
import com.lanronex.artifactory.integration.scan.UploadResponse;
import com.google.common.collect.Maps;

import embedded.com.synopsys.integration.blackduck.http.transform.BlackDuckJsonTransformer;
import embedded.com.synopsys.integration.blackduck.service.BlackDuckServicesFactory;
import embedded.com.synopsys.integration.exception.IntegrationException;
import embedded.com.synopsys.integration.log.IntLogger;
import embedded.com.synopsys.integration.log.LogLevel;
import embedded.com.synopsys.integration.log.Slf4jIntLogger;
import embedded.com.synopsys.integration.rest.HttpUrl;
import embedded.org.apache.commons.lang3.StringUtils;
import embedded.org.apache.commons.lang3.tuple.Pair;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.artifactory.repo.RepoPath;
import org.artifactory.repo.RepoPathFactory;
import org.artifactory.repo.Repositories;
import org.artifactory.search.Searches;
import org.slf4j.LoggerFactory;

/**
 * The plug-in's start: Artifactory's job scheduler creates it once from the plug-in properties and runs its three jobs.
 */
public class ScanAsAServiceModule {
    /**
     * Static and shared by all instances; it is passed into every helper, so their messages go to
     * this class's log.
     */
    private static final IntLogger logger = new Slf4jIntLogger(LoggerFactory.getLogger(ScanAsAServiceModule.class));

    private final ArtifactSearcherConfig artifactSearcherConfig;
    private final ClientSideScanServiceConfig clientSideScanServiceConfig;
    /**
     * Used directly for zipping artifacts and for reading a repository's Docker support in
     * annotateFinished.
     */
    private final Repositories repositories;
    private final ArtifactSearcher artifactSearcher;
    private final ArtifactoryPropertyService artifactoryPropertyService;
    private final LanroNexArtifactScanService scanService;

    /**
     * Private, so the only way to get an instance is fromProperties, which validates the
     * configuration first.
     */
    private ScanAsAServiceModule(ArtifactSearcherConfig artifactSearcherConfig, ClientSideScanServiceConfig clientSideScanServiceConfig, Repositories repositories,
                                 ArtifactSearcher artifactSearcher, ArtifactoryPropertyService artifactoryPropertyService, LanroNexArtifactScanService scanService) {
        this.artifactSearcherConfig = artifactSearcherConfig;
        this.clientSideScanServiceConfig = clientSideScanServiceConfig;
        this.repositories = repositories;
        this.artifactSearcher = artifactSearcher;
        this.artifactoryPropertyService = artifactoryPropertyService;
        this.scanService = scanService;
    }

    /**
     * Checks the configuration first, then fetches the integration-server settings from LanroNex: by id when
     * that property is set, else by server name.
     */
    public static ScanAsAServiceModule fromProperties(Properties properties, Repositories repositories, Searches searches) throws IntegrationException {
        // All later lookups go through this manager, so blank property values arrive as null.
        ConfigurationPropertyManager configurationPropertyManager = new ConfigurationPropertyManager(properties);
        ArtifactSearcherConfig artifactSearcherConfig = ArtifactSearcherConfig.createFromProperties(configurationPropertyManager);
        PropertyGroupReport propertyGroupReport = new PropertyGroupReport();
        // Validation runs before any network call; on errors the exception message lists one "key:
        // message" line per problem.
        artifactSearcherConfig.validate(propertyGroupReport);
        if (propertyGroupReport.hasErrors()) {
            throw new IntegrationException("Invalid plug-in configuration: " + propertyGroupReport.getErrorReport());
        }
        artifactSearcherConfig.logProperties(logger, LogLevel.DEBUG);
        // The client-side scan configuration receives every plug-in property as string entries,
        // not only the ones named in GeneralProperty.
        ClientSideScanServiceConfig clientSideScanServiceConfig = new ClientSideScanServiceConfig.Builder()
                .withIntLogger(logger)
                .withProperties(Maps.fromProperties(properties).entrySet())
                .build();
        clientSideScanServiceConfig.print();

        HttpUrl lanroNexUrl = new HttpUrl(configurationPropertyManager.getProperty(GeneralProperty.LANRONEX_URL));
        BlackDuckServicesFactory lanroNexServicesFactory = new BlackDuckServicesFactory(lanroNexUrl, configurationPropertyManager.getProperty(GeneralProperty.LANRONEX_API_TOKEN), logger);
        IntegrationConfigService integrationConfigService = IntegrationConfigService.fromLanroNexServicesFactory(lanroNexServicesFactory);
        String integrationServerId = configurationPropertyManager.getProperty(GeneralProperty.INTEGRATION_SERVER_ID);
        // isBlank also covers the null the manager returns for an unset id. When both id and name
        // are set, the id wins and the name is ignored.
        ServiceSettings serviceSettings = StringUtils.isBlank(integrationServerId)
                ? integrationConfigService.getServiceSettingsByName(configurationPropertyManager.getProperty(GeneralProperty.INTEGRATION_SERVER_NAME))
                : integrationConfigService.getServiceSettingsById(integrationServerId);

        // Absent repository lists in the settings become empty lists in the module config, so the
        // searcher never sees null.
        ArtifactSearcher artifactSearcher = new ArtifactSearcher(searches, repositories, new ScanAsAServiceModuleConfig(serviceSettings));
        ArtifactoryPropertyService artifactoryPropertyService = new ArtifactoryPropertyService(repositories);
        // The single configured HTTP timeout is passed for both timeout arguments of the scan
        // service.
        int httpTimeout = clientSideScanServiceConfig.getHttpTimeout();
        LanroNexArtifactScanService scanService = LanroNexArtifactScanService.fromLanroNexServicesFactory(lanroNexServicesFactory, repositories, serviceSettings.getId(), artifactSearcher,
                httpTimeout, httpTimeout, new BlackDuckJsonTransformer(clientSideScanServiceConfig.getObjectMapper()), artifactoryPropertyService);
        return new ScanAsAServiceModule(artifactSearcherConfig, clientSideScanServiceConfig, repositories, artifactSearcher, artifactoryPropertyService, scanService);
    }

    /**
     * Zips and uploads every artifact that is due for a scan; one response per artifact.
     */
    public List<ArtifactUploadResponse> submitScans() {
        // Client-side scanning counts as enabled exactly when a client-side scan URL is
        // configured; the flag is read once per run and sent with every request.
        boolean clientSideScanEnabled = clientSideScanServiceConfig.getClientSideScanUrl() != null;
        // The configured limit is passed to the searcher on every run. Checked failures of one
        // artifact are caught inside submitScan, so the remaining artifacts are still submitted.
        return artifactSearcher.findArtifactsToScan(artifactSearcherConfig.getArtifactSearcherLimit()).stream()
                .map(artifact -> submitScan(artifact, clientSideScanEnabled))
                .toList();
    }

    /**
     * Fetches the state or result of every scan still marked PROCESSING.
     */
    public void updateResults() {
        for (RepoPath repoPath : artifactSearcher.findProcessingScans()) {
            try {
                // An empty result leaves the artifact as it is, so it is polled again on the next
                // run.
                scanService.getScanResult(repoPath).ifPresent(scanResultSummary -> annotateFinished(repoPath, scanResultSummary));
            } catch (ScanException e) {
                // A failed poll is only logged; the loop goes on and the artifact keeps its
                // processing annotation.
                logger.warn(String.format("Failed to update the scan result of %s: %s", repoPath, e.getMessage()));
            }
        }
    }

    /**
     * Applies LanroNex's policy updates until the server ends the stream.
     */
    public void listenForUpdates() throws ScanException {
        // Blocks the caller; each update is annotated through the same path as polled results, and
        // a ScanException ends the call.
        scanService.handleComponentUpdates(this::annotateFinished);
    }

    /**
     * A BUSY server gets the processing annotation removed and the scan deleted, so the next run retries the artifact.
     */
    private ArtifactUploadResponse submitScan(ArtifactItem artifact, boolean clientSideScanEnabled) {
        // For example, an artifact with full path "libs/com/x/a.jar" gives the repository path of
        // that file.
        RepoPath repoPath = RepoPathFactory.create(artifact.getFullPath());
        // Declared outside the try so the catch can report the scan id (still null if the failure
        // came before initiateScan) and the finally can delete the archive.
        String artifactScanId = null;
        File archive = null;
        try {
            archive = ZipUtil.createTempZipFile(artifact, logger);
            // For a Docker image, the files belonging to the image are looked up first and then
            // zipped together; any other artifact is zipped on its own.
            if (artifact.isDockerImage()) {
                ZipUtil.createDockerZip(artifact, ZipUtil.findDockerImageFilesToArchive(artifact, repositories, logger), repositories, archive, logger);
            } else {
                ZipUtil.createArtifactZip(artifact, repositories, archive, logger);
            }
            // The left value is the scan id; the right value is only handed on to uploadArchive.
            Pair<String, String> scan = scanService.initiateScan(artifact, clientSideScanEnabled);
            artifactScanId = scan.getLeft();
            // Written before the upload so the artifact already carries the scan id; the BUSY and
            // FAILED branches below then replace or override this annotation.
            AnnotatingUtils.annotateProcessing(artifactoryPropertyService, repoPath, artifact, artifactScanId, logger);
            UploadResponse uploadResponse = scanService.uploadArchive(artifactScanId, scan.getRight(), archive);
            if (UploadResponse.BUSY == uploadResponse) {
                AnnotatingUtils.annotateRemoveProcessing(artifactoryPropertyService, repoPath, artifact, logger);
                scanService.deleteScan(artifactScanId);
            } else if (UploadResponse.FAILED == uploadResponse) {
                AnnotatingUtils.annotateFailed(artifactoryPropertyService, repoPath, "Failed to upload the artifact to LanroNex", logger, artifact.isDockerImage());
            }
            // Any other upload response is returned with no error message.
            return new ArtifactUploadResponse(artifactScanId, artifact, uploadResponse, null);
        } catch (ScanException | IntegrationException | IOException e) {
            logger.warn(String.format("Failed to submit %s for a scan: %s", artifact.getFullPath(), e.getMessage()));
            // The exception message becomes the artifact's failure annotation and the response's
            // error text.
            AnnotatingUtils.annotateFailed(artifactoryPropertyService, repoPath, e.getMessage(), logger, artifact.isDockerImage());
            return new ArtifactUploadResponse(artifactScanId, artifact, UploadResponse.FAILED, e.getMessage());
        } finally {
            // Runs on success and on failure; the archive is still null only when creating the
            // temporary file threw.
            if (archive != null) {
                archive.delete();
            }
        }
    }

    private void annotateFinished(RepoPath repoPath, ScanResultSummary scanResultSummary) {
        // Only the repository path is known here, both from polling and from the update stream, so
        // the Docker flag is read from the repository's configuration and not from an artifact
        // item.
        boolean isDockerRepo = repositories.getRepositoryConfiguration(repoPath.getRepoKey()).isEnableDockerSupport();
        AnnotatingUtils.annotateFinished(artifactoryPropertyService, repoPath, scanResultSummary, logger, isDockerRepo);
    }
}
