// Stand-in for Artifactory's ItemInfo: a file or folder as listed among a folder's children.
package org.artifactory.fs;

import org.artifactory.repo.RepoPath;

public interface ItemInfo {
    RepoPath getRepoPath();

    // The parent folder's path in the repository.
    String getRelPath();

    String getName();
}
