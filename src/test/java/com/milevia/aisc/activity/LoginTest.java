/*
 * Drives LoginActivity's sign-in against the test server. It covers the form's checks, a plain
 * sign-in that keeps the account but not the password, a saved weak password that asks for a
 * change and signs in by itself on the next launch, the slide check demanded after a wrong
 * password, and LoginViewModel's error callback on an HTTP error. The helpers fill the form and
 * tap sign-in. They check a toast at once only when the screen shows it before any request.
 */
package com.milevia.aisc.activity;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.milevia.aisc.App;
import com.milevia.aisc.AppTestRunner;
import com.milevia.aisc.Await;
import com.milevia.aisc.R;
import com.milevia.aisc.Screens;
import com.milevia.aisc.Slide;
import com.milevia.aisc.interfaces.HttpCallback;
import com.milevia.aisc.utils.SharedPrefrencesUtil;
import com.milevia.aisc.viewmodels.LoginViewModel;
import com.milevia.stubs.server.PlatformServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sign-in on LoginActivity against the server stand-in. */
@RunWith(AppTestRunner.class)
public class LoginTest {

    /** Stored settings outlive a test (the app keeps them in a singleton): none are stored at the start. */
    @Before
    public void nothingStored() {
        // Empty strings are written for both, rather than the keys being removed.
        SharedPrefrencesUtil.getInstance(App.getApp()).setUser("");
        SharedPrefrencesUtil.getInstance(App.getApp()).setUserPwd("");
    }

    private static LoginActivity open(Intent intent) {
        // A null intent builds the screen as a plain launch with no extras, the case in which a
        // stored password signs in by itself.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(LoginActivity login, String account, String password, boolean agree, boolean save) {
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.c_box)).setChecked(agree);
        ((CheckBox) login.findViewById(R.id.checkbox_save_password)).setChecked(save);
    }

    private static void signIn(LoginActivity login, String toast) {
        login.findViewById(R.id.btn_login).performClick();
        if (toast != null) {
            // Read right after the click with no waiting, so only toasts shown before any request
            // can be checked here.
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refusesWhatIsMissingThenSignsInWithoutKeepingThePassword() {
        LoginActivity login = open(null);
        // Each try lacks one thing: privacy not agreed, no account, then no password. Every one is
        // refused at once with its own toast.
        type(login, "admin", "Milevia@2024", false, false);
        signIn(login, "请先阅读并同意隐私政策");
        type(login, "", "Milevia@2024", true, false);
        signIn(login, "请输入账号");
        type(login, "admin", "", true, false);
        signIn(login, "请输入密码");

        type(login, "admin", "Milevia@2024", true, false);
        signIn(login, null);
        // A strong password starts MainActivity without the notifyChangPwd extra.
        assertFalse(Screens.started(MainActivity.class).hasExtra("notifyChangPwd"));
        SharedPrefrencesUtil prefs = SharedPrefrencesUtil.getInstance(App.getApp());
        assertEquals("admin", prefs.getUser());
        // With save unchecked, the account is kept and an empty password is stored.
        assertEquals("", prefs.getUserPwd());
        assertTrue(prefs.isAgreePrivacy());
        // A successful sign-in also records privacy agreement and a non-empty UID.
        assertFalse(prefs.getUID().isEmpty());
    }

    @Test
    public void aSavedWeakPasswordAsksForAChangeAndSignsInByItselfUnlessLoggedOut() {
        LoginActivity login = open(null);
        type(login, "tech01", "12345678", true, true);
        signIn(login, null);
        // "12345678" is digits only. MainActivity gets notifyChangPwd true, and because save was
        // checked the password is stored as typed.
        assertTrue(Screens.started(MainActivity.class).getBooleanExtra("notifyChangPwd", false));
        assertEquals("12345678", SharedPrefrencesUtil.getInstance(App.getApp()).getUserPwd());

        // After a logout the stored account and password are filled in, and nothing is sent.
        login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("autoLogin", false));
        assertEquals("12345678", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.checkbox_save_password)).isChecked());
        // The latest dialog not showing is taken to mean no sign-in is under way.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        open(null);
        // A plain launch with the stored weak password signs in by itself and asks for the change
        // again.
        assertTrue(Screens.started(MainActivity.class).getBooleanExtra("notifyChangPwd", false));
    }

    @Test
    public void afterAWrongPasswordTheSlideCheckMustBePassedAndAMissAsksAgain() {
        PlatformServer server = AppTestRunner.server();
        LoginActivity login = open(null);
        type(login, "guest", "wrong-1", true, false);
        signIn(login, null);
        // The refusal comes from the server, so the test waits for its toast.
        Await.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) login.findViewById(R.id.et_password)).setText("Guest@2024");
        // After a wrong password, signing in needs the slide check, even with the right password.
        signIn(login, null);
        Slide.solve(40);
        // A slide of 40 misses. The server then issues a new puzzle, which the test detects by
        // lastPuzzle changing before it reads the retry toast.
        String missed = server.lastPuzzle();
        Await.until(() -> !missed.equals(server.lastPuzzle()));
        assertEquals("滑动验证失败,请重试", ShadowToast.getTextOfLatestToast());

        // A slide of 0 passes, and the sign-in goes straight on to MainActivity and stores guest.
        Slide.solve(0);
        Screens.started(MainActivity.class);
        assertEquals("guest", SharedPrefrencesUtil.getInstance(App.getApp()).getUser());
    }

    @Test
    public void anHttpErrorOnTheUserCheckIsReportedAsAnError() {
        String domain = System.getProperty("aisc.domain");
        // The OSS host has no such route: the answer is a 404 without a body.
        System.setProperty("aisc.domain", "http://oss.example:9090/");
        AtomicBoolean error = new AtomicBoolean();
        try {
            // The check must end in onError. onSuccess and onFailure do nothing, so only onError
            // sets the flag the test waits for.
            new LoginViewModel().getUserInfo("u1", new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onError() {
                    error.set(true);
                }
            });
            Await.until(error::get);
        } finally {
            // Restored in finally so a failed wait cannot leave later tests pointed at the other
            // host.
            System.setProperty("aisc.domain", domain);
        }
    }
}
