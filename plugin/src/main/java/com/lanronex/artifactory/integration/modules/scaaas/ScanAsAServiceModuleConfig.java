/*
 * Holds the managed repository lists and cutoff date taken from the integration-server settings.
 * Null lists become empty and a blank cutoff becomes empty, so readers need no null checks.
 */
package com.lanronex.artifactory.integration.modules.scaaas;

import com.lanronex.artifactory.integration.configuration.app.api.RepoSettings;
import com.lanronex.artifactory.integration.configuration.app.api.ServiceSettings;

import embedded.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The managed repositories and cutoff date of the integration-server configuration; absent lists are empty.
 */
public class ScanAsAServiceModuleConfig {
    private final List<RepoSettings> managedRepos;
    private final List<RepoSettings> managedDockerRepos;
    private final List<RepoSettings> managedRemoteRepos;
    private final List<RepoSettings> managedRemoteDockerRepos;
    private final String cutoffDateString;

    public ScanAsAServiceModuleConfig(ServiceSettings serviceSettings) {
        // List.of() is immutable, so a missing list is read as empty and cannot be added to.
        this.managedRepos = Objects.requireNonNullElse(serviceSettings.getManagedRepos(), List.of());
        this.managedDockerRepos = Objects.requireNonNullElse(serviceSettings.getManagedDockerRepos(), List.of());
        this.managedRemoteRepos = Objects.requireNonNullElse(serviceSettings.getManagedRemoteRepos(), List.of());
        this.managedRemoteDockerRepos = Objects.requireNonNullElse(serviceSettings.getManagedRemoteDockerRepos(), List.of());
        this.cutoffDateString = serviceSettings.getCutoffDate();
    }

    public List<RepoSettings> getManagedRepos() {
        return managedRepos;
    }

    public List<RepoSettings> getManagedDockerRepos() {
        return managedDockerRepos;
    }

    public List<RepoSettings> getManagedRemoteRepos() {
        return managedRemoteRepos;
    }

    public List<RepoSettings> getManagedRemoteDockerRepos() {
        return managedRemoteDockerRepos;
    }

    public Optional<String> getCutoffDateString() {
        // Returns the value trimmed; null, "" and "   " all give an empty result.
        return Optional.ofNullable(StringUtils.trimToNull(cutoffDateString));
    }
}
