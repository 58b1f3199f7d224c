package com.lanronex.artifactory.integration.modules.scaaas;

import com.lanronex.artifactory.integration.ArtifactItem;
import com.lanronex.artifactory.integration.TestRepos;
import com.lanronex.artifactory.integration.scan.ArtifactUploadResponse;
import com.lanronex.artifactory.integration.scan.UploadResponse;

import embedded.com.synopsys.integration.exception.IntegrationException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.artifactory.InMemoryArtifactory;
import stubs.lanronex.LanroNexServerStandIn;

import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_FAILED_COUNT;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_POLICY_STATUS;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_SCAN_FAILURE_MESSAGE;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_SCAN_ID;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_SCAN_STATUS;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_VIOLATING_POLICY_RULES;
import static com.lanronex.artifactory.integration.TestRepos.file;
import static com.lanronex.artifactory.integration.TestRepos.property;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScanAsAServiceModuleTest {
    /**
     * %d is the capacity and %s the policy rule list; a capacity of 0 is used to make the server
     * answer busy.
     */
    private static final String SETTINGS = """
            { "id": "artifactory-1", "serverName": "artifactory", "managedRepos": [ { "repoName": "libs" } ],
              "managedDockerRepos": [ { "repoName": "docker-local" } ], "capacity": %d, "policyRules": [ %s ] }""";
    /**
     * Matches any component whose name contains SNAPSHOT, as tool-1.0-SNAPSHOT.jar does below.
     */
    private static final String SNAPSHOT_RULE = "{ \"name\": \"No snapshots\", \"componentNameContains\": \"SNAPSHOT\" }";

    @TempDir
    Path root;
    private Path settings;
    private LanroNexServerStandIn server;
    private InMemoryArtifactory artifactory;

    @BeforeEach
    void setUp() throws Exception {
        Files.createDirectories(root.resolve("repos"));
        TestRepos.repositories(root.resolve("repos"));
        file(root, "repos/libs/com/good.jar", 10);
        file(root, "repos/other/com/unmanaged.jar", 10);
        settings = Files.writeString(root.resolve("settings.json"), String.format(SETTINGS, 10, SNAPSHOT_RULE));
        server = LanroNexServerStandIn.start(0, settings);
        artifactory = new InMemoryArtifactory(root.resolve("repos"));
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    private Properties properties(String... keysAndValues) {
        Properties properties = new Properties();
        // These three properties are set for every module; caller pairs are added after them and
        // can override them.
        properties.setProperty("lanronex.url", "http://127.0.0.1:" + server.getPort());
        properties.setProperty("lanronex.api.token", "test-token");
        properties.setProperty("lanronex.integration.server.name", "artifactory");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    private ScanAsAServiceModule module(String... keysAndValues) throws IntegrationException {
        return ScanAsAServiceModule.fromProperties(properties(keysAndValues), artifactory, artifactory);
    }

    private static List<String> submitted(List<ArtifactUploadResponse> responses) {
        // Renders each response as full path plus outcome, for example libs/com/good.jar SUCCESS;
        // orElseThrow fails the test if a response has no artifact.
        return responses.stream().map(response -> response.getArtifactItem().map(ArtifactItem::getFullPath).orElseThrow() + " " + response.response()).toList();
    }

    @Test
    void startFindsTheSettingsByNameOrByIdAndStopsOnABadConfiguration() throws Exception {
        assertEquals(List.of("libs/com/good.jar SUCCESS"), submitted(module().submitScans()));
        // A fresh Artifactory is needed because the first submit marked good.jar PROCESSING, so a
        // second module would otherwise find nothing new to submit.
        artifactory = new InMemoryArtifactory(root.resolve("repos"));
        // An empty server name with a server id set reaches the same settings by id.
        assertEquals(List.of("libs/com/good.jar SUCCESS"), submitted(module("lanronex.integration.server.name", "", "lanronex.integration.server.id", "artifactory-1").submitScans()));

        // A name of one space with no id is rejected while the module is built, as is a zero
        // searcher limit, whose key appears in the message.
        IntegrationException noName = assertThrows(IntegrationException.class, () -> module("lanronex.integration.server.name", " "));
        assertEquals("Must provide a configuration name", noName.getMessage());
        IntegrationException zeroLimit = assertThrows(IntegrationException.class, () -> module("lanronex.artifactory.searcher.limit", "0"));
        assertTrue(zeroLimit.getMessage().contains("lanronex.artifactory.searcher.limit"), zeroLimit.getMessage());
    }

    @Test
    void submitScansUploadsFilesAndImagesAndMarksThemProcessing() throws Exception {
        file(root, "repos/docker-local/app/1.0/manifest.json", 5);
        file(root, "repos/docker-local/app/1.0/layer.tar", 5);

        List<ArtifactUploadResponse> responses = module().submitScans();

        assertEquals(List.of("docker-local/app/1.0 SUCCESS", "libs/com/good.jar SUCCESS"), submitted(responses));
        for (ArtifactUploadResponse response : responses) {
            String fullPath = response.getArtifactItem().orElseThrow().getFullPath();
            // A docker tag is annotated on its folder and on its manifest.json; a plain file only
            // on itself.
            for (String path : fullPath.startsWith("docker") ? List.of(fullPath, fullPath + "/manifest.json") : List.of(fullPath)) {
                assertEquals("PROCESSING", property(artifactory, path, SCAAAS_SCAN_STATUS));
                // The scan id stored on each path is the one the upload returned.
                assertEquals(response.getArtifactScanId().orElseThrow(), property(artifactory, path, SCAAAS_SCAN_ID));
            }
        }
    }

    @Test
    void submitScansUploadsToTheGivenUploadUrlWhenClientSideScanIsOn() throws Exception {
        ScanAsAServiceModule module = module("LANRONEX_CLIENT_SCAN_URL", "http://127.0.0.1:" + server.getPort(), "LANRONEX_CLIENT_SCAN_HTTP_TIMEOUT", "120");

        assertEquals(List.of("libs/com/good.jar SUCCESS"), submitted(module.submitScans()));
        module.updateResults();
        assertEquals("SUCCESS", property(artifactory, "libs/com/good.jar", SCAAAS_SCAN_STATUS));
    }

    @Test
    void submitScansOnABusyServerDropsTheScanForTheNextRun() throws Exception {
        // Capacity 0 and no rules; the file is rewritten after the server has started.
        Files.writeString(settings, String.format(SETTINGS, 0, ""));

        List<ArtifactUploadResponse> responses = module().submitScans();

        assertEquals(List.of("libs/com/good.jar BUSY"), submitted(responses));
        // A BUSY upload leaves no status or scan id on the artifact, so a later run can find it
        // again as new.
        assertNull(property(artifactory, "libs/com/good.jar", SCAAAS_SCAN_STATUS));
        assertNull(property(artifactory, "libs/com/good.jar", SCAAAS_SCAN_ID));
        // The scan id from the busy response is queried directly over HTTP with the same bearer
        // token; 404 shows the server kept no scan state for it.
        HttpRequest scanState = HttpRequest.newBuilder(URI.create(String.format("http://127.0.0.1:%d/api/integration/server/artifactory-1/artifact/%s/scan-state",
                server.getPort(), responses.get(0).getArtifactScanId().orElseThrow()))).header("Authorization", "Bearer test-token").build();
        assertEquals(404, HttpClient.newHttpClient().send(scanState, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    void updateResultsAnnotatesPolicyOutcomesAndFailsUnknownScans() throws Exception {
        file(root, "repos/libs/com/tool-1.0-SNAPSHOT.jar", 10);
        file(root, "repos/libs/com/lost.jar", 10);
        // lost.jar looks like a running scan whose id the server does not know; updateResults is
        // expected to fail it with failedCount 1.
        TestRepos.properties(artifactory, "libs/com/lost.jar", "scaaas.scanStatus", "PROCESSING", "scaaas.scanId", "unknown", "scaaas.lastUpdate", TestRepos.ago(0));
        ScanAsAServiceModule module = module();

        module.submitScans();
        module.updateResults();

        assertEquals("SUCCESS", property(artifactory, "libs/com/good.jar", SCAAAS_SCAN_STATUS));
        // good.jar matches no rule, while the snapshot jar is IN_VIOLATION with the rule name
        // recorded.
        assertEquals("NOT_IN_VIOLATION", property(artifactory, "libs/com/good.jar", SCAAAS_POLICY_STATUS));
        assertEquals("IN_VIOLATION", property(artifactory, "libs/com/tool-1.0-SNAPSHOT.jar", SCAAAS_POLICY_STATUS));
        assertEquals("No snapshots", property(artifactory, "libs/com/tool-1.0-SNAPSHOT.jar", SCAAAS_VIOLATING_POLICY_RULES));
        assertEquals("FAILED", property(artifactory, "libs/com/lost.jar", SCAAAS_SCAN_STATUS));
        assertEquals("Artifact scan state not found", property(artifactory, "libs/com/lost.jar", SCAAAS_SCAN_FAILURE_MESSAGE));
        assertEquals("1", property(artifactory, "libs/com/lost.jar", SCAAAS_FAILED_COUNT));
    }

    @Test
    void listenForUpdatesAppliesANewPolicyRuleThroughTheBomId() throws Exception {
        ScanAsAServiceModule module = module();
        module.submitScans();
        module.updateResults();
        // The first update stored a policy status; the rule list then gains a rule that matches
        // good.
        assertNotNull(property(artifactory, "libs/com/good.jar", SCAAAS_POLICY_STATUS));
        Files.writeString(settings, String.format(SETTINGS, 10, SNAPSHOT_RULE + ", { \"name\": \"No good\", \"componentNameContains\": \"good\" }"));

        // There is no new submit or updateResults here, so the new verdict can only arrive through
        // listenForUpdates.
        module.listenForUpdates();

        assertEquals("IN_VIOLATION", property(artifactory, "libs/com/good.jar", SCAAAS_POLICY_STATUS));
        assertEquals("No good", property(artifactory, "libs/com/good.jar", SCAAAS_VIOLATING_POLICY_RULES));
    }
}
