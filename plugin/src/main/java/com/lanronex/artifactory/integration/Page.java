/*
 * Wraps the items array of a JSON page as a typed list, which Jackson builds through the annotated
 * constructor.
 */
package com.lanronex.artifactory.integration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckView;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Page<T> extends BlackDuckView {

    private final List<T> items;

    @JsonCreator
    public Page(@JsonProperty("items") List<T> items) {
        // An absent or null items field becomes an empty list, so getItems never returns null.
        this.items = Objects.requireNonNullElse(items, Collections.emptyList());
    }

    public List<T> getItems() {
        return items;
    }
}
