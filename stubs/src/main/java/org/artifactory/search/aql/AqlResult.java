// Stand-in for Artifactory's AQL result: the rows, each a map of field name to value.
package org.artifactory.search.aql;

import java.util.Map;

public interface AqlResult extends Iterable<Map<String, Object>> {
}
