// Stand-in for the Facebook SDK (sign-in and app events), which is not available here: see README.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
