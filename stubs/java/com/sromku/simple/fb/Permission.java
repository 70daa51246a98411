// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: the permissions the app asks for, with their Graph names.
package com.sromku.simple.fb;

public enum Permission {

    PUBLISH_ACTION("publish_actions", Type.PUBLISH);

    /** Whether a permission lets the app read data or publish on the user's behalf. */
    public enum Type {
        READ,
        PUBLISH
    }

    private final String value;
    private final Type type;

    Permission(String value, Type type) {
        this.value = value;
        this.type = type;
    }

    /** The permission's Graph name, e.g. "publish_actions". */
    public String getValue() {
        return value;
    }

    public Type getType() {
        return type;
    }
}
