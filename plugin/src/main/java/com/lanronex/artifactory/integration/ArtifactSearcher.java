/*
 * Builds Artifactory AQL queries that pick artifacts to scan from the configured managed
 * repositories, runs them through the Searches API and turns each result row into an ArtifactItem.
 * findArtifactsToScan runs one search path for ordinary repositories and one for docker
 * repositories. Each path gathers new, stuck-processing, retry-ready failed and recently modified
 * artifacts, then merges them newest first and trims to the limit. Per-repository conditions come
 * from repo or folder paths, name patterns and a cutoff date, and are ORed together. Repository
 * types are looked up once and cached in repoInfo, and unsupported repositories are dropped from
 * every query.
 */
package com.lanronex.artifactory.integration;

import com.lanronex.artifactory.integration.configuration.app.api.RepoSettings;
import com.lanronex.artifactory.integration.modules.scaaas.ScanAsAServiceModuleConfig;
import com.lanronex.artifactory.integration.modules.scaaas.ScanAsAServiceScanStatus;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import embedded.com.synopsys.integration.log.IntLogger;
import embedded.com.synopsys.integration.log.Slf4jIntLogger;
import embedded.org.apache.commons.lang3.ArrayUtils;
import embedded.org.apache.commons.lang3.EnumUtils;
import embedded.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.artifactory.repo.RepoPath;
import org.artifactory.repo.Repositories;
import org.artifactory.search.Searches;
import org.artifactory.search.aql.AqlResultHandler;
import org.slf4j.LoggerFactory;

public class ArtifactSearcher {

    private static final IntLogger logger = new Slf4jIntLogger(LoggerFactory.getLogger(ArtifactSearcher.class));
    /**
     * The first slot takes the find criteria and the second the limit; sorting by updated
     * descending means the limit keeps the newest matches.
     */
    private static final String AQL_SORTED = "items.find( %s ).sort({ \"$desc\" : [\"updated\"] }).limit( %s )";
    /**
     * Has no sort or limit; it includes properties so parseArtifactResult can compare each item's
     * last-scan property with its updated time.
     */
    private static final String AQL_PROPERTIES = "items.find( %s ).include( \"property\" )";
    private static final String AQL_AND = "{ \"$and\": [ %s ] }";
    private static final String AQL_OR = "{ \"$or\": [ %s ] }";

    /**
     * Matches items whose scan succeeded but which were modified after the date filled into the
     * slot.
     */
    private static final String UPDATED_CONDITIONS = "{ \"@" + LanroNexArtifactoryProperty.SCAAAS_SCAN_STATUS.getPropertyName() + "\": { \"$eq\" : \"" + ScanAsAServiceScanStatus.SUCCESS.name() + "\" } },{ \"updated\": { \"$gt\" : \"%s\" } }";
    /**
     * Matches items still marked PROCESSING whose last scan update is older than the date in the
     * slot.
     */
    private static final String QUEUED_CONDITIONS = "{ \"@" + LanroNexArtifactoryProperty.SCAAAS_SCAN_STATUS.getPropertyName() + "\": { \"$eq\" : \"" + ScanAsAServiceScanStatus.PROCESSING.name() + "\" } },{ \"@" + LanroNexArtifactoryProperty.SCAAAS_LAST_UPDATE.getPropertyName() + "\": { \"$lt\" : \"%s\" } }";
    /**
     * Matches FAILED items that either have a failed count at or below the first slot, or whose
     * last update is older than the date in the second slot.
     */
    private static final String FAILED_CONDITIONS = "{ \"@" + LanroNexArtifactoryProperty.SCAAAS_SCAN_STATUS.getPropertyName() + "\": { \"$eq\" : \"" + ScanAsAServiceScanStatus.FAILED.name() + "\" } },{\"$or\":[{ \"@" + LanroNexArtifactoryProperty.SCAAAS_FAILED_COUNT.getPropertyName() + "\": { \"$lte\" : %s } },{ \"@" + LanroNexArtifactoryProperty.SCAAAS_LAST_UPDATE.getPropertyName() + "\": { \"$lt\" : \"%s\" } }]}";

    /**
     * $nmatch with "*" matches items that carry no scan-status property at all, meaning they have
     * never been picked up.
     */
    private static final String AQL_NEW = "{ \"@" + LanroNexArtifactoryProperty.SCAAAS_SCAN_STATUS.getPropertyName() + "\": { \"$nmatch\" : \"*\" } }";
    /**
     * Each template is wrapped in $and but keeps its %s slots, which the functions below fill per
     * call.
     */
    private static final String AQL_UPDATED = String.format(AQL_AND, UPDATED_CONDITIONS);
    private static final String AQL_QUEUED = String.format(AQL_AND, QUEUED_CONDITIONS);
    private static final String AQL_FAILED = String.format(AQL_AND, FAILED_CONDITIONS);

    /**
     * Worked example with now at 12:00: queued uses 10:00 (two hours back), and failed uses a
     * count of 3 and a time 48 hours back. Updated uses the date exactly as given.
     */
    private static final Function<Date, String> CONSTRUCT_UPDATED_AQL = date -> String.format(AQL_UPDATED, DateTimeManager.getStringFromDateWithZone(date));
    private static final Function<Date, String> CONSTRUCT_QUEUED_AQL = date -> String.format(AQL_QUEUED, DateTimeManager.getStringFromDateWithZone(new Date(date.getTime() - TimeUnit.HOURS.toMillis(2))));
    private static final Function<Date, String> CONSTRUCT_FAILED_AQL = date -> String.format(AQL_FAILED, 3, DateTimeManager.getStringFromDateWithZone(new Date(date.getTime() - TimeUnit.HOURS.toMillis(48))));
    /**
     * Built once in the static block and only read afterwards. HashMultimap accepts the null value
     * set for the scan ID key.
     */
    private static final SetMultimap<String, String> PROCESSING_PROPERTIES;
    static {
        PROCESSING_PROPERTIES = HashMultimap.create();
        PROCESSING_PROPERTIES.put(LanroNexArtifactoryProperty.SCAAAS_SCAN_ID.getPropertyName(), null);
        PROCESSING_PROPERTIES.put(LanroNexArtifactoryProperty.SCAAAS_SCAN_STATUS.getPropertyName(), ScanAsAServiceScanStatus.PROCESSING.name());
    }

    private final Searches searches;
    private final Repositories repositories;
    private final ScanAsAServiceModuleConfig scanAsAServiceModuleConfig;
    /**
     * Cache of each repository's type, keyed by repo key and filled lazily by repoIsValid for the
     * life of this instance.
     */
    private final Map<String, RepoInfo> repoInfo = new HashMap<>();


    public ArtifactSearcher(Searches searches, Repositories repositories, ScanAsAServiceModuleConfig scanAsAServiceModuleConfig) {
        this.searches = searches;
        this.repositories = repositories;
        this.scanAsAServiceModuleConfig = scanAsAServiceModuleConfig;
    }

    public List<ArtifactItem> findArtifactsToScan( final int limit) {
        // If there are no managed repos, return empty list
        if (scanAsAServiceModuleConfig.getManagedRepos().isEmpty() && scanAsAServiceModuleConfig.getManagedDockerRepos().isEmpty() &&
                scanAsAServiceModuleConfig.getManagedRemoteRepos().isEmpty() && scanAsAServiceModuleConfig.getManagedRemoteDockerRepos().isEmpty()) {
            logger.info("Not finding artifacts, no blocking repositories configured.");
            return List.of();
        }

        // A single timestamp is shared by both searches so their queued, failed and updated
        // thresholds line up.
        Date now = new Date();
        // First get as normal artifacts
        List<ArtifactItem> artifacts = findNormalArtifacts(limit, now);
        // Then get docker artifacts
        List<ArtifactItem> dockerArtifacts = findDockerArtifacts(limit, now);

        // Each search returns at most limit items. Example with limit 10: 10 normal plus 4 docker
        // items are sorted newest first and the top 10 are kept.
        return sortAndLimit(limit, artifacts, dockerArtifacts);
    }

    /**
     * Returns items in every managed repository, docker or not, that carry the PROCESSING status
     * properties; remote repositories are searched under their "-cache" names.
     */
    public List<RepoPath> findProcessingScans() {
        // If there are no managed repos, return empty list
        if (scanAsAServiceModuleConfig.getManagedRepos().isEmpty() && scanAsAServiceModuleConfig.getManagedDockerRepos().isEmpty() &&
                scanAsAServiceModuleConfig.getManagedRemoteRepos().isEmpty() && scanAsAServiceModuleConfig.getManagedRemoteDockerRepos().isEmpty()) {
            logger.info("Not finding artifacts, no blocking repositories configured.");
            return List.of();
        }
        String[] repos = parseRepoNames();
        return searches.itemsByProperties(PROCESSING_PROPERTIES, repos);
    }


    /**
     * Returns the single item carrying the given LW BOM ID. When there are exactly two matches,
     * the folder is preferred. Zero matches, more than two matches, or two non-folders give an
     * empty result.
     */
    public Optional<RepoPath> findArtifactByLwBomId(String lwBomId) {
        // If there are no managed repos, return empty
        if (scanAsAServiceModuleConfig.getManagedRepos().isEmpty() && scanAsAServiceModuleConfig.getManagedDockerRepos().isEmpty() &&
                scanAsAServiceModuleConfig.getManagedRemoteRepos().isEmpty() && scanAsAServiceModuleConfig.getManagedRemoteDockerRepos().isEmpty()) {
            logger.info("Not finding artifact, no blocking repositories configured.");
            return Optional.empty();
        }
        String[] repos = parseRepoNames();

        // Sized for exactly one key with one value.
        SetMultimap<String, String> lwBomIdProperties = HashMultimap.create(1, 1);
        lwBomIdProperties.put(LanroNexArtifactoryProperty.SCAAAS_LW_BOM_ID.getPropertyName(), lwBomId);
        List<RepoPath> repoPaths = searches.itemsByProperties(lwBomIdProperties, repos);

        RepoPath result;
        if (repoPaths.isEmpty()) {
            result = null;
        } else if (repoPaths.size() == 1) {
            result = repoPaths.get(0);
        } else if (repoPaths.size() == 2) {
            // If both matches are folders, findAny may return either one.
            result = repoPaths.stream()
                    .filter(RepoPath::isFolder)
                    .findAny()
                    .orElseGet(() -> {
                        logger.warn("Found two Artifacts with same LW BOM ID but neither are folder.");
                        return null;
                    });
        } else {
            logger.warn("Found more than two Artifacts with same LW BOM ID so not applying update, " +
                    repoPaths.stream()
                            .map(rp -> rp.getRepoKey() + "/" + rp.getPath() + "/" + rp.getName())
                            .collect(Collectors.joining(", ")));
            result = null;
        }

        return Optional.ofNullable(result);
    }

    @VisibleForTesting
    protected List<ArtifactItem> findNormalArtifacts(int limit, Date now) {
        // If there are no repos for standard terms, return empty
        if (scanAsAServiceModuleConfig.getManagedRepos().isEmpty() && scanAsAServiceModuleConfig.getManagedRemoteRepos().isEmpty())
            return List.of();
        // Construct base conditions for standard terms
        String baseConditions = constructBaseConditions();
        // baseConditions still holds a literal %s slot, which findArtifacts fills with each status
        // condition.
        return findArtifacts(limit, now, baseConditions, false);
    }

    @VisibleForTesting
    protected List<ArtifactItem> findDockerArtifacts(int limit, Date now) {
        // If there are no repos for docker terms, return empty
        if (scanAsAServiceModuleConfig.getManagedDockerRepos().isEmpty() && scanAsAServiceModuleConfig.getManagedRemoteDockerRepos().isEmpty())
            return List.of();

        // Construct base condition for docker terms
        String baseConditions = constructBaseDockerConditions();
        return findArtifacts(limit, now, baseConditions, true);

    }

    /**
     * Runs three limited, newest-first queries (new, queued, failed) and merges them. That merge
     * sets how far back the unlimited updated query looks. All four lists are then merged and
     * limited again, so updated artifacts compete on recency with the rest.
     */
    private List<ArtifactItem> findArtifacts(int limit, Date now, String baseConditions, boolean isDocker) {
        // Find all the new artifacts.
        List<ArtifactItem> newArtifacts = findArtifacts(String.format(
                AQL_SORTED,
                String.format(baseConditions, AQL_NEW),
                limit
        ), false, isDocker);

        // Find all the stuck in processing artifacts so they can be retried sooner.
        String queuedCondition = CONSTRUCT_QUEUED_AQL.apply(now);
        List<ArtifactItem> queuedArtifacts = findArtifacts(String.format(
                AQL_SORTED,
                String.format(baseConditions, queuedCondition),
                limit
        ), false, isDocker);

        // Find all the failed artifacts that are ready for retrying.
        String failedCondition = CONSTRUCT_FAILED_AQL.apply(now);
        List<ArtifactItem> failedArtifacts = findArtifacts(String.format(
                AQL_SORTED,
                String.format(baseConditions, failedCondition),
                limit
        ), false, isDocker);

        // Combine all artifacts found
        List<ArtifactItem> existingResults = sortAndLimit(limit,
                newArtifacts,
                queuedArtifacts,
                failedArtifacts
        );

        // Find the oldest artifact or the oldest allowed by the default threshold
        Date oldestDate = parseOldestDate(limit, now, existingResults);

        // Find all the updated artifacts again starting with the oldest date.
        String updatedCondition = CONSTRUCT_UPDATED_AQL.apply(oldestDate);
        // validateForUpdate is true here only, so items scanned after their last modification are
        // dropped while parsing.
        List<ArtifactItem> updatedArtifacts = findArtifacts(String.format(
                AQL_PROPERTIES,
                String.format(baseConditions, updatedCondition)
        ), true, isDocker);

        // Combine all new, queued, failed and updated artifacts
        return sortAndLimit(limit,
                newArtifacts,
                queuedArtifacts,
                failedArtifacts,
                updatedArtifacts
        );
    }

    /**
     * Each row is parsed on its own. A row that throws is logged and skipped without ending the
     * batch, and a row parsed to null is filtered out.
     */
    private List<ArtifactItem> findArtifacts(String aql, boolean validateForUpdate, boolean isDocker) {
        List<ArtifactItem> result = new ArrayList<>();
        AqlResultHandler resultMapper = aqlResult -> {
            for (Map<String, Object> artifact : aqlResult) {
                try {
                    ArtifactItem artifactItem = parseArtifactResult(artifact, validateForUpdate, isDocker);
                    if (Objects.nonNull(artifactItem)) {
                        result.add(artifactItem);
                    }
                } catch (Throwable throwable) {
                    logger.warn("Failed to parse raw artifact: " + artifact.get("name"));
                    logger.error(throwable);
                }
            }
        };
        searches.aql(aql, resultMapper);
        return result;
    }

    @VisibleForTesting
    protected ArtifactItem parseArtifactResult(Map<String, Object> artifact, boolean validateForUpdate, boolean isDocker) {
        String repo = String.valueOf(artifact.get("repo"));
        String path = String.valueOf(artifact.get("path"));
        String name = String.valueOf(artifact.get("name"));
        Long size = Optional.ofNullable(artifact.get("size")).map(s -> Long.parseLong(s.toString())).orElse(null);
        Date updatedAt = DateTimeManager.getDateFromStringWithZone(String.valueOf(artifact.get("updated")));
        // Maps a remote cache key back to the configured name, e.g. "npm-remote-cache" becomes
        // "npm-remote", matching constructRepoName in reverse.
        if (repo.endsWith("-cache")) {
            repo = repo.substring(0, repo.length() - "-cache".length());
        }

        // Skip artifacts whose last scan update is newer than their last modification
        if (validateForUpdate) {
            Object properties = artifact.get("properties");
            if (properties instanceof List) {
                for (Object prop : (List) properties) {
                    if (prop instanceof Map<?, ?>) {
                        Map<String, String> property = (Map<String, String>) prop;
                        String key = property.get("key");
                        if (LanroNexArtifactoryProperty.SCAAAS_LAST_UPDATE.getPropertyName().equals(key)) {
                            String lastUpdatedString = property.get("value");
                            if (StringUtils.isNotBlank(lastUpdatedString)) {
                                Date scannedAt = DateTimeManager.getDateFromStringWithZone(lastUpdatedString);
                                // before is strict, so an item whose updated time equals its
                                // last-scan time is still returned for rescanning.
                                if (updatedAt.before(scannedAt)) {
                                    // File hasn't been updated so don't add to result
                                    return null;
                                }
                            }
                        }
                    }
                }
            }
        }

        // For docker search, split name and path
        if (isDocker) {
            // Docker rows are manifest.json files, so the tag is the last path segment. Example:
            // path "library/nginx/1.25" gives name "1.25" and path "library/nginx". A path with no
            // slash makes substring throw, and findArtifacts logs and skips that row.
            int slash = path.lastIndexOf("/");
            name = path.substring(slash + 1);
            path = path.substring(0, slash);
        }

        return new ArtifactItem(repo, path, name, size, updatedAt, isDocker);
    }

    /**
     * Returns {"$and": [ {"$or": [per-repo groups]}, %s ]}, where the %s slot takes a status
     * condition.
     */
    private String constructBaseConditions() {
        List<String> queryStrings = new ArrayList<>();

        // Builds one $and group per repo (repo or folder match, include/exclude name patterns,
        // cutoff date) and ORs the groups. A repo whose repo condition comes out empty (an
        // unsupported type) adds no group, so its other conditions can't match other repos.
        List<RepoSettings> repoList = Stream.concat(scanAsAServiceModuleConfig.getManagedRepos().stream(), scanAsAServiceModuleConfig.getManagedRemoteRepos().stream()).toList();

        for ( RepoSettings aRepo : repoList ) {
            List<String> baseConditions = new ArrayList<>();
            parseBlockingRepos(baseConditions, getBlockingRepos(aRepo));
            if (baseConditions.isEmpty())
                continue;
            // A null include or exclude set becomes an empty Optional and adds no condition.
            parseAllowedPatterns(baseConditions, Optional.ofNullable(aRepo.getIncludeFileTypes()));
            parseExcludesPatterns(baseConditions, Optional.ofNullable(aRepo.getExcludeFileTypes()));
            parseCutoffDate(baseConditions, scanAsAServiceModuleConfig.getCutoffDateString());
            if (!baseConditions.isEmpty())
                queryStrings.add(String.format(AQL_AND, String.join(", ", baseConditions)));
        }

        String allRepoConditions = String.format(AQL_OR, queryStrings.stream().collect(Collectors.joining(", ")));

        // The %s is inside the argument rather than the format string, so String.format leaves it
        // literal for later filling.
        return String.format(AQL_AND, allRepoConditions + ", %s");
    }

    /**
     * Same shape as constructBaseConditions, but with no include or exclude patterns. It also
     * requires the item name to be manifest.json, so each match stands for one image tag.
     */
    private String constructBaseDockerConditions() {
        List<String> queryStrings = new ArrayList<>();

        List<RepoSettings> repoList = Stream.concat(scanAsAServiceModuleConfig.getManagedDockerRepos().stream(), scanAsAServiceModuleConfig.getManagedRemoteDockerRepos().stream()).toList();

        for ( RepoSettings aRepo : repoList ) {
            List<String> baseConditions = new ArrayList<>();
            parseBlockingRepos(baseConditions, getBlockingRepos(aRepo));
            if (baseConditions.isEmpty())
                continue;
            parseCutoffDate(baseConditions, scanAsAServiceModuleConfig.getCutoffDateString());
            if (!baseConditions.isEmpty())
                queryStrings.add(String.format(AQL_AND, String.join(", ", baseConditions)));
        }

        String allRepoConditions = String.format(AQL_OR, queryStrings.stream().collect(Collectors.joining(", ")));

        return String.format(AQL_AND, allRepoConditions + ", " + "{ \"name\": \"manifest.json\" }, %s");
    }

    /**
     * Lazily expands a repository into repo or repo/folder entries; parseBlockingRepos evaluates
     * the supplier. Trailing slashes are trimmed and a leading slash is not doubled. Example:
     * folder "/libs//" becomes "/libs" and then "myrepo/libs", and folder "libs" also gives
     * "myrepo/libs".
     */
    private Supplier<List<String>> getBlockingRepos(RepoSettings repo) {
        String repoName = repo.getRepoName();

        return () -> {
            if (repo.getFolders() != null && !repo.getFolders().isEmpty()) {
                return repo
                        .getFolders()
                        .stream()
                        .map(folder -> folder.endsWith("/") && folder.length() > 1 ? folder.matches("^/+$") ? "/" : folder.replaceAll("/+$", "") : folder)
                        .map(folder -> folder.startsWith("/") ? repoName + folder : repoName + "/" + folder)
                        .collect(Collectors.toList());
            } else {
                return List.of(repoName);
            }
        };
    }

    /**
     * Returns the default threshold of now minus 24 hours unless the existing list is full. If it
     * is full, the last and oldest item's date is used, but only when that date is not after the
     * threshold. Example: with the limit reached and the last item 30 hours old, its date is used;
     * at 5 hours old, the 24-hour threshold is used.
     */
    private Date parseOldestDate(int limit, Date now, List<ArtifactItem> existingArtifacts) {
        Date defaultThreshold = new Date(now.getTime() - TimeUnit.HOURS.toMillis(24));
        if (limit > existingArtifacts.size() || existingArtifacts.isEmpty() ) {
            return defaultThreshold;
        } else {
            ArtifactItem lastItem = existingArtifacts.get(existingArtifacts.size() - 1);
            return (!Objects.isNull(lastItem) && !Objects.isNull(lastItem.getUpdated()) && !lastItem.getUpdated().after(defaultThreshold)) ? lastItem.getUpdated() : defaultThreshold;
        }
    }

    private void parseBlockingRepos(List<String> baseConditions, Supplier<List<String>> blockingRepos) {
        String condition =
                blockingRepos.get()
                        .stream()
                        .filter(repo -> repo.contains("/") ? repoIsValid(repo.substring(0, repo.indexOf("/"))) : repoIsValid(repo))
                        .map(repo -> {
                            if (repo.contains("/")) {
                                int index = repo.indexOf("/");
                                String base = repo.substring(0, index);
                                String path = repo.substring(index + 1);
                                return "{ \"$and\": [ { \"repo\": \"" + constructRepoName(base) + "\", \"$or\": [ { \"path\": { \"$match\" : \"" + path + "/*" + "\" } }, { \"path\": { \"$eq\" : \"" + path + "\" } }] }" + "] }";
                            } else {
                                return "{ \"repo\": \"" + constructRepoName(repo) + "\" }";
                            }
                        })
                        .collect(Collectors.joining(", "));
        if (StringUtils.isNotBlank(condition))
            baseConditions.add(String.format(AQL_OR, condition));
    }

    private boolean repoIsValid(String repo) {
        // Caches only a resolved type. A failed lookup returns false before the type is stored, so
        // it is tried again on the next call.
        RepoInfo info = repoInfo.computeIfAbsent(repo, key -> new RepoInfo());

        if (Objects.isNull(info.repositoryType)) {
            try {
                String type = repositories.getRepositoryConfiguration(repo).getType();
                // The type text is matched case-insensitively by upper-casing it; any name not in
                // RepositoryType maps to UNKNOWN, which is unsupported.
                info.repositoryType = EnumUtils.getEnum(RepositoryType.class, type.toUpperCase(), RepositoryType.UNKNOWN);
            } catch (Throwable throwable) {
                logger.warn("Could not retrieve repository type for " + repo + ". Thrown message: " + throwable.getMessage());
                return false;
            }
        }

        boolean isValid = info.repositoryType.isSupported;
        if (!isValid)
            logger.info("Repository is not valid type and will be skipped from searches: " + repo);

        return isValid;
    }

    /**
     * Adds "-cache" only when the name appears in the remote or remote-docker lists; local names
     * pass through unchanged.
     */
    private String constructRepoName(String repo) {
        List<RepoSettings> remoteRepoList = Stream.concat(scanAsAServiceModuleConfig.getManagedRemoteRepos().stream(), scanAsAServiceModuleConfig.getManagedRemoteDockerRepos().stream()).collect(Collectors.toList());
        return remoteRepoList.stream().anyMatch(obj -> obj.getRepoName().equals(repo)) ? repo + "-cache" : repo;
    }

    /**
     * Patterns are ORed, so an item name needs to match just one. An empty set yields a blank
     * condition and adds nothing.
     */
    private void parseAllowedPatterns(List<String> baseConditions, Optional<Set<String>> allowedFilenamePatterns) {
        if (allowedFilenamePatterns.isEmpty()) {
            return;
        }
        String condition = allowedFilenamePatterns
                .get()
                .stream()
                .map(pattern -> String.format("{ \"name\": { \"$match\" : \"%s\" } }", pattern))
                .collect(Collectors.joining(", "));
        if (StringUtils.isNotBlank(condition))
            baseConditions.add(String.format(AQL_OR, condition));
    }

    /**
     * Each $nmatch is ANDed, so an item name must match none of the patterns to be kept.
     */
    private void parseExcludesPatterns(List<String> baseConditions, Optional<Set<String>> excludedFilenamePatterns) {
        if (excludedFilenamePatterns.isEmpty()) {
            return;
        }
        String condition = excludedFilenamePatterns
                .get()
                .stream()
                .map(pattern -> String.format("{ \"name\": { \"$nmatch\" : \"%s\" } }", pattern))
                .collect(Collectors.joining(", "));
        if (StringUtils.isNotBlank(condition))
            baseConditions.add(String.format(AQL_AND, condition));
    }

    /**
     * The configured text is inserted as-is into the query and compared with each item's updated
     * field.
     */
    private void parseCutoffDate(List<String> baseConditions, Optional<String> cutoffDateString) {
        if (cutoffDateString.isEmpty()) {
            return;
        }
        baseConditions.add("{ \"updated\": { \"$gt\" : \"" + cutoffDateString.get() + "\" } }");
    }

    /**
     * Each group is deduplicated through a set, so the order of names is unspecified. Remote names
     * get the same "-cache" suffix that constructRepoName adds.
     */
    private String[] parseRepoNames() {
        String[] localRepoList = Stream.of(scanAsAServiceModuleConfig.getManagedRepos(), scanAsAServiceModuleConfig.getManagedDockerRepos())
                .flatMap(repoList -> repoList.stream().map(RepoSettings::getRepoName))
                .collect(Collectors.toSet())
                .toArray(String[]::new);

        String[] remoteRepoList = Stream.of(scanAsAServiceModuleConfig.getManagedRemoteRepos(), scanAsAServiceModuleConfig.getManagedRemoteDockerRepos())
                .flatMap(repoList -> repoList.stream().map(RepoSettings::getRepoName))
                .collect(Collectors.toSet())
                .toArray(String[]::new);

        for (int i = 0; i < remoteRepoList.length; i++) {
            remoteRepoList[i] = remoteRepoList[i] + "-cache";
        }

        return ArrayUtils.addAll(localRepoList, remoteRepoList);
    }

    /**
     * Sorts newest first before distinct, so when equal items occur distinct keeps the first of
     * them. The limit is applied last. Example with limit 2: dates [10:00, 12:00] and [11:00] give
     * [12:00, 11:00].
     */
    private List<ArtifactItem> sortAndLimit(int limit, List<ArtifactItem>... inputs) {
        return Stream.of(inputs)
                .flatMap(Collection::stream)
                .sorted(Comparator.comparing(ArtifactItem::getUpdated).reversed())
                .distinct()
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * A null type means the repository has not yet been resolved.
     */
    private class RepoInfo {
        private RepositoryType repositoryType = null;
    }

    /**
     * Only LOCAL and REMOTE repositories are included in searches; VIRTUAL and any unrecognised
     * type are skipped.
     */
    private enum RepositoryType {
        LOCAL(true),
        REMOTE(true),
        VIRTUAL(false),
        UNKNOWN(false);

        private final boolean isSupported;

        RepositoryType(boolean isSupported) {
            this.isSupported = isSupported;
        }
    }
}
