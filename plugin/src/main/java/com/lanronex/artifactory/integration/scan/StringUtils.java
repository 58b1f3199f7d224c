package com.lanronex.artifactory.integration.scan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringUtils {
    /**
     * No anchors or word boundaries, so a UUID inside a path or URL still matches.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * The first UUID in the text, or null when there is none.
     */
    public static String parseFirstUuid(String text) {
        // A null text throws NullPointerException from Pattern.matcher.
        Matcher matcher = UUID_PATTERN.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }
}
