/*
 * Carries the settings for talking to the client side scan server: its URL, an HTTP timeout in
 * seconds, and the Gson, Jackson and logging helpers used with it. The nested Builder reads two
 * string properties and checks them in validate by adding messages to a BuilderStatus. In
 * buildWithoutValidation it parses those properties and fills any helper not supplied through the
 * with methods with a fresh default. Keys exposes the property key set that the no-argument
 * Builder starts from.
 */
package com.lanronex.artifactory.integration;

import com.fasterxml.jackson.databind.ObjectMapper;

import embedded.com.google.gson.Gson;
import embedded.com.synopsys.integration.builder.Buildable;
import embedded.com.synopsys.integration.builder.BuilderProperties;
import embedded.com.synopsys.integration.builder.BuilderPropertyKey;
import embedded.com.synopsys.integration.builder.BuilderStatus;
import embedded.com.synopsys.integration.builder.IntegrationBuilder;
import embedded.com.synopsys.integration.exception.IntegrationException;
import embedded.com.synopsys.integration.log.IntLogger;
import embedded.com.synopsys.integration.log.LogLevel;
import embedded.com.synopsys.integration.log.PrintStreamIntLogger;
import embedded.com.synopsys.integration.rest.HttpUrl;
import embedded.com.synopsys.integration.util.Stringable;
import embedded.org.apache.commons.lang3.StringUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.validation.constraints.NotNull;

public class ClientSideScanServiceConfig extends Stringable implements Buildable {
    /**
     * Used when no timeout property is given; 3600 seconds is one hour.
     */
    public static final int DEFAULT_HTTP_TIMEOUT = 3600;

    private final HttpUrl clientSideScanUrl;
    private final Gson gson;
    private final ObjectMapper objectMapper;
    private final IntLogger logger;
    private final int httpTimeout;

    private ClientSideScanServiceConfig(HttpUrl clientSideScanUrl, Gson gson, ObjectMapper objectMapper, IntLogger logger, int httpTimeout) {
        this.clientSideScanUrl = clientSideScanUrl;
        this.gson = gson;
        this.objectMapper = objectMapper;
        this.logger = logger;
        this.httpTimeout = httpTimeout;
    }

    public HttpUrl getClientSideScanUrl() {
        return clientSideScanUrl;
    }

    public Gson getGson() {
        return gson;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public IntLogger getIntLogger() {
        return logger;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public void print() {
        logger.alwaysLog(String.format("--> Client Side Scan URL: %s", clientSideScanUrl));
    }

    /**
     * Keys.KEYS.common is the set handed to BuilderProperties by the no-argument Builder
     * constructor, so it lists exactly the URL and timeout keys.
     */
    public static class Keys {
        public static final Keys KEYS = new Keys();

        public final Set<BuilderPropertyKey> common = new HashSet<>();

        private Keys() {
            this.common.add(Builder.URL_KEY);
            this.common.add(Builder.HTTP_TIMEOUT);
        }
    }

    public static class Builder extends IntegrationBuilder<ClientSideScanServiceConfig> {
        public static final BuilderPropertyKey URL_KEY = new BuilderPropertyKey("LANRONEX_CLIENT_SCAN_URL");
        public static final BuilderPropertyKey HTTP_TIMEOUT = new BuilderPropertyKey("LANRONEX_CLIENT_SCAN_HTTP_TIMEOUT");

        private BuilderProperties builderProperties;
        private Gson gson = null;
        private ObjectMapper objectMapper = null;
        private IntLogger logger = null;

        public Builder() {
            this(Keys.KEYS.common);
        }

        public Builder(Set<BuilderPropertyKey> properties) {
            this.builderProperties = new BuilderProperties(properties);
        }

        protected ClientSideScanServiceConfig buildWithoutValidation() {
            // The URL comes back as an Optional and is unwrapped with orElse(null) below, so a
            // value that cannot become an HttpUrl leaves clientSideScanUrl null instead of
            // stopping the build.
            Optional<HttpUrl> url = HttpUrl.createSafely(this.builderProperties.get(URL_KEY));
            int httpTimeout = DEFAULT_HTTP_TIMEOUT;
            // A blank timeout keeps 3600. A non-numeric one such as "ten" throws
            // IllegalStateException here. A numeric one below 120, such as 60, is used as given,
            // because the 120-second minimum is applied only in validateTimeout.
            if (!StringUtils.isBlank(this.builderProperties.get(HTTP_TIMEOUT))) {
                try {
                    httpTimeout = Integer.parseInt(this.builderProperties.get(HTTP_TIMEOUT));
                } catch (NumberFormatException ex) {
                    throw new IllegalStateException("Invalid value for Client Side Scan HTTP Timeout");
                }
            }

            // Each helper left null by the with methods is replaced with a new default: a plain
            // Gson, a plain ObjectMapper, or a logger writing INFO and above to System.out.
            return new ClientSideScanServiceConfig(url.orElse(null),
                this.gson == null ? new Gson() : this.gson,
                this.objectMapper == null ? new ObjectMapper() : this.objectMapper,
                this.logger == null ? new PrintStreamIntLogger(System.out, LogLevel.INFO) : this.logger,
                httpTimeout
            );
        }

        /**
         * Problems are recorded as messages on builderStatus rather than thrown, and the timeout
         * check runs only when a URL is set.
         */
        protected void validate(BuilderStatus builderStatus) {
            this.validateURL(builderStatus);
            this.validateTimeout(builderStatus);
        }

        public Builder withGson(@NotNull Gson gson) {
            this.gson = gson;
            return this;
        }

        public Builder withObjectMapper(@NotNull ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
            return this;
        }

        public Builder withIntLogger(@NotNull IntLogger logger) {
            this.logger = logger;
            return this;
        }

        public Builder withProperties(@NotNull Set<? extends Map.Entry<String, String>> propertyEntries) {
            this.builderProperties.setProperties(propertyEntries);
            return this;
        }

        /**
         * Prints every tracked property key and value when the logger admits logLevel; it reads
         * the logger field set by withIntLogger, because the default logger is created only at
         * build time.
         */
        public Builder logProperties(LogLevel logLevel) {
            if (this.logger.getLogLevel().isLoggable(logLevel)) {
                this.builderProperties.getProperties().forEach((key, value) -> logger.alwaysLog(String.format("BuilderPropertyKey: %s, value: %s", key, value)));
            }

            return this;
        }

        private void validateURL(BuilderStatus builderStatus) {
            String url;
            // The assignment inside the condition fetches the URL once. Blank URLs skip the check
            // entirely, and a URL that the HttpUrl constructor rejects adds one error message
            // naming it.
            if (!StringUtils.isBlank(url = this.builderProperties.get(URL_KEY))) {
                try {
                    new HttpUrl(url);
                } catch (IntegrationException ex) {
                    builderStatus.addErrorMessage(String.format("The provided Client Side Scan Server URL (%s) is not valid", url));
                }
            }
        }

        private void validateTimeout(BuilderStatus builderStatus) {
            // The timeout is checked only when a URL is present, so with no URL even a non-numeric
            // timeout adds no message here.
            if (!StringUtils.isBlank(this.builderProperties.get(URL_KEY))) {
                if (!StringUtils.isBlank(this.builderProperties.get(HTTP_TIMEOUT))) {
                    String numAsStr = this.builderProperties.get(HTTP_TIMEOUT);
                    try {
                        int httpTimeout = Integer.parseInt(numAsStr);
                        // The minimum is 120 seconds: "90" adds an error message citing 90 and
                        // 120, "120" passes, and a non-integer such as "2m" lands in the catch
                        // below.
                        if (httpTimeout < 120) {
                            builderStatus.addErrorMessage(String.format("The provided value for Client Side Scan HTTP Timeout (%d) should be greater than or equal to the minimum timeout of (%d) seconds", httpTimeout, 120));
                        }
                    } catch (NumberFormatException ex) {
                        builderStatus.addErrorMessage(String.format("The provided value for Client Side Scan HTTP Timeout (%s) is not valid", numAsStr));
                    }
                }
            }
        }
    }
}
