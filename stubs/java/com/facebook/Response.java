// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: the local answer to a Graph request.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject graphObject;

    Response(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    /** The answer's body, or null when the request was not answered (no open session). */
    public GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "Response{graphObject=" + graphObject + "}";
    }
}
