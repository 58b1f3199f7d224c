// Stand-in for Artifactory's RepoPath: an item's address, a repository key plus the path inside it.
package org.artifactory.repo;

public interface RepoPath {
    String getRepoKey();

    // Path in the repository including the name; "" for the repository root.
    String getPath();

    String getName();

    boolean isFolder();
}
