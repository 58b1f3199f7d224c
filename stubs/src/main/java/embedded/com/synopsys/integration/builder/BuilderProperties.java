// Stand-in for the client SDK's BuilderProperties: values for a fixed set of keys.
package embedded.com.synopsys.integration.builder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BuilderProperties {
    private final Map<BuilderPropertyKey, String> values = new HashMap<>();

    // The key set is copied: later changes to the given set do not affect this instance.
    public BuilderProperties(Set<BuilderPropertyKey> keys) {
        keys.forEach(key -> values.put(key, null));
    }

    public String get(BuilderPropertyKey key) {
        return values.get(key);
    }

    // Entries whose name is not one of the keys are ignored; keys absent from the entries keep their value.
    public void setProperties(Set<? extends Map.Entry<String, String>> entries) {
        for (Map.Entry<String, String> entry : entries) {
            BuilderPropertyKey key = new BuilderPropertyKey(entry.getKey());
            if (values.containsKey(key)) {
                values.put(key, entry.getValue());
            }
        }
    }

    public Map<BuilderPropertyKey, String> getProperties() {
        return new HashMap<>(values);
    }
}
