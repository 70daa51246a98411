/*
 * Holds the API base address and the key names used for stored user fields.
 */
package com.ralsavel.app.utils;

public class MyConstants {

      public static final String url = "https://www.newsfeed.example/API/v2.0/";
	public static final String PASSWORD = "password";
	public static final String FULLNAME = "fullname";
	public static final String USERNAME = "username";
	public static final String USER_ID = "user_id";

}
