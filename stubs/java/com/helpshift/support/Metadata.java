// Stand-in for the Helpshift SDK's Metadata: custom metadata and tags sent with a support session.
package com.helpshift.support;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Metadata {
    public final Map<String, Object> data;
    public final List<String> tags;

    public Metadata(Map<String, Object> data, String[] tags) {
        this.data = data != null ? new LinkedHashMap<>(data) : new LinkedHashMap<String, Object>();
        this.tags = tags != null ? Arrays.asList(tags.clone()) : Collections.<String>emptyList();
    }

    @Override
    public String toString() {
        return "Metadata{data=" + data + ", tags=" + tags + "}";
    }
}
