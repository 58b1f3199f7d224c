// Stand-in for the client SDK's builder property key: a named key, equal by name.
package embedded.com.synopsys.integration.builder;

import java.util.Objects;

public class BuilderPropertyKey {
    private final String key;

    public BuilderPropertyKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BuilderPropertyKey other && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
