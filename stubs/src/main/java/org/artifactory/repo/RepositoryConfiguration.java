// Stand-in for Artifactory's repository configuration: the repository type and its Docker flag.
package org.artifactory.repo;

public interface RepositoryConfiguration {
    // "local", "remote" or "virtual"
    String getType();

    boolean isEnableDockerSupport();
}
