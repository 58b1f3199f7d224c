/*
 * Holds the maximum number of results an artifact search may return, read from the plugin's
 * configuration properties with a fallback of 100. Instances come only from createFromProperties
 * or the shared default constant. Range checking happens later, when validate writes into a
 * PropertyGroupReport, not at construction.
 */
package com.lanronex.artifactory.integration;

import com.lanronex.artifactory.integration.configuration.ConfigurationPropertyManager;
import com.lanronex.artifactory.integration.configuration.ConfigurationValidator;
import com.lanronex.artifactory.integration.configuration.GeneralProperty;
import com.lanronex.artifactory.integration.configuration.model.PropertyGroupReport;
import com.google.common.base.MoreObjects;

import embedded.com.synopsys.integration.log.IntLogger;
import embedded.com.synopsys.integration.log.LogLevel;

import java.util.Objects;

import javax.validation.constraints.NotNull;

public class ArtifactSearcherConfig extends ConfigurationValidator {

    public static final int ARTIFACT_SEARCHER_LIMIT_DEFAULT = 100;

    public static final ArtifactSearcherConfig ARTIFACT_SEARCHER_CONFIG_DEFAULT = new ArtifactSearcherConfig(ARTIFACT_SEARCHER_LIMIT_DEFAULT);

    public static ArtifactSearcherConfig createFromProperties(ConfigurationPropertyManager configurationPropertyManager) {
        Integer searchLimit = configurationPropertyManager.getIntegerProperty(GeneralProperty.ARTIFACTORY_SEARCHER_VALUE);
        // A missing property yields null here and falls back to 100, while any present integer,
        // even zero or negative, is kept as is and only flagged later by validate.
        return new ArtifactSearcherConfig(searchLimit == null ? ARTIFACT_SEARCHER_LIMIT_DEFAULT : searchLimit);
    }

    private final int artifactSearcherLimit;

    private ArtifactSearcherConfig(int artifactSearcherLimit) {
        this.artifactSearcherLimit = artifactSearcherLimit;
    }

    public int getArtifactSearcherLimit() {
        return artifactSearcherLimit;
    }

    @Override
    public void validate(PropertyGroupReport propertyGroupReport) {
        // Accepts 1 through Integer.MAX_VALUE, so a configured 0 is reported against the searcher
        // property while a configured 250 passes.
        validateInteger(propertyGroupReport, GeneralProperty.ARTIFACTORY_SEARCHER_VALUE, artifactSearcherLimit, 1, Integer.MAX_VALUE);
    }

    public void logProperties(@NotNull IntLogger logger, @NotNull LogLevel logLevel) {
        Objects.requireNonNull(logger, "Valid IntLogger must be provided");
        Objects.requireNonNull(logLevel, "Valid LogLevel must be provided");

        // Logs only when the logger's own level admits the requested level, and then writes the
        // toString form once through alwaysLog.
        if (logger.getLogLevel().isLoggable(logLevel)) {
            logger.alwaysLog(toString());
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                   .omitNullValues()
                   .add("artifactSearcherLimit", artifactSearcherLimit)
                   .toString();
    }
}
