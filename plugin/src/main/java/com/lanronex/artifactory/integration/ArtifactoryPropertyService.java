/*
 * Wraps Artifactory's Repositories so that properties are always addressed through the plug-in's
 * property enum, which supplies the prefixed name. Writes and deletes are logged at debug level
 * before they happen. Numeric reads turn bad values into an empty result instead of an exception.
 */
package com.lanronex.artifactory.integration;

import embedded.com.synopsys.integration.log.IntLogger;

import java.util.Optional;

import org.artifactory.repo.RepoPath;
import org.artifactory.repo.Repositories;

/**
 * Reads and writes the plug-in's properties on Artifactory items.
 */
public class ArtifactoryPropertyService {
    private final Repositories repositories;

    public ArtifactoryPropertyService(Repositories repositories) {
        this.repositories = repositories;
    }

    public void setProperty(RepoPath repoPath, LanroNexArtifactoryProperty property, String value, IntLogger logger) {
        logger.debug(String.format("Setting property %s to %s on %s", property.getPropertyName(), value, repoPath));
        // The name written is the enum's full prefixed name, e.g. "lanronex.scaaas.scanStatus".
        repositories.setProperty(repoPath, property.getPropertyName(), value);
    }

    public void deleteProperty(RepoPath repoPath, LanroNexArtifactoryProperty property, IntLogger logger) {
        logger.debug(String.format("Removing property %s from %s", property.getPropertyName(), repoPath));
        repositories.deleteProperty(repoPath, property.getPropertyName());
    }

    /**
     * Empty when the property is absent or not a whole number.
     */
    public Optional<Integer> getPropertyAsInteger(RepoPath repoPath, LanroNexArtifactoryProperty property) {
        try {
            // A missing property yields null, which ofNullable turns into empty. A stored "abc" or
            // " 3" makes Integer.valueOf throw, and the catch below also returns empty.
            return Optional.ofNullable(repositories.getProperty(repoPath, property.getPropertyName())).map(Integer::valueOf);
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
