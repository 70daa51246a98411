// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: the permissions the app asks for, with their Graph names.
package com.sromku.simple.fb;

public enum Permission {

    PUBLISH_ACTION("publish_actions");

    /** Whether a permission lets the app read data or publish on the user's behalf. */
    public enum Type {
        READ,
        PUBLISH
    }

    private final String value;

    Permission(String value) {
        this.value = value;
    }

    /** The permission's Graph name, e.g. "publish_actions". */
    public String getValue() {
        return value;
    }
}
