/*
 * Drives artifact scans against a remote scanning server from an Artifactory plugin: starting a
 * scan, uploading the artifact, reading its state and results, streaming component updates and
 * deleting scans. initiateScan returns the scan id and an optional upload URL. uploadArchive sends
 * the file either to that URL or, if it is null, to a storage path built from the integration
 * server id and the scan id. getScanResult reads the scan id from a property on the repository
 * path, fetches the scan state and, only after a successful state, the result page, turning either
 * into a ScanResultSummary. Failed fetches annotate the artifact as failed. Every endpoint path is
 * scoped to the integration server id fixed at construction.
 */
package com.lanronex.artifactory.integration.scan;

import com.lanronex.artifactory.integration.ArtifactItem;
import com.lanronex.artifactory.integration.ArtifactScanRequest;
import com.lanronex.artifactory.integration.ArtifactSearcher;
import com.lanronex.artifactory.integration.ArtifactoryPropertyService;
import com.lanronex.artifactory.integration.LanroNexArtifactoryProperty;
import com.lanronex.artifactory.integration.JsonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;

import embedded.com.google.gson.Gson;
import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckPath;
import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckResponse;
import embedded.com.synopsys.integration.blackduck.api.core.response.UrlSingleResponse;
import embedded.com.synopsys.integration.blackduck.api.generated.discovery.ApiDiscovery;
import embedded.com.synopsys.integration.blackduck.api.manual.response.BlackDuckResponseResponse;
import embedded.com.synopsys.integration.blackduck.http.BlackDuckRequestBuilder;
import embedded.com.synopsys.integration.blackduck.http.client.BlackDuckHttpClient;
import embedded.com.synopsys.integration.blackduck.http.transform.BlackDuckJsonTransformer;
import embedded.com.synopsys.integration.blackduck.service.BlackDuckApiClient;
import embedded.com.synopsys.integration.blackduck.service.BlackDuckServicesFactory;
import embedded.com.synopsys.integration.blackduck.service.DataService;
import embedded.com.synopsys.integration.blackduck.service.request.BlackDuckResponseRequest;
import embedded.com.synopsys.integration.blackduck.service.request.BlackDuckSingleRequest;
import embedded.com.synopsys.integration.exception.IntegrationException;
import embedded.com.synopsys.integration.log.IntLogger;
import embedded.com.synopsys.integration.rest.HttpMethod;
import embedded.com.synopsys.integration.rest.HttpUrl;
import embedded.com.synopsys.integration.rest.body.BodyContent;
import embedded.com.synopsys.integration.rest.response.Response;
import embedded.org.apache.commons.lang3.tuple.Pair;
import embedded.org.apache.http.entity.ContentType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.artifactory.repo.RepoPath;
import org.artifactory.repo.Repositories;

/**
 * Extends DataService, whose constructor receives the API client, discovery and logger; the
 * inherited lanroNexApiClient, apiDiscovery and logger fields are used throughout without being
 * declared here.
 */
public class LanroNexArtifactScanService extends DataService {

    /**
     * Content type of the JSON body posted by initiateScan; the next three are the storage-service
     * upload type, the Accept type for the update stream, and the content type for PUT uploads to
     * a provided URL.
     */
    public final static String INITIATE_SCAN_TYPE = "application/vnd.blackducksoftware.artifact-1+json";
    public final static String UPLOAD_ARTIFACT_TYPE = "application/vnd.blackducksoftware.artifact-scan-data-1+octet-stream";
    public final static String COMPONENT_UPDATE_TYPE = "text/event-stream";
    public final static String UPLOAD_ARTIFACT_CONTENT_TYPE="application/octet-stream";
    /**
     * One static builder preset to GET with a JSON Accept header, shared by every instance and
     * reused for both the scan-state and scan-result requests in getScanResult.
     */
    private final static BlackDuckRequestBuilder REQUEST_BUILDER = new BlackDuckRequestBuilder()
            .get()
            .acceptMimeType(BodyContent.JSON_UTF_8.getMimeType());

    private final BlackDuckPath<BlackDuckResponse> initiateArtifactPath;
    private final BlackDuckPath<BlackDuckResponse> componentUpdatePath;
    /**
     * Per-scan path factories: given a scan id such as 123 they produce
     * server/<id>/artifact/123/scan-state, .../artifact/123/scan-result or .../artifact/123, so
     * one instance serves every scan of its integration server.
     */
    private final Function<String, BlackDuckPath<ScanStateView>> scanStatePath;
    private final Function<String, BlackDuckPath<ScanResultPage>> scanResultsPath;
    private final Function<String, BlackDuckPath<BlackDuckResponseResponse>> deleteArtifactPath;
    private final BlackDuckHttpClient lanroNexHttpClient;
    private final Gson gson;
    private final BlackDuckJsonTransformer lanroNexJsonTransformer;
    private final Repositories repositories;
    private final ArtifactSearcher artifactSearcher;
    private final ScanResultSummaryConverter scanResultSummaryConverter;
    private final String integrationServerId;
    /**
     * Separate OkHttp client used only for PUT uploads to an upload URL returned by the server;
     * every other request goes through the inherited API client or lanroNexHttpClient.
     */
    private final OkHttpClient client;
    private final ArtifactoryPropertyService artifactoryPropertyService;

    public LanroNexArtifactScanService(final BlackDuckApiClient lanroNexApiClient, final ApiDiscovery apiDiscovery, final IntLogger logger,
                                        final BlackDuckHttpClient lanroNexHttpClient, final Gson gson,
                                        final Repositories repositories, final ArtifactSearcher artifactSearcher,
                                        final String integrationServerId, final int httpClientReadTimeout, final int httpClientWriteTimeout,
                                        final BlackDuckJsonTransformer lanroNexJsonTransformer, final ArtifactoryPropertyService artifactoryPropertyService) {
        super(lanroNexApiClient, apiDiscovery, logger);
        // Only the HTTP client, artifact searcher and integration server id are null-checked; the
        // id is checked before the paths that embed it are built.
        this.lanroNexHttpClient = Objects.requireNonNull(lanroNexHttpClient, "Http client must be initialized.");
        this.gson = gson;
        this.repositories = repositories;
        this.artifactSearcher = Objects.requireNonNull(artifactSearcher, "Http client must be initialized.");
        Objects.requireNonNull(integrationServerId, "Integration server ID must be initialized.");
        this.initiateArtifactPath = new BlackDuckPath<>(String.format("api/integration/server/%s/artifact", integrationServerId), BlackDuckResponse.class, false);
        this.componentUpdatePath = new BlackDuckPath<>(String.format("api/integration/server/%s/lw-bom-updates", integrationServerId), BlackDuckResponse.class, false);
        this.scanStatePath = (artifactScanId) -> new BlackDuckPath<>(String.format("api/integration/server/%s/artifact/%s/scan-state", integrationServerId, artifactScanId), ScanStateView.class, false);
        this.scanResultsPath = (artifactScanId) -> new BlackDuckPath<>(String.format("api/integration/server/%s/artifact/%s/scan-result", integrationServerId, artifactScanId), ScanResultPage.class, false);
        this.deleteArtifactPath = (artifactScanId) -> new BlackDuckPath<>(String.format("api/integration/server/%s/artifact/%s", integrationServerId, artifactScanId), BlackDuckResponseResponse.class, false);
        this.scanResultSummaryConverter = new ScanResultSummaryConverter();
        this.integrationServerId = integrationServerId;
        // Connect timeout is fixed at 60 seconds while read and write timeouts come from the
        // caller, also in seconds; they apply only to the OkHttp upload route.
        this.client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(httpClientWriteTimeout, TimeUnit.SECONDS)
                .readTimeout(httpClientReadTimeout, TimeUnit.SECONDS)
                .build();
        this.lanroNexJsonTransformer = lanroNexJsonTransformer;
        this.artifactoryPropertyService = artifactoryPropertyService;
    }

    /**
     * Pulls the API client, discovery, logger, HTTP client and Gson from the services factory and
     * forwards the remaining arguments unchanged to the constructor.
     */
    public static LanroNexArtifactScanService fromLanroNexServicesFactory(final BlackDuckServicesFactory lanroNexServicesFactory, final Repositories repositories, final String integrationServerId, final ArtifactSearcher artifactSearcher, final int httpClientReadTimeout, final int httpClientWriteTimeout, final BlackDuckJsonTransformer lanroNexJsonTransformer, final ArtifactoryPropertyService artifactoryPropertyService) {
        return new LanroNexArtifactScanService(
                lanroNexServicesFactory.getLanroNexApiClient(),
                lanroNexServicesFactory.getApiDiscovery(),
                lanroNexServicesFactory.getLogger(),
                lanroNexServicesFactory.getLanroNexHttpClient(),
                lanroNexServicesFactory.getGson(),
                repositories,
                artifactSearcher,
                integrationServerId,
                httpClientReadTimeout,
                httpClientWriteTimeout,
                lanroNexJsonTransformer,
                artifactoryPropertyService);
    }

    /**
     * Posts an ArtifactScanRequest built from the artifact and returns the pair (scan id, upload
     * URL), either of which may be null. An IOException while reading the response is logged
     * rather than thrown, so the caller must handle a null scan id; if it happens while reading
     * the body, both values stay null.
     */
    public Pair<String,String> initiateScan(final ArtifactItem artifact, final boolean clientSideScanEnabled) throws IntegrationException {
        HttpUrl url = this.apiDiscovery.getUrl(this.initiateArtifactPath);
        String artifactScanId=null;
        String uploadUrl=null;

        // clientSideScanEnabled is carried in the request body, which is sent with the
        // INITIATE_SCAN_TYPE content type in UTF-8.
        BlackDuckResponseRequest postNewScan = new BlackDuckRequestBuilder().postBodyContent(ArtifactScanRequest.fromArtifact(artifact,
                ContentType.create(INITIATE_SCAN_TYPE, StandardCharsets.UTF_8),clientSideScanEnabled)).buildLanroNexResponseRequest(url);

        try(Response response = this.lanroNexApiClient.execute(postNewScan)) {
            HttpUrl href = new HttpUrl(response.getHeaderValue("location"));
            String responseBodyString = response.getContentString();
            uploadUrl = getUploadUrlIfProvided(responseBodyString);
            // The id comes from the Location header, not from the body; parseArtifactScanId
            // decides which path segment is used.
            artifactScanId = parseArtifactScanId(href.toString());
        }catch (IOException e){
            logger.error(String.format("Error while posting artifact scan request: %s",Arrays.toString(e.getStackTrace())));
        }

        return Pair.of(artifactScanId, uploadUrl);
    }

    /**
     * Pass the pair from initiateScan: a null uploadUrl selects the storage-service path, resolved
     * against the discovered base URL, while a non-null one is used as an absolute URL exactly as
     * given.
     */
    public UploadResponse uploadArchive(final String artifactScanId,String uploadUrl, final File archiveFile) throws IOException, IntegrationException {
        HttpUrl url;
        boolean uploadToStorageService = false;
        if (uploadUrl == null) {
            // For example, server id abc and scan id 123 give api/storage/artifacts/abc/123.
            uploadUrl = String.format("api/storage/artifacts/%s/%s", this.integrationServerId, artifactScanId);
            BlackDuckPath<BlackDuckResponse> uploadPath = new BlackDuckPath<>(uploadUrl, BlackDuckResponse.class, false);
            url = this.apiDiscovery.getUrl(uploadPath);
            uploadToStorageService = true;
        }else {
            url = new HttpUrl(uploadUrl);
        }
        return executeUpload(archiveFile, url, uploadToStorageService);
    }


    /**
     * Returns empty when the artifact has no scan id property, the state summary when the scan has
     * not succeeded, and otherwise the summary of the result page. Any failure during either
     * request is logged and rethrown as ScanException.
     */
    public Optional<ScanResultSummary> getScanResult(final RepoPath artifact) throws ScanException {
        ScanResultPage componentResults;
        String artifactScanId = repositories.getProperty(artifact, LanroNexArtifactoryProperty.SCAAAS_SCAN_ID.getPropertyName());

        // A missing property means the id has not been stored on the artifact yet, so this is
        // treated as a timing race and not as an error.
        if (Objects.isNull(artifactScanId)) {
            logger.info("Hit race condition handling scan results for artifact : "+artifact.getRepoKey()+"/"+artifact.getPath());
            return Optional.empty();
        }

        BlackDuckPath<ScanStateView> scanStateViewPath = this.scanStatePath.apply(artifactScanId);
        UrlSingleResponse<ScanStateView> scanStateResponse = this.apiDiscovery.metaSingleResponse(scanStateViewPath);
        BlackDuckSingleRequest<ScanStateView> scanStateRequest = REQUEST_BUILDER.buildLanroNexRequest(scanStateResponse);

        ScanStateView scanStateView;
        try(Response response = this.lanroNexHttpClient.execute(scanStateRequest)) {
            // 404, 422 and 500 annotate the artifact as failed and substitute a FAILURE state. If
            // the throwExceptionForError call after the switch raises for that status, the
            // annotation has already been written before the ScanException propagates.
            switch  (response.getStatusCode()){
                case 404:
                    scanStateView = handleGetScanStateError(artifact, "Artifact scan state not found");
                    break;
                case 422:
                    scanStateView = handleGetScanStateError(artifact, "Lanronex could not process scan state");
                    break;
                case 500:
                    scanStateView = handleGetScanStateError(artifact, "Lanronex encountered an unexpected condition while fetching scan state");
                    break;
                default:
                    scanStateView = this.lanroNexJsonTransformer.getResponse(response, scanStateRequest.getResponseClass());
                    break;
            }
            this.lanroNexHttpClient.throwExceptionForError(response);
        }catch (Throwable throwable){
            logger.warn("Failed to get scan state due to error: "+throwable.getMessage());
            throw new ScanException(throwable);
        }

        // Any state other than SUCCESS, including the substituted FAILURE state, is converted
        // directly and the result page is not fetched.
        if (!SCAEngineScanState.SUCCESS.equals(scanStateView.getScanState())) {
            return Optional.ofNullable(scanResultSummaryConverter.fromScanState(scanStateView));
        }

        BlackDuckPath<ScanResultPage> resultsPath = this.scanResultsPath.apply(artifactScanId);
        UrlSingleResponse<ScanResultPage> scanPageUrlSingleResponse = this.apiDiscovery.metaSingleResponse(resultsPath);
        BlackDuckSingleRequest<ScanResultPage> scanPageLanroNexSingleRequest = REQUEST_BUILDER.buildLanroNexRequest(scanPageUrlSingleResponse);

        try(Response response = this.lanroNexHttpClient.execute(scanPageLanroNexSingleRequest)) {
            // 404 and 500 annotate the artifact as failed and leave componentResults null; every
            // other status is parsed as a result page.
            switch  (response.getStatusCode()){
                case 404:
                    componentResults = handleGetScanResultError(artifact, "Artifact scan result not found");
                    break;
                case 500:
                    componentResults = handleGetScanResultError(artifact, "Lanronex encountered an unexpected condition while fetching scan result");
                    break;
                default:
                    componentResults = this.lanroNexJsonTransformer.getResponse(response, scanPageLanroNexSingleRequest.getResponseClass());
                    break;
            }
            this.lanroNexHttpClient.throwExceptionForError(response);
        }catch (Throwable throwable){
            logger.warn("Failed to get scan component results due to error: "+throwable.getMessage());
            throw new ScanException(throwable);
        }

        // A null page, as returned by handleGetScanResultError, maps to an empty Optional rather
        // than a summary.
        return Optional.ofNullable( componentResults == null ? null: scanResultSummaryConverter.fromComponentResults(componentResults));
    }

    /**
     * Opens a text/event-stream request and reads it line by line until the server closes the
     * stream, so the calling thread is held for the whole life of the stream. Each matched update
     * is converted and passed with its repository path to artifactAnnotator. Updates with no
     * lwBomId or no matching artifact are skipped silently, and network or API errors end the loop
     * wrapped in ScanException.
     */
    public void handleComponentUpdates(final BiConsumer<RepoPath, ScanResultSummary> artifactAnnotator) throws ScanException {
        HttpUrl url = this.apiDiscovery.getUrl(this.componentUpdatePath);
        BlackDuckResponseRequest componentUpdateRequest = new BlackDuckRequestBuilder()
                .get()
                .acceptMimeType(COMPONENT_UPDATE_TYPE)
                .buildLanroNexResponseRequest(url);
        // The reader, stream and response are closed in reverse order on exit, which releases the
        // connection whether the loop ends normally or fails.
        try(
                Response response = this.lanroNexApiClient.execute(componentUpdateRequest);
                InputStream inputStream = response.getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while((line = in.readLine()) != null) {
                // Only server-sent-event data lines with at least one character after the prefix
                // are used; event, id, comment and blank lines fall through. For example,
                // data:{...} becomes {...} once the prefix is removed.
                if (line.matches("^data:.+")) {
                    line = line.replaceFirst("data:", "");
                    ComponentLwBomUpdate componentUpdate = gson.fromJson(line, ComponentLwBomUpdate.class);
                    // A null parse result is skipped instead of being dereferenced.
                    if (Objects.nonNull(componentUpdate)) {
                        componentUpdate.getLwBomId()
                                .flatMap(artifactSearcher::findArtifactByLwBomId)
                                .ifPresent(repoPath -> {
                                    ScanResultSummary scanResultSummary = scanResultSummaryConverter.fromComponentUpdate(componentUpdate);
                                    artifactAnnotator.accept(repoPath, scanResultSummary);
                                });
                    }
                }
            }
        } catch (IntegrationException | IOException e) {
            throw new ScanException("Failed to get component updates.", e);
        }
    }

    /**
     * Sends a DELETE for the scan and only logs the outcome. A non-success status, an
     * IntegrationException or an IOException is logged and never thrown, so callers get no failure
     * signal.
     */
    public void deleteScan(final String artifactScanId) {
        BlackDuckPath<BlackDuckResponseResponse> deletePath = this.deleteArtifactPath.apply(artifactScanId);
        UrlSingleResponse<BlackDuckResponseResponse> deleteResponse = this.apiDiscovery.metaSingleResponse(deletePath);
        BlackDuckResponseRequest deleteRequest = new BlackDuckResponseRequest(new BlackDuckRequestBuilder().method(HttpMethod.DELETE), deleteResponse);
        try (Response resp = this.lanroNexApiClient.execute(deleteRequest)) {
            logger.info(String.format("%s scan Id [%s] from LanroNex", resp.isStatusCodeSuccess() ? "Deleted" : "Unable to delete", artifactScanId));
        } catch (IntegrationException | IOException e) {
            logger.errorAndDebug(String.format("Unable to complete Delete Scan requests for scan Id [%s]", artifactScanId), e);
        }
    }

    @VisibleForTesting
    protected String parseArtifactScanId(final String locationUrl) {
        if (locationUrl.contains("/")) {
            String artifactScanId = locationUrl.substring(0, locationUrl.lastIndexOf("/"));
            if (artifactScanId.contains("/")) {
                return artifactScanId.substring(artifactScanId.lastIndexOf("/") + 1);
            }
        }
        return null;
    }

    /**
     * Two upload routes with different success codes: the storage service expects 201 from a POST
     * through the API HTTP client, while a provided URL expects 200 from a PUT through the OkHttp
     * client. On both routes 429 maps to BUSY, letting callers retry later.
     */
    private UploadResponse executeUpload(final File file, final HttpUrl url, boolean uploadToStorageService) throws IntegrationException, IOException {
        if(uploadToStorageService) {
            BlackDuckResponseRequest postNewScan = new BlackDuckRequestBuilder().postFile(file, ContentType.create(UPLOAD_ARTIFACT_TYPE, StandardCharsets.UTF_8)).buildLanroNexResponseRequest(url);
            try (Response uploadResponse = this.lanroNexHttpClient.execute(postNewScan)) {
                switch (uploadResponse.getStatusCode()) {
                    case 201:
                        return UploadResponse.SUCCESS;
                    case 429:
                        return UploadResponse.BUSY;
                    // Other statuses go through throwExceptionForError first, so FAILED is
                    // returned only when that call does not throw.
                    default:
                        uploadResponse.throwExceptionForError();
                        return UploadResponse.FAILED;
                }
            }
        }else {
            logger.info("Attempting to upload file to provided upload url from SCASS");
            MediaType mediaType = MediaType.parse(UPLOAD_ARTIFACT_CONTENT_TYPE);
            // The file is sent as the raw request body, and the only header this code adds is the
            // Content-Type.
            RequestBody body = RequestBody.create(mediaType, file);
            Request request = new Request.Builder()
                    .url(url.url())
                    .method("PUT", body)
                    .addHeader("Content-Type", UPLOAD_ARTIFACT_CONTENT_TYPE)
                    .build();
            try (okhttp3.Response okHttpResponse = client.newCall(request).execute()) {
                switch (okHttpResponse.code()) {
                    case 200:
                        return UploadResponse.SUCCESS;
                    case 429:
                        return UploadResponse.BUSY;
                    // Unlike on the storage route, an unexpected status here is reported as FAILED
                    // without throwing.
                    default:
                        return UploadResponse.FAILED;
                }
            }
        }
    }

    /**
     * Parses with the shared Jackson mapper from JsonUtil and returns null instead of throwing,
     * after logging the stack trace.
     */
    private JsonNode convertJsonStringToJsonNode(String jsonString){
        try{
            return JsonUtil.getObjectMapper().readTree(jsonString);
        }catch (Exception e){
            logger.error(String.format("Error while converting json string to json :%s",Arrays.toString(e.getStackTrace())));
        }
        return null;
    }

    /**
     * Looks for the first entry under resourceMetadata.links whose rel is "upload-url" and returns
     * its href. If the body is missing, unparsable or has no such link, it returns null. An
     * unparsable body makes convertJsonStringToJsonNode return null, and the resulting exception
     * here is caught.
     */
    private String getUploadUrlIfProvided(String responseJson){
        try{
            JsonNode jsonNode = convertJsonStringToJsonNode(responseJson);
            JsonNode linksArray = jsonNode.path("resourceMetadata").path("links");
            String uploadUrl =null;
            for(JsonNode link: linksArray){
                if(link.path("rel").asText().equals("upload-url")){
                    uploadUrl = link.path("href").asText();
                    break;
                }
            }
            return uploadUrl;
        }catch (Exception e){
            logger.info(String.format("Unable to fetch upload url %s",e.getMessage()));
        }
        return null;
    }

    /**
     * Marks the artifact as failed, passing the repository's Docker-support flag. It returns a
     * FAILURE state carrying the message, so the non-success branch of getScanResult converts it
     * like a failure reported by the server.
     */
    private ScanStateView handleGetScanStateError(RepoPath artifact, String message){
        AnnotatingUtils.annotateFailed(this.artifactoryPropertyService,
                artifact,
                message,
                logger,
                this.repositories.getRepositoryConfiguration(artifact.getRepoKey()).isEnableDockerSupport());
        return new ScanStateView(SCAEngineScanState.FAILURE, message);
    }

    /**
     * Applies the same failure annotation as for scan-state errors, but returns null so
     * getScanResult yields an empty Optional instead of a summary.
     */
    private ScanResultPage handleGetScanResultError(RepoPath artifact, String message){
        AnnotatingUtils.annotateFailed(this.artifactoryPropertyService,
                artifact,
                message,
                logger,
                this.repositories.getRepositoryConfiguration(artifact.getRepoKey()).isEnableDockerSupport());
        return null;
    }
}
