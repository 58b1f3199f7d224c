/*
 * Carries the integration-server settings fetched from LanroNex: the id, four lists of managed
 * repositories and a cutoff date. Any list may be null, and ScanAsAServiceModuleConfig replaces a
 * null list with an empty one.
 */
package com.lanronex.artifactory.integration.configuration.app.api;

import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckView;

import java.util.List;

/**
 * The integration-server configuration that the LanroNex server holds for this Artifactory.
 */
public class ServiceSettings extends BlackDuckView {
    /**
     * Passed to the scan service as the integration server's id when the module is built.
     */
    private String id;
    private List<RepoSettings> managedRepos;
    private List<RepoSettings> managedDockerRepos;
    private List<RepoSettings> managedRemoteRepos;
    private List<RepoSettings> managedRemoteDockerRepos;
    /**
     * Kept as the raw string; ScanAsAServiceModuleConfig treats a blank value as absent.
     */
    private String cutoffDate;

    public String getId() {
        return id;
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

    public String getCutoffDate() {
        return cutoffDate;
    }
}
