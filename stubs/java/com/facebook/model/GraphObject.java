// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: the JSON body of a local Graph answer.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return "GraphObject" + json;
    }
}
