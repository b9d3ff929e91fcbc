// Stand-in for the native communication engine: user ids and their uris ("user:<id>").
package com.justalk.cloud.lemon;

public class MtcUser {
    static final String URI_PREFIX = "user:";

    public static String Mtc_UserFormUri(int idType, String userId) {
        return userId == null || userId.isEmpty() ? "" : URI_PREFIX + userId;
    }

    public static String Mtc_UserGetId(String uri) {
        return Mtc_UserIsValidUri(uri) ? uri.substring(URI_PREFIX.length()) : "";
    }

    public static boolean Mtc_UserIsValidUri(String uri) {
        return uri != null && uri.startsWith(URI_PREFIX) && uri.length() > URI_PREFIX.length();
    }
}
