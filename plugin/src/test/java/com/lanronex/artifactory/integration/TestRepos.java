/*
 * Helpers that lay out repositories on disk for InMemoryArtifactory and read or write lanronex
 * properties through the Repositories API. Tests call repositories first, then file to create
 * artifacts with chosen ages, and properties and property to seed and check scan annotations.
 */
package com.lanronex.artifactory.integration;

import com.lanronex.artifactory.integration.configuration.app.api.ServiceSettings;
import com.lanronex.artifactory.integration.modules.scaaas.ScanAsAServiceModuleConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.artifactory.repo.RepoPathFactory;
import org.artifactory.repo.Repositories;

/**
 * Builds repository folders for the in-memory Artifactory in a test's temp dir.
 */
public final class TestRepos {
    /**
     * One line per repository, name=kinds: local, virtual or remote, with docker added for the
     * image repository.
     */
    public static final String REPOSITORIES = "libs=local\nother=local\nvirt=virtual\ndocker-local=local,docker\nremote=remote\n";

    private TestRepos() {
    }

    public static Path repositories(Path root) throws IOException {
        return Files.writeString(root.resolve("repositories.properties"), REPOSITORIES);
    }

    /**
     * A file whose content is its own path, modified the given minutes ago.
     */
    public static void file(Path root, String fullPath, long minutesAgo) {
        try {
            Path file = root.resolve(fullPath);
            // Parent folders are created first so deep paths such as libs/com/a.jar work on an
            // empty root.
            Files.createDirectories(file.getParent());
            Files.writeString(file, fullPath);
            // The time is set after writing, since writing resets it; minutesAgo 0 gives roughly
            // now.
            Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(Duration.ofMinutes(minutesAgo))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String ago(long minutes) {
        // Gives the instant that many minutes back as a DateTimeManager string, the form the tests
        // use for lastUpdate properties and the cutoffDate setting.
        return DateTimeManager.getStringFromDateWithZone(new Date(System.currentTimeMillis() - Duration.ofMinutes(minutes).toMillis()));
    }

    /**
     * Sets properties given as name/value pairs, the names without their "lanronex." prefix.
     */
    public static void properties(Repositories repositories, String fullPath, String... namesAndValues) {
        // Pairs are read two at a time; an odd count makes the last name index past the array end
        // and throws.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            repositories.setProperty(RepoPathFactory.create(fullPath), "lanronex." + namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    public static String property(Repositories repositories, String fullPath, LanroNexArtifactoryProperty property) {
        // Reads by the enum's property name as it stands, with no prefix added, unlike properties.
        return repositories.getProperty(RepoPathFactory.create(fullPath), property.getPropertyName());
    }

    public static ScanAsAServiceModuleConfig moduleConfig(String serviceSettingsJson) throws IOException {
        return new ScanAsAServiceModuleConfig(JsonUtil.getObjectMapper().readValue(serviceSettingsJson, ServiceSettings.class));
    }
}
