/*
 * Exercises ArtifactSearcher against an in-memory Artifactory built from real files in a temp
 * folder. setUp writes the repository list, wraps the folder, and passes the same
 * InMemoryArtifactory twice to the searcher, with module settings whose cutoff is 30 days back.
 * Tests then create files with chosen ages and scaaas properties. They check which artifacts come
 * back for scanning, which are still processing, and which path holds a lightweight BOM id.
 */
package com.lanronex.artifactory.integration;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.artifactory.repo.RepoPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.artifactory.InMemoryArtifactory;

import static com.lanronex.artifactory.integration.TestRepos.ago;
import static com.lanronex.artifactory.integration.TestRepos.file;
import static com.lanronex.artifactory.integration.TestRepos.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArtifactSearcherTest {
    /**
     * libs is managed only under folder com, for *.jar minus *-sources.jar; virt is a virtual
     * repository, files of remote are found under remote-cache, and %s takes the cutoff date.
     */
    private static final String SETTINGS = """
            { "managedRepos": [ { "repoName": "libs", "folders": ["com"], "includeFileTypes": ["*.jar"], "excludeFileTypes": ["*-sources.jar"] },
                                { "repoName": "virt" } ],
              "managedDockerRepos": [ { "repoName": "docker-local" }, { "repoName": "virt" } ], "managedRemoteRepos": [ { "repoName": "remote" } ],
              "cutoffDate": "%s" }""";

    @TempDir
    Path root;
    private InMemoryArtifactory artifactory;
    private ArtifactSearcher searcher;

    @BeforeEach
    void setUp() throws IOException {
        TestRepos.repositories(root);
        artifactory = new InMemoryArtifactory(root);
        // ago(30 * 24 * 60) is 43200 minutes, a cutoff 30 days back, so a file modified 60 days
        // ago falls before it.
        searcher = new ArtifactSearcher(artifactory, artifactory, TestRepos.moduleConfig(String.format(SETTINGS, ago(30 * 24 * 60))));
    }

    private List<String> fullPaths(List<ArtifactItem> artifacts) {
        return artifacts.stream().map(ArtifactItem::getFullPath).toList();
    }

    @Test
    void findsNewStuckRetryableAndChangedArtifactsNewestFirstUpToTheLimit() {
        // Expected picks: new.jar has no scan properties, changed.jar was modified 20 minutes ago
        // but last scanned 300 minutes ago, stuck.jar has been PROCESSING for 180 minutes,
        // failed3.jar has 3 failures, and failed4old.jar has 4 failures last updated 49 hours ago.
        file(root, "libs/com/new.jar", 1);
        file(root, "libs/com/changed.jar", 20);
        properties(artifactory, "libs/com/changed.jar", "scaaas.scanStatus", "SUCCESS", "scaaas.lastUpdate", ago(300));
        file(root, "libs/com/stuck.jar", 30);
        properties(artifactory, "libs/com/stuck.jar", "scaaas.scanStatus", "PROCESSING", "scaaas.lastUpdate", ago(180));
        file(root, "libs/com/failed3.jar", 40);
        properties(artifactory, "libs/com/failed3.jar", "scaaas.scanStatus", "FAILED", "scaaas.failedCount", "3", "scaaas.lastUpdate", ago(60));
        file(root, "libs/com/failed4old.jar", 50);
        properties(artifactory, "libs/com/failed4old.jar", "scaaas.scanStatus", "FAILED", "scaaas.failedCount", "4", "scaaas.lastUpdate", ago(49 * 60));

        // Every file from here on is expected to be skipped. The reasons are: unchanged since
        // success, four failures an hour ago, a scan just started, an unmanaged repo, a virtual
        // repo, a sources jar, a non-jar, a folder outside com, and an age past the cutoff.
        file(root, "libs/com/unchanged.jar", 120);
        properties(artifactory, "libs/com/unchanged.jar", "scaaas.scanStatus", "SUCCESS", "scaaas.lastUpdate", ago(60));
        file(root, "libs/com/failed4recent.jar", 10);
        properties(artifactory, "libs/com/failed4recent.jar", "scaaas.scanStatus", "FAILED", "scaaas.failedCount", "4", "scaaas.lastUpdate", ago(60));
        file(root, "libs/com/processing.jar", 10);
        properties(artifactory, "libs/com/processing.jar", "scaaas.scanStatus", "PROCESSING", "scaaas.lastUpdate", ago(0));
        file(root, "other/com/unmanaged.jar", 10);
        file(root, "virt/com/virtual.jar", 10);
        file(root, "libs/com/lib-sources.jar", 10);
        file(root, "libs/com/readme.txt", 10);
        file(root, "libs/top/outside.jar", 10);
        file(root, "libs/com/ancient.jar", 60 * 24 * 60);

        assertEquals(List.of("libs/com/new.jar", "libs/com/changed.jar", "libs/com/stuck.jar", "libs/com/failed3.jar", "libs/com/failed4old.jar"),
                fullPaths(searcher.findArtifactsToScan(10)));
        // A limit of 2 keeps only the two newest, modified 1 and 20 minutes ago.
        assertEquals(List.of("libs/com/new.jar", "libs/com/changed.jar"), fullPaths(searcher.findArtifactsToScan(2)));
    }

    @Test
    void findsADockerTagThroughItsManifestAndARemoteRepositoryThroughItsCache() {
        file(root, "docker-local/app/1.0/manifest.json", 5);
        file(root, "docker-local/app/1.0/layer.tar", 5);
        file(root, "remote-cache/com/remote.jar", 10);
        file(root, "other/app/1.0/manifest.json", 5);

        List<ArtifactItem> artifacts = searcher.findArtifactsToScan(10);

        // The docker tag is reported as its folder docker-local/app/1.0, not its files, and the
        // cached file under the remote repository's name; the manifest in the unmanaged repo other
        // is ignored.
        assertEquals(List.of("docker-local/app/1.0", "remote/com/remote.jar"), fullPaths(artifacts));
        assertEquals("app", artifacts.get(0).getPath());
        assertTrue(artifacts.get(0).isDockerImage());
        assertEquals(List.of(false), artifacts.stream().skip(1).map(ArtifactItem::isDockerImage).toList());
    }

    @Test
    void findsProcessingScansOnly() {
        file(root, "libs/com/a.jar", 5);
        file(root, "libs/com/b.jar", 5);
        properties(artifactory, "libs/com/a.jar", "scaaas.scanStatus", "PROCESSING", "scaaas.scanId", "s1");
        properties(artifactory, "libs/com/b.jar", "scaaas.scanStatus", "SUCCESS", "scaaas.scanId", "s2");

        // Only the PROCESSING entry comes back, rendered as repo key plus path.
        assertEquals(List.of("libs/com/a.jar"), searcher.findProcessingScans().stream().map(p -> p.getRepoKey() + "/" + p.getPath()).toList());
    }

    @Test
    void findsTheArtifactOfALightweightBomPreferringTheImageFolder() {
        file(root, "libs/com/a.jar", 5);
        file(root, "docker-local/app/1.0/manifest.json", 5);
        properties(artifactory, "libs/com/a.jar", "scaaas.lwBomId", "bom-a");
        // The BOM id sits on both the tag folder and its manifest; the folder is expected to win.
        properties(artifactory, "docker-local/app/1.0/", "scaaas.lwBomId", "bom-image");
        properties(artifactory, "docker-local/app/1.0/manifest.json", "scaaas.lwBomId", "bom-image");

        assertEquals("a.jar", searcher.findArtifactByLwBomId("bom-a").map(RepoPath::getName).orElseThrow());
        Optional<RepoPath> image = searcher.findArtifactByLwBomId("bom-image");
        assertEquals("app/1.0", image.map(RepoPath::getPath).orElseThrow());
        assertTrue(image.get().isFolder());
        assertTrue(searcher.findArtifactByLwBomId("bom-none").isEmpty());
    }
}
