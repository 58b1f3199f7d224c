/*
 * Carries the outcome of uploading one artifact for scanning: a required UploadResponse plus an
 * optional scan ID, artifact item and message, where the Optional getters return empty for null
 * components.
 */
package com.lanronex.artifactory.integration.scan;

import com.lanronex.artifactory.integration.ArtifactItem;
import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

public record ArtifactUploadResponse(
        @Nullable String artifactScanId,
        @Nullable ArtifactItem artifactItem,
        @NotNull UploadResponse response,
        @Nullable String msg){

    public Optional<String> getArtifactScanId() {
        return Optional.ofNullable(artifactScanId);
    }

    public Optional<ArtifactItem> getArtifactItem() {
        return Optional.ofNullable(artifactItem);
    }

    public Optional<String> getMsg() {
        return Optional.ofNullable(msg);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Pattern matching binds that only for another ArtifactUploadResponse, so any other type,
        // including null, is unequal.
        if (!(o instanceof ArtifactUploadResponse that)) return false;
        // Response is compared by identity and the rest with Objects.equals, so two null scan IDs
        // count as equal.
        return Objects.equals(artifactScanId, that.artifactScanId) &&
                Objects.equals(artifactItem, that.artifactItem) &&
                response == that.response &&
                Objects.equals(msg, that.msg);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactScanId, artifactItem, response, msg);
    }

    @Override
    public String toString() {
        // Null components are left out, so a response-only instance prints just its response.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("artifactScanId", artifactScanId)
                .add("artifactItem", artifactItem)
                .add("response", response)
                .add("msg", msg)
                .toString();
    }

    @NotNull
    public UploadResponse response() {
        return response;
    }
}
