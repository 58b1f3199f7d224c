// Stand-in for the client SDK's IntegrationBuilder: validate, then build.
package embedded.com.synopsys.integration.builder;

public abstract class IntegrationBuilder<T> {
    protected abstract T buildWithoutValidation();

    protected abstract void validate(BuilderStatus builderStatus);

    public T build() {
        BuilderStatus status = new BuilderStatus();
        validate(status);
        if (!status.isValid()) {
            throw new IllegalArgumentException(status.getFullErrorMessage());
        }
        return buildWithoutValidation();
    }
}
