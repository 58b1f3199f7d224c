/*
 * Checks the zips ZipUtil writes for a single artifact and for a docker tag, reading every entry
 * back into a name-to-content map. Each test file's content is its own full path, so each map
 * value shows which stored file went into which entry.
 */
package com.lanronex.artifactory.integration;

import embedded.com.synopsys.integration.log.LogLevel;
import embedded.com.synopsys.integration.log.PrintStreamIntLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.artifactory.InMemoryArtifactory;

import static com.lanronex.artifactory.integration.TestRepos.file;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ZipUtilTest {
    private static final PrintStreamIntLogger LOGGER = new PrintStreamIntLogger(System.out, LogLevel.INFO);

    @TempDir
    Path root;

    /**
     * LinkedHashMap keeps zip order, though comparing against Map.of checks content only.
     */
    private static Map<String, String> entries(File zip) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // getNextEntry returns null after the last entry, and readAllBytes reads only the
            // current entry's data.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void artifactZipHoldsTheFileAndDockerZipEveryFileOfTheTag() throws Exception {
        TestRepos.repositories(root);
        file(root, "libs/com/a.jar", 5);
        file(root, "docker-local/app/1.0/manifest.json", 5);
        file(root, "docker-local/app/1.0/layer.tar", 5);
        InMemoryArtifactory artifactory = new InMemoryArtifactory(root);

        // 14L equals the file's byte length, since its content libs/com/a.jar has 14 characters.
        ArtifactItem jar = new ArtifactItem("libs", "com", "a.jar", 14L, null, false);
        File jarZip = ZipUtil.createTempZipFile(jar, LOGGER);
        ZipUtil.createArtifactZip(jar, artifactory, jarZip, LOGGER);
        // The jar entry keeps the full path, repository name included.
        assertEquals(Map.of("libs/com/a.jar", "libs/com/a.jar"), entries(jarZip));

        ArtifactItem image = new ArtifactItem("docker-local", "app", "1.0", null, null, true);
        File imageZip = ZipUtil.createTempZipFile(image, LOGGER);
        ZipUtil.createDockerZip(image, ZipUtil.findDockerImageFilesToArchive(image, artifactory, LOGGER), artifactory, imageZip, LOGGER);
        // Image entries drop the repository key and keep path/tag/file, and both files of the tag
        // are included.
        assertEquals(Map.of("app/1.0/layer.tar", "docker-local/app/1.0/layer.tar", "app/1.0/manifest.json", "docker-local/app/1.0/manifest.json"), entries(imageZip));
        jarZip.delete();
        imageZip.delete();
    }
}
