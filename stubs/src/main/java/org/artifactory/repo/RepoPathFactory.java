// Stand-in for Artifactory's RepoPathFactory: builds RepoPath values from "repo/a/b.jar" (a trailing "/" marks a folder).
package org.artifactory.repo;

public final class RepoPathFactory {
    private RepoPathFactory() {
    }

    public static RepoPath create(String fullPath) {
        String p = fullPath.replaceAll("/+$", "");
        int i = p.indexOf('/');
        return i < 0 ? create(p, "", fullPath.endsWith("/")) : create(p.substring(0, i), p.substring(i + 1), fullPath.endsWith("/"));
    }

    public static RepoPath create(String repoKey, String path, boolean folder) {
        return new Value(repoKey, path, folder);
    }

    private record Value(String repoKey, String path, boolean folder) implements RepoPath {
        public String getRepoKey() {
            return repoKey;
        }

        public String getPath() {
            return path;
        }

        public String getName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        public boolean isFolder() {
            return folder;
        }

        @Override
        public String toString() {
            return repoKey + "/" + path;
        }
    }
}
