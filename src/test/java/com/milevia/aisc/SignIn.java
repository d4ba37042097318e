package com.milevia.aisc;

import com.milevia.aisc.configs.AppConstants;
import com.milevia.aisc.interfaces.HttpRequestCallback;
import com.milevia.aisc.viewmodels.LoginViewModel;

import java.util.concurrent.atomic.AtomicReference;

/** Host side: signs in through the app's own LoginViewModel against the server stand-in, as LoginActivity does. */
public final class SignIn {

    private SignIn() {
    }

    /** Signs in as admin and returns the session UID, kept where LoginActivity keeps it. */
    public static String admin() {
        AtomicReference<String> uid = new AtomicReference<>();
        new LoginViewModel().doLogin("admin", "Milevia@2024", null, null, true, new HttpRequestCallback() {
            @Override
            public void onSuccess(String result) {
                uid.set(result);
            }

            @Override
            public void onFailure() {
                uid.set("");
            }

            @Override
            public void onError(int errorCode, String msg) {
                uid.set("");
            }
        });
        Await.until(() -> uid.get() != null);
        if (uid.get().isEmpty()) {
            throw new AssertionError("sign-in failed");
        }
        AppConstants.UID = uid.get();
        return uid.get();
    }
}
