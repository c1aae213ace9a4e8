/*
 * Holds the database name and version and builds content URIs under one authority, which the
 * nested provider model uses for its endpoint.
 */
package com.valnevik.yifa.database;

import android.net.Uri;

public class AppDatabase {

    public static final String NAME = "YiFaDatabase";

    public static final int VERSION = 1;

    public static final String BASE_CONTENT_URI = "content://";

    /*
    * The URI authority for DBFlow's {@link android.content.ContentProvider}.
    */
    public static final String AUTHORITY = "com.valnevik.yifa.dbflow.provider";

    private static Uri buildUri(String... paths) {
        Uri.Builder builder = Uri.parse(BASE_CONTENT_URI + AUTHORITY).buildUpon();
        for (String path : paths) {
            builder.appendPath(path);
        }
        return builder.build();
    }

    public static class UserProviderModel {

        public static final String ENDPOINT = "User";

        public static final Uri CONTENT_URI = buildUri(ENDPOINT);
    }
}
