// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: reads the one local account from the class-path resource /facebook-account.properties.
package com.sromku.simple.fb;

import com.sromku.simple.fb.entities.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

final class LocalAccount {

    static final String RESOURCE = "/facebook-account.properties";

    private static Properties properties;

    private LocalAccount() {
    }

    /** The account's settings, or null when the resource is missing or unreadable. */
    static synchronized Properties get() {
        if (properties == null) {
            InputStream in = LocalAccount.class.getResourceAsStream(RESOURCE);
            if (in == null) {
                return null;
            }
            Properties loaded = new Properties();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                loaded.load(reader);
            } catch (IOException e) {
                return null;
            }
            properties = loaded;
        }
        return properties;
    }

    static Profile profile(Properties account) {
        return new Profile(account.getProperty("id"), account.getProperty("name"),
                account.getProperty("first_name"), account.getProperty("last_name"),
                account.getProperty("email"));
    }
}
