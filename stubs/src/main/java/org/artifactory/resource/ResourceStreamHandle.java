// Stand-in for Artifactory's ResourceStreamHandle: an item's content stream.
package org.artifactory.resource;

import java.io.Closeable;
import java.io.InputStream;

public interface ResourceStreamHandle extends Closeable {
    // The same stream on every call.
    InputStream getInputStream();
}
