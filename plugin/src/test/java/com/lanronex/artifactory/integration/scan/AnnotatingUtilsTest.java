/*
 * Checks how AnnotatingUtils writes scan outcomes onto a docker tag through
 * ArtifactoryPropertyService. The tag folder and its manifest.json are expected to carry identical
 * properties, so every assertion loops over both paths. Two failures are recorded first, then a
 * successful summary. Success must clear the failure count and message and write the status,
 * policy, BOM URL and id, and the violated rule names.
 */
package com.lanronex.artifactory.integration.scan;

import com.lanronex.artifactory.integration.ArtifactoryPropertyService;
import com.lanronex.artifactory.integration.TestRepos;

import embedded.com.synopsys.integration.blackduck.api.generated.enumeration.ProjectVersionComponentPolicyStatusType;
import embedded.com.synopsys.integration.log.LogLevel;
import embedded.com.synopsys.integration.log.PrintStreamIntLogger;

import java.nio.file.Path;
import java.util.List;

import org.artifactory.repo.RepoPath;
import org.artifactory.repo.RepoPathFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.artifactory.InMemoryArtifactory;

import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_FAILED_COUNT;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_LW_BOM_ID;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_LW_BOM_URL;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_POLICY_STATUS;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_SCAN_FAILURE_MESSAGE;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_SCAN_STATUS;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_VIOLATING_POLICY_RULES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AnnotatingUtilsTest {
    private static final PrintStreamIntLogger LOGGER = new PrintStreamIntLogger(System.out, LogLevel.INFO);

    @TempDir
    Path root;

    @Test
    void failuresCountOnTheImageAndItsManifestUntilASuccessClearsThem() throws Exception {
        TestRepos.repositories(root);
        TestRepos.file(root, "docker-local/app/1.0/manifest.json", 5);
        InMemoryArtifactory artifactory = new InMemoryArtifactory(root);
        ArtifactoryPropertyService propertyService = new ArtifactoryPropertyService(artifactory);
        // The trailing slash marks the tag folder; annotations are written starting from it.
        RepoPath image = RepoPathFactory.create("docker-local/app/1.0/");
        List<String> paths = List.of("docker-local/app/1.0/", "docker-local/app/1.0/manifest.json");

        // Each call adds one to failedCount and replaces the message, so after two calls both
        // paths hold 2 and second.
        AnnotatingUtils.annotateFailed(propertyService, image, "first", LOGGER, true);
        AnnotatingUtils.annotateFailed(propertyService, image, "second", LOGGER, true);
        for (String path : paths) {
            assertEquals("2", TestRepos.property(artifactory, path, SCAAAS_FAILED_COUNT));
            assertEquals("second", TestRepos.property(artifactory, path, SCAAAS_SCAN_FAILURE_MESSAGE));
        }

        // A well-formed UUID that ends the BOM URL; the id property is expected to hold just this
        // part.
        String bomId = "0f8fad5b-d9cb-469f-a165-70867728950e";
        // A successful summary with IN_VIOLATION policy, the BOM URL and two rule names; the
        // second argument is null.
        ScanResultSummary summary = new ScanResultSummary(SCAEngineScanState.SUCCESS, null, ProjectVersionComponentPolicyStatusType.IN_VIOLATION,
                "http://127.0.0.1/api/lw-boms/" + bomId, List.of("No GPL", "No snapshots"));
        AnnotatingUtils.annotateFinished(propertyService, image, summary, LOGGER, true);
        for (String path : paths) {
            // A success removes the failure count and message left by the two failures.
            assertNull(TestRepos.property(artifactory, path, SCAAAS_FAILED_COUNT));
            assertNull(TestRepos.property(artifactory, path, SCAAAS_SCAN_FAILURE_MESSAGE));
            assertEquals("SUCCESS", TestRepos.property(artifactory, path, SCAAAS_SCAN_STATUS));
            assertEquals("IN_VIOLATION", TestRepos.property(artifactory, path, SCAAAS_POLICY_STATUS));
            assertEquals("http://127.0.0.1/api/lw-boms/" + bomId, TestRepos.property(artifactory, path, SCAAAS_LW_BOM_URL));
            assertEquals(bomId, TestRepos.property(artifactory, path, SCAAAS_LW_BOM_ID));
            // Rule names are joined with a comma and a space.
            assertEquals("No GPL, No snapshots", TestRepos.property(artifactory, path, SCAAAS_VIOLATING_POLICY_RULES));
        }
    }
}
