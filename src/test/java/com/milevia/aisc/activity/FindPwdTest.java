/*
 * Drives a password reset from start to finish: the sign-in screen's forget link opens
 * FindPwdActivity with the account's phone number, the code button goes through the slide check
 * and a countdown, the confirm form is tried with each kind of bad input, and the new password
 * then signs in. Every test begins with no stored account or password. Afterwards the server's
 * guest password is put back. The second test submits a reset and destroys the screen at once,
 * then lets the request's answer arrive and be run on the main looper.
 */
package com.milevia.aisc.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.milevia.aisc.App;
import com.milevia.aisc.AppTestRunner;
import com.milevia.aisc.Await;
import com.milevia.aisc.R;
import com.milevia.aisc.Screens;
import com.milevia.aisc.Slide;
import com.milevia.aisc.configs.RetrofitApi;
import com.milevia.aisc.utils.SharedPrefrencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Forgot password (channel default): from the sign-in screen to a new password by SMS code. */
@RunWith(AppTestRunner.class)
public class FindPwdTest {

    @Before
    public void nothingStored() {
        // Cleared so that a password saved by another test cannot make the sign-in screen fill
        // itself in or move on by itself.
        SharedPrefrencesUtil.getInstance(App.getApp()).setUser("");
        SharedPrefrencesUtil.getInstance(App.getApp()).setUserPwd("");
    }

    @After
    public void putBackThePassword() {
        // The first test changes guest's password on the server. Setting it back here, even when
        // that test fails partway, keeps later tests that sign in as guest working.
        AppTestRunner.server().setPassword("guest", "Guest@2024");
    }

    /**
     * Fills all three fields and taps confirm. A null toast skips the check; callers pass null
     * when the answer comes from the server and they have to wait for it instead.
     */
    private static void confirm(FindPwdActivity find, String pwd1, String pwd2, String code, String toast) {
        ((EditText) find.findViewById(R.id.et_new_pwd1)).setText(pwd1);
        ((EditText) find.findViewById(R.id.et_new_pwd2)).setText(pwd2);
        ((EditText) find.findViewById(R.id.et_code)).setText(code);
        find.findViewById(R.id.tv_confirm).performClick();
        if (toast != null) {
            // The latest toast is read right after the click with no waiting, so a toast checked
            // here must be shown before any request is made.
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aForgottenPasswordIsResetBySmsCodeAfterTheSlideCheck() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("guest");
        // performClick fires even on a hidden view, so the link's visibility is checked on its own
        // before tapping.
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_forget_password).getVisibility());
        login.findViewById(R.id.tv_forget_password).performClick();
        // The reset screen is then built from the very intent the sign-in screen started. It
        // therefore gets the phone number the login screen looked up for guest.
        Intent intent = Screens.started(FindPwdActivity.class);
        assertEquals("13800138002", intent.getStringExtra("phoneNumber"));
        FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class, intent).setup().get();

        // Closing the slide check gives the button back; a missed slide asks again.
        TextView getCode = find.findViewById(R.id.tv_get_code);
        getCode.performClick();
        // While the slide check is open, the button stays unclickable.
        assertFalse(getCode.isClickable());
        Slide.check().findViewById(R.id.iv_close).performClick();
        // The button comes back on a later looper step, not during the close click, so the test
        // waits instead of asserting.
        Await.until(getCode::isClickable);
        getCode.performClick();
        // The server refuses a slide of 40 and accepts a slide of 0, so the code is sent only
        // after the second try.
        Slide.solve(40);
        Await.until(() -> "滑动验证失败,请重新验证".equals(ShadowToast.getTextOfLatestToast()));
        Slide.solve(0);
        Await.until(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Two seconds after sending, the label must read 5, a digit and s, which means a countdown
        // of about 60 s is running. Another 59 s (61 s in all) brings back the original label and
        // makes the button clickable again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(getCode.getText().toString().matches("5\\ds"));
        assertFalse(getCode.isClickable());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isClickable());

        // Reads the code the server last sent to that number, so every form below has a valid code
        // unless it is left empty on purpose.
        String code = AppTestRunner.server().lastSmsCode("13800138002");
        // Each call breaks exactly one rule while the other fields are valid, so each toast can be
        // traced to a single check.
        confirm(find, "", "", code, "请输入新密码");
        // Ab1 has 3 characters, below the 8 minimum in the 8~20 range.
        confirm(find, "Ab1", "Ab1", code, "密码长度太短，请输入8~20位密码");
        // abcdefgh has a valid length of 8 but only lower-case letters, so it fails the strength
        // check.
        confirm(find, "abcdefgh", "abcdefgh", code, "密码强度太弱，请重新设置");
        confirm(find, "Reset@2025", "Reset@2024", code, "两次密码输入不一致，请重新输入");
        confirm(find, "Reset@2025", "Reset@2025", "", "请输入短信验证码");
        // A valid form goes to the server. On success the screen finishes and shows its toast, so
        // the test waits for isFinishing before reading the toast.
        confirm(find, "Reset@2025", "Reset@2025", code, null);
        Await.until(find::isFinishing);
        assertEquals("密码设置成功，请重新登录", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.et_password)).setText("Reset@2025");
        ((CheckBox) login.findViewById(R.id.c_box)).setChecked(true);
        // The earlier LoginActivity is still alive. Finding MainActivity started after signing in
        // there shows the new password is the one the server now holds.
        login.findViewById(R.id.btn_login).performClick();
        Screens.started(MainActivity.class);
    }

    @Test
    public void anAnswerAfterTheScreenIsLeftChangesNothing() {
        Intent intent = new Intent(App.getApp(), FindPwdActivity.class)
                .putExtra("phoneNumber", "13800138002").putExtra("account", "guest");
        ActivityController<FindPwdActivity> find = Robolectric.buildActivity(FindPwdActivity.class, intent).setup();
        // The reset is submitted and the screen is destroyed right after, while the request can
        // still be in flight.
        confirm(find.get(), "Reset@2025", "Reset@2025", "000000", null);
        find.pause().stop().destroy();
        // Reads RetrofitApi's private OkHttp client by reflection. The wait ends when its
        // dispatcher has no running calls, so the server's answer has arrived.
        OkHttpClient client = ReflectionHelpers.getField(RetrofitApi.getInstance(), "client");
        Await.until(() -> client.dispatcher().runningCallsCount() == 0);
        // Runs whatever the answer posted to the main looper against the destroyed screen. The
        // test passes if none of it throws.
        shadowOf(getMainLooper()).idle();
    }
}
