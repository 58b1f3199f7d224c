/*
 * Holds one artifact found by the searcher as an immutable value: repository key, path, name,
 * optional size, last update and a Docker flag. getFullPath joins repository, path and name into
 * the repository path that properties are read and written on. equals and hashCode cover all six
 * fields.
 */
package com.lanronex.artifactory.integration;

import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.Objects;

/**
 * An artifact found by the searcher; for a Docker image the path is the image and the name is the tag.
 */
public class ArtifactItem {
    private final String repo;
    private final String path;
    private final String name;
    /**
     * Boxed, so the size may be null; toString leaves null fields out.
     */
    private final Long size;
    private final Date updated;
    /**
     * Chooses between the Docker zip and the plain artifact zip when the module submits a scan.
     */
    private final boolean dockerImage;

    public ArtifactItem(String repo, String path, String name, Long size, Date updated, boolean dockerImage) {
        this.repo = repo;
        this.path = path;
        this.name = name;
        this.size = size;
        this.updated = updated;
        this.dockerImage = dockerImage;
    }

    public String getRepo() {
        return repo;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    public Date getUpdated() {
        return updated;
    }

    public boolean isDockerImage() {
        return dockerImage;
    }

    /**
     * repo/path/name, where the path "." stands for the repository root and is left out.
     */
    public String getFullPath() {
        // For example, repo "libs", path "." and name "a.jar" give "libs/a.jar", while path
        // "com/x" gives "libs/com/x/a.jar".
        return ".".equals(path) ? repo + "/" + name : String.join("/", repo, path, name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArtifactItem that)) return false;
        // Size and update time take part, so the same path seen with a different size is a
        // different item.
        return dockerImage == that.dockerImage &&
                Objects.equals(repo, that.repo) &&
                Objects.equals(path, that.path) &&
                Objects.equals(name, that.name) &&
                Objects.equals(size, that.size) &&
                Objects.equals(updated, that.updated);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields equals compares, so equal items share a hash.
        return Objects.hash(repo, path, name, size, updated, dockerImage);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("repo", repo)
                .add("path", path)
                .add("name", name)
                .add("size", size)
                .add("updated", updated)
                .add("dockerImage", dockerImage)
                .toString();
    }
}
