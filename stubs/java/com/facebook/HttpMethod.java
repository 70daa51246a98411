// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: the HTTP method of a Graph request.
package com.facebook;

public enum HttpMethod {
    POST
}
