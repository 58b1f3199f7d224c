// Stand-in for Artifactory's Searches service: AQL queries and search by properties.
package org.artifactory.search;

import com.google.common.collect.SetMultimap;

import java.util.List;

import org.artifactory.repo.RepoPath;
import org.artifactory.search.aql.AqlResultHandler;

public interface Searches {
    void aql(String query, AqlResultHandler handler);

    // A null value in the multimap matches any value of that key.
    List<RepoPath> itemsByProperties(SetMultimap<String, String> properties, String... repoKeys);
}
