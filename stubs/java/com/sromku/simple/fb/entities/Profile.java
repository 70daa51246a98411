// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: the signed-in user's profile, filled from the local account.
package com.sromku.simple.fb.entities;

public class Profile {

    private final String id;
    private final String name;
    private final String firstName;
    private final String lastName;
    private final String email;

    public Profile(String id, String name, String firstName, String lastName, String email) {
        this.id = id;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "Profile{id=" + id + ", name=" + name + ", email=" + email + "}";
    }
}
