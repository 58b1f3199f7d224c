/*
 * Builds the JSON body of a new scan request from an artifact's fields and a client-side scan
 * flag.
 */
package com.lanronex.artifactory.integration;

import embedded.com.synopsys.integration.rest.body.BodyContent;
import embedded.com.synopsys.integration.rest.body.StringBodyContent;
import embedded.org.apache.http.entity.ContentType;

/**
 * The body of a new artifact scan request sent to LanroNex.
 */
public record ArtifactScanRequest(String repo, String path, String name, Long size, boolean dockerImage, boolean clientSideScan) {

    public static BodyContent fromArtifact(ArtifactItem artifact, ContentType contentType, boolean clientSideScanEnabled) {
        ArtifactScanRequest request = new ArtifactScanRequest(artifact.getRepo(), artifact.getPath(), artifact.getName(), artifact.getSize(), artifact.isDockerImage(), clientSideScanEnabled);
        // The request is turned into a JSON tree by the shared object mapper, then sent as a
        // string body with the caller's content type. The client-side flag comes from the caller,
        // not from the artifact.
        return new StringBodyContent(JsonUtil.getObjectMapper().valueToTree(request).toString(), contentType);
    }
}
