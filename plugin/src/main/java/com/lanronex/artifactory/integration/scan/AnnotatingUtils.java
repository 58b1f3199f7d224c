package com.lanronex.artifactory.integration.scan;

import com.lanronex.artifactory.integration.ArtifactItem;
import com.lanronex.artifactory.integration.ArtifactoryPropertyService;
import com.lanronex.artifactory.integration.DateTimeManager;
import com.lanronex.artifactory.integration.modules.scaaas.ScanAsAServiceScanStatus;

import embedded.com.synopsys.integration.blackduck.api.generated.enumeration.ProjectVersionComponentPolicyStatusType;
import embedded.com.synopsys.integration.log.IntLogger;

import java.util.Date;
import java.util.Optional;

import org.artifactory.repo.RepoPath;
import org.artifactory.repo.RepoPathFactory;

import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_FAILED_COUNT;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_LAST_UPDATE;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_LW_BOM_ID;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_LW_BOM_URL;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_POLICY_STATUS;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_SCAN_FAILURE_MESSAGE;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_SCAN_ID;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_SCAN_STATUS;
import static com.lanronex.artifactory.integration.LanroNexArtifactoryProperty.SCAAAS_VIOLATING_POLICY_RULES;

/**
 * A utility functions to annotate information on artifacts that will be returned to the user
 */
public abstract class AnnotatingUtils {

    /**
    * Annotate information for an artifact that is currently being scanned
    * <p>
    * Information that is being annotated:
    *  1. Associate scan ID with the artifact
    *  2. Set artifact scan status as {@link ScanAsAServiceScanStatus#PROCESSING}
    *  3. Export date and time of annotation
    *
    * @param artifactoryPropertyService Artifactory properties service for annotating
    * @param path                       Repository path of artifact
    * @param artifact                   Artifact connected to the given repository
    * @param artifactScanId             Scan ID of the artifact
    * @param logger                     Integration logger
    *
    */
    public static void annotateProcessing(ArtifactoryPropertyService artifactoryPropertyService, RepoPath path, ArtifactItem artifact, String artifactScanId, IntLogger logger) {
        // One timestamp is taken up front so the manifest and the artifact path get the same
        // last-update value.
        Date now = new Date();

        // For a Docker image the processing state goes on its manifest.json too, written before
        // the artifact path itself.
        if (artifact.isDockerImage()) {
            RepoPath manifestPath = RepoPathFactory.create(artifact.getFullPath() + "/manifest.json");
            annotateProcessing(artifactoryPropertyService, manifestPath, artifactScanId, now, logger);
        }

        annotateProcessing(artifactoryPropertyService, path, artifactScanId, now, logger);
    }

    /**
     * Remove the processing annotations of an artifact
     * <p>
     * Information that is being annotated:
     *  1. Remove scan ID / scan status / last updated properties
     *
     * @param artifactoryPropertyService Artifactory properties service for annotating
     * @param path                       Repository path of artifact
     * @param artifact                   Artifact connected to the given repository
     * @param logger                     Integration logger
     *
     */
    public static void annotateRemoveProcessing(ArtifactoryPropertyService artifactoryPropertyService, RepoPath path, ArtifactItem artifact, IntLogger logger) {
        // Mirrors annotateProcessing, so the manifest.json annotations of a Docker image are
        // cleared along with the artifact's.
        if (artifact.isDockerImage()) {
            RepoPath manifestPath = RepoPathFactory.create(artifact.getFullPath() + "/manifest.json");
            annotateRemoveProcessing(artifactoryPropertyService, manifestPath, logger);
        }

        annotateRemoveProcessing(artifactoryPropertyService, path, logger);
    }

    /**
     * Annotate information for a failed artifact scan
     *
     * Information that is being annotated:
     *  1. Remove scan ID - if exists it indicates a scan was requested before
     *  2. Set artifact scan status as {@link ScanAsAServiceScanStatus#FAILED}
     *  3. Increase number of failed scans
     *  4. Add scan failure message if exist
     *
     * @param artifactoryPropertyService Artifactory properties service for annotating
     * @param artifact                   Artifact connected to the given repository
     * @param errorMessage               Error message for the failed scan
     * @param logger                     Integration logger
     * @param isDockerRepo               flag that determines whether to annotate manifest.json as well
     *
     */
    public static void annotateFailed(ArtifactoryPropertyService artifactoryPropertyService, RepoPath artifact, String errorMessage, IntLogger logger, boolean isDockerRepo) {
        // The count is read once from the artifact path before any write, so the manifest and the
        // artifact both get the same value, e.g. a stored 2 becomes "3" on both.
        String failureCount = getFailureCounter(artifactoryPropertyService, artifact);
        // Unlike annotateFinished, the manifest is also annotated when the caller flags a Docker
        // repository, even if the path is not a folder.
        if (artifact.isFolder() || isDockerRepo) {
            // Docker images are given as a folder, however its associated metadata / status
            // are kept on the manifest.json
            RepoPath manifestPath = RepoPathFactory.create(artifact.getRepoKey() + "/" + artifact.getPath() + "/manifest.json");
            annotateFailed(artifactoryPropertyService, manifestPath, errorMessage, failureCount, logger);
        }
        annotateFailed(artifactoryPropertyService, artifact, errorMessage, failureCount, logger);
    }

    /**
     * Annotate information for finished artifact scan
     * <p>
     * Information that is being annotated:
     *  1. Remove scan ID - if exists it indicates a scan was requested before
     *  2. Set artifact scan status as {@link ScanAsAServiceScanStatus#SUCCESS}
     *  3. Add artifact policy status
     *  4. Add LW BOM URL / ID and violating policy rules, if exist
     *
     * @param artifactoryPropertyService Artifactory properties service for annotating
     * @param artifact                   Artifact connected to the given repository
     * @param scanResultSummary          Scan summary with results to annotate
     * @param logger                     Integration logger
     * @param isDockerRepo               flag that determines whether to annotate manifest.json as well on failure
     *
     */
    public static void annotateFinished(ArtifactoryPropertyService artifactoryPropertyService, RepoPath artifact, ScanResultSummary scanResultSummary, IntLogger logger, boolean isDockerRepo) {
        // Only FAILURE and SUCCESS change properties; any other status leaves the artifact
        // untouched so it is picked up again later.
        switch (scanResultSummary.getScanStatus()) {
            case FAILURE -> {
                annotateFailed(artifactoryPropertyService, artifact, scanResultSummary.getMessage(), logger, isDockerRepo);
            }
            case SUCCESS -> {
                ProjectVersionComponentPolicyStatusType policySummary = scanResultSummary.getPolicyStatus();
                Optional<String> lwbUrl = scanResultSummary.getLwBomUrl();
                // The BOM ID is taken from the first UUID found in the URL; with no URL there is
                // no ID either.
                Optional<String> lwBomId = lwbUrl.map(StringUtils::parseFirstUuid);
                // An empty list maps to null so the violating policy rules property gets deleted
                // rather than set to an empty string.
                String violatingPolicies = scanResultSummary.getViolatingPolicies().isEmpty() ? null : String.join(", ", scanResultSummary.getViolatingPolicies());

                // Only a folder path triggers the manifest.json annotation here; the isDockerRepo
                // flag is used only on the failure branch.
                if (artifact.isFolder()) {
                    // Docker images are given as a folder, however its associated metadata / status
                    // are kept on the manifest.json
                    RepoPath manifestPath = RepoPathFactory.create(artifact.getRepoKey() + "/" + artifact.getPath() + "/manifest.json");
                    annotateSuccess(artifactoryPropertyService, manifestPath, policySummary.name(), lwbUrl.orElse(null), lwBomId.orElse(null), violatingPolicies, logger);
                }
                annotateSuccess(artifactoryPropertyService, artifact, policySummary.name(), lwbUrl.orElse(null), lwBomId.orElse(null), violatingPolicies, logger);
            }
            default -> {
                logger.warn("Failed to annotate artifact due to unexpected scan status, " + scanResultSummary.getScanStatus() + ". Will try to get results again on next iteration.");
            }
        }
    }

    /**
     * Scan ID, PROCESSING status and last-update time are written as three separate property
     * calls, so all three are later removed together by annotateRemoveProcessing.
     */
    private static void annotateProcessing(ArtifactoryPropertyService artifactoryPropertyService, RepoPath path, String artifactScanId, Date date, IntLogger logger) {
        String dateWithZone = DateTimeManager.getStringFromDateWithZone(date);

        artifactoryPropertyService.setProperty(
                path,
                SCAAAS_SCAN_ID,
                artifactScanId,
                logger
        );

        artifactoryPropertyService.setProperty(
                path,
                SCAAAS_SCAN_STATUS,
                ScanAsAServiceScanStatus.PROCESSING.name(),
                logger
        );

        artifactoryPropertyService.setProperty(
                path,
                SCAAAS_LAST_UPDATE,
                dateWithZone,
                logger
        );
    }

    private static void annotateRemoveProcessing(ArtifactoryPropertyService artifactoryPropertyService, RepoPath path, IntLogger logger) {
        artifactoryPropertyService.deleteProperty(
                path,
                SCAAAS_SCAN_ID,
                logger
        );

        artifactoryPropertyService.deleteProperty(
                path,
                SCAAAS_SCAN_STATUS,
                logger
        );

        artifactoryPropertyService.deleteProperty(
                path,
                SCAAAS_LAST_UPDATE,
                logger
        );
    }

    /**
     * A null message deletes any earlier failure message, so a stale one never stays next to the
     * new FAILED status.
     */
    private static void annotateFailed(ArtifactoryPropertyService artifactoryPropertyService, RepoPath artifact, String messageVal, String failureCount, IntLogger logger) {
        Optional<String> message = Optional.ofNullable(messageVal);
        // Remove stale scan ID
        artifactoryPropertyService.deleteProperty(
                artifact,
                SCAAAS_SCAN_ID,
                logger
        );

        artifactoryPropertyService.setProperty(
                artifact,
                SCAAAS_SCAN_STATUS,
                ScanAsAServiceScanStatus.FAILED.name(),
                logger
        );

        // The count is not computed here but passed in, so the manifest and the artifact path do
        // not each increment their own value.
        artifactoryPropertyService.setProperty(
                artifact,
                SCAAAS_FAILED_COUNT,
                failureCount,
                logger
        );

        message.ifPresentOrElse(
                m -> artifactoryPropertyService.setProperty(artifact,  SCAAAS_SCAN_FAILURE_MESSAGE, m, logger),
                () -> artifactoryPropertyService.deleteProperty(artifact, SCAAAS_SCAN_FAILURE_MESSAGE, logger)
        );
    }

    /**
     * Returns the next failure count as a string: no stored value gives "1", a stored 4 gives "5".
     */
    private static String getFailureCounter(ArtifactoryPropertyService artifactoryPropertyService, RepoPath artifact) {
        Optional<Integer> currentCount = artifactoryPropertyService.getPropertyAsInteger(
                artifact,
                SCAAAS_FAILED_COUNT
        );

        return currentCount
                .map(c -> c + 1)
                .orElse(1)
                .toString();
    }

    private static void annotateSuccess(ArtifactoryPropertyService artifactoryPropertyService,
                                        RepoPath artifactPath,
                                        String policySummary,
                                        String lwbUrlVal,
                                        String lwBomIdVal,
                                        String violatingPoliciesVal,
                                        IntLogger logger
    ) {
        Optional<String> lwbUrl = Optional.ofNullable(lwbUrlVal);
        Optional<String> lwBomId = Optional.ofNullable(lwBomIdVal);
        Optional<String> violatingPolicies = Optional.ofNullable(violatingPoliciesVal);

        // Remove stale scan ID
        artifactoryPropertyService.deleteProperty(
                artifactPath,
                SCAAAS_SCAN_ID,
                logger
        );

        // A successful scan resets the failure history, so the failure count and failure message
        // are cleared.
        artifactoryPropertyService.deleteProperty(
                artifactPath,
                SCAAAS_FAILED_COUNT,
                logger
        );

        artifactoryPropertyService.deleteProperty(
                artifactPath,
                SCAAAS_SCAN_FAILURE_MESSAGE,
                logger
        );

        artifactoryPropertyService.setProperty(
                artifactPath,
                SCAAAS_SCAN_STATUS,
                ScanAsAServiceScanStatus.SUCCESS.name(),
                logger
        );

        artifactoryPropertyService.setProperty(
                artifactPath,
                SCAAAS_POLICY_STATUS,
                policySummary,
                logger
        );

        // Each optional field is set when present and deleted when absent, so values from an
        // earlier scan never remain.
        lwbUrl.ifPresentOrElse(
                url -> artifactoryPropertyService.setProperty(artifactPath, SCAAAS_LW_BOM_URL, url, logger),
                () -> artifactoryPropertyService.deleteProperty(artifactPath, SCAAAS_LW_BOM_URL, logger)
        );

        lwBomId.ifPresentOrElse(
                id -> artifactoryPropertyService.setProperty(artifactPath, SCAAAS_LW_BOM_ID, id, logger),
                () -> artifactoryPropertyService.deleteProperty(artifactPath, SCAAAS_LW_BOM_ID, logger)
        );

        violatingPolicies.ifPresentOrElse(
                policies -> artifactoryPropertyService.setProperty(artifactPath, SCAAAS_VIOLATING_POLICY_RULES, policies, logger),
                () -> artifactoryPropertyService.deleteProperty(artifactPath, SCAAAS_VIOLATING_POLICY_RULES, logger)
        );
    }
}
