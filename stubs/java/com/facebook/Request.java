// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: a Graph request answered locally. A POST (such as a like at "/me/og.likes") from an
// open session gets {"id": ...} with an id made from what was sent; any other request gets a
// response whose graph object is null.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.TreeSet;
import java.util.UUID;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /** Answers now and hands the response to the callback on the UI thread. */
    public void executeAsync() {
        final Response response = new Response(answer());
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
        }
    }

    private GraphObject answer() {
        String token = session == null ? null : session.getAccessToken();
        if (token == null || httpMethod != HttpMethod.POST) {
            return null;
        }
        StringBuilder sent = new StringBuilder(token).append(' ').append(graphPath);
        if (parameters != null) {
            for (String key : new TreeSet<>(parameters.keySet())) {
                sent.append(' ').append(key).append('=').append(parameters.getString(key));
            }
        }
        String id = UUID.nameUUIDFromBytes(sent.toString().getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").substring(0, 16);
        try {
            return new GraphObject(new JSONObject().put("id", id));
        } catch (JSONException e) {
            return null;
        }
    }
}
