// Stand-in for the Facebook SDK (sign-in and app events), which is not available here: see README.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
