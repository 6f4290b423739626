// Stand-in for the Facebook SDK (sign-in and app events), which is not available here: see README.
// Only a test's own call sets a current token; nothing here signs anyone in.
package com.facebook;

import java.util.Date;

public class AccessToken {
    private static AccessToken s_Current;
    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return s_Current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        s_Current = token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
