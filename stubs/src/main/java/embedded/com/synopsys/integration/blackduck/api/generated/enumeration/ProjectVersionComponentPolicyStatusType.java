// Stand-in for the client SDK's component policy status enum (worst last).
package embedded.com.synopsys.integration.blackduck.api.generated.enumeration;

public enum ProjectVersionComponentPolicyStatusType {
    NOT_IN_VIOLATION, IN_VIOLATION
}
