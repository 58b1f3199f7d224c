package com.lanronex.artifactory.integration.configuration.app.api;

import java.util.List;
import java.util.Set;

/**
 * One managed repository of the integration-server configuration; the file-type sets may be null.
 */
public class RepoSettings {
    /**
     * Every getter returns the field as held, with no default for a missing value.
     */
    private String repoName;
    private List<String> folders;
    private Set<String> includeFileTypes;
    private Set<String> excludeFileTypes;

    public String getRepoName() {
        return repoName;
    }

    public List<String> getFolders() {
        return folders;
    }

    public Set<String> getIncludeFileTypes() {
        return includeFileTypes;
    }

    public Set<String> getExcludeFileTypes() {
        return excludeFileTypes;
    }
}
