// Stand-in for the client SDK's Stringable: toString lists the object's fields by reflection.
package embedded.com.synopsys.integration.util;

import embedded.org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public abstract class Stringable {
    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
