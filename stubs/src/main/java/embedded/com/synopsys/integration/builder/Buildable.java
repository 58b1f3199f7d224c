// Stand-in for the client SDK's Buildable marker interface.
package embedded.com.synopsys.integration.builder;

public interface Buildable {
}
