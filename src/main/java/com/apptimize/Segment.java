/*
 * Immutable pair of name and URL, read from and written to JSON under the keys name and url. As a
 * Visitable it hands itself to the visitor and has no children, so a walk ends at it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A segment list named by the metadata: the URL template its member set is fetched from. */
final class Segment implements Visitable {
    private static final String NAME = "name";
    private static final String URL = "url";

    private final String name;
    private final String url;

    Segment(String name, String url) {
        this.name = name;
        this.url = url;
    }

    static Segment fromJson(JSONObject json) throws JSONException {
        // getString throws JSONException when either key is missing, so a segment without a name
        // or a URL is rejected.
        return new Segment(json.getString(NAME), json.getString(URL));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        json.put(URL, url);
        return json;
    }

    String getName() {
        return name;
    }

    String getUrl() {
        return url;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // The visitor's answer goes back to the walk unchanged.
        return visitor.accept(this);
    }

    @Override
    public List<Visitable> getChildren() {
        return Collections.emptyList();
    }
}
