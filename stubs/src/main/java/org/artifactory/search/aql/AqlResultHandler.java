// Stand-in for Artifactory's AQL result callback.
package org.artifactory.search.aql;

@FunctionalInterface
public interface AqlResultHandler {
    void handle(AqlResult result);
}
