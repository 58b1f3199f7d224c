// Stand-in for the client SDK's BuilderStatus: collects validation errors.
package embedded.com.synopsys.integration.builder;

import java.util.ArrayList;
import java.util.List;

public class BuilderStatus {
    private final List<String> errorMessages = new ArrayList<>();

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public boolean isValid() {
        return errorMessages.isEmpty();
    }

    public String getFullErrorMessage() {
        return String.join(" ", errorMessages);
    }
}
