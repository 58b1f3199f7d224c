// Stand-in for Artifactory's Repositories service: item properties, repository configuration, content and children.
package org.artifactory.repo;

import java.util.List;

import org.artifactory.fs.ItemInfo;
import org.artifactory.resource.ResourceStreamHandle;

public interface Repositories {
    // null when absent
    String getProperty(RepoPath repoPath, String key);

    void setProperty(RepoPath repoPath, String key, String value);

    void deleteProperty(RepoPath repoPath, String key);

    // null for an unknown key
    RepositoryConfiguration getRepositoryConfiguration(String repoKey);

    ResourceStreamHandle getContent(RepoPath repoPath);

    List<ItemInfo> getChildren(RepoPath repoPath);
}
