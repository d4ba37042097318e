/*
 * Shows the login screen, fills the account and password fields from saved preferences, and drives
 * sign-in through LoginViewModel. A login runs in stages: local checks in login(), then doLogin,
 * then getUserInfo with the returned uid, and only a result other than "false" opens MainActivity.
 * Every network callback may arrive off the UI thread, so each one switches back with
 * runOnUiThread before it touches the shared progress dialog or the views. Push extras are kept in
 * fields, from the launch intent or from onNewIntent, and are read only when MainActivity is
 * finally started. Codes 250 or 360 from the server open a slide check, whose result calls login
 * again with a validator and uuid.
 */
package com.milevia.aisc.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.milevia.aisc.App;
import com.milevia.aisc.R;
import com.milevia.aisc.configs.AppConstants;
import com.milevia.aisc.databinding.ActivityLoginBinding;
import com.milevia.aisc.dialogs.CustomDialog;
import com.milevia.aisc.interfaces.HttpCallback;
import com.milevia.aisc.interfaces.HttpRequestCallback;
import com.milevia.aisc.utils.CommonUtil;
import com.milevia.aisc.utils.SharedPrefrencesUtil;
import com.milevia.aisc.utils.ToastUtil;
import com.milevia.aisc.viewmodels.LoginViewModel;
import com.milevia.aisc.widgets.SlideCheckDialog;

public class LoginActivity extends BaseActivity {

    /**
     * View binding for the layout, created in getRootView; every other method reaches the widgets
     * through it.
     */
    private ActivityLoginBinding binding;
    /**
     * Kept as a field so onDestroy can call release() and clear the span's Context reference.
     */
    private MyClickableSpan clickableSpan;
    /**
     * Build channel name. The value "default" is the only case in which the forget-password link
     * is shown.
     */
    private String channelName;
    private LoginViewModel viewModel;
    /**
     * Progress dialog shared by the login and phone-lookup flows; it is created in initData and
     * set to null in onDestroy, which is why the callbacks check it for null.
     */
    private CustomDialog dialog;
    private InputMethodManager imm;
    /**
     * Slide check shown after error codes 250 or 360; its callback starts a new login with the
     * values it returns.
     */
    private SlideCheckDialog checkDialog;
    /**
     * Push routing state, filled from the launch intent or from onNewIntent and read when
     * MainActivity is started; pushIndex selects the target and pushUrl is passed along.
     */
    private boolean hasPushdata;
    private String pushIndex;
    private String pushUrl;


    @Override
    public View getRootView() {
       binding = ActivityLoginBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void initView() {
        // channelName is set again a few lines below with the same call, so the value held
        // afterwards does not change.
        channelName = CommonUtil.getChannelName(this);

        SpannableString ssStart = new SpannableString(getResources().getString(R.string.privacy_policy_start));
        SpannableString ssMiddle = new SpannableString(getResources().getString(R.string.privacy_policy));
        channelName = CommonUtil.getChannelName(this);
        // The span receives the opening text so that onClick can pick the policy page by the
        // language of that text.
        clickableSpan = new MyClickableSpan(this, ssStart.toString(), channelName);
        // The whole middle string becomes the clickable link, while the start and end parts stay
        // plain text.
        ssMiddle.setSpan(clickableSpan, 0, ssMiddle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ssEnd = new SpannableString(getResources().getString(R.string.privacy_policy_end));
        binding.tvStatement.append(ssStart);
        binding.tvStatement.append(ssMiddle);
        binding.tvStatement.append(ssEnd);
        // LinkMovementMethod is needed for ClickableSpan.onClick to fire, and the transparent
        // highlight hides the tap background.
        binding.tvStatement.setMovementMethod(LinkMovementMethod.getInstance());
        binding.tvStatement.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public void initAction() {
        binding.etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit. Typing "a" makes the length 1, so the clear icon appears;
                // clearing the field hides it again with INVISIBLE, which keeps its layout space.
                binding.imgLoginDelete.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                // On any other channel the forget-password link is never made visible by this
                // code.
                if(channelName.equals("default")){
                    binding.tvForgetPassword.setVisibility(s.length() > 0 ?View.VISIBLE : View.INVISIBLE);
                }

            }
        });
        // Each divider turns the dark primary colour while its field has focus and gray when focus
        // leaves.
        binding.etAccount.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                binding.viewDividerAccount.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark, null));
            } else {
                binding.viewDividerAccount.setBackgroundColor(getResources().getColor(R.color.gray, null));
            }
        });
        binding.etPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                binding.viewDividerPwd.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark, null));
            } else {
                binding.viewDividerPwd.setBackgroundColor(getResources().getColor(R.color.gray, null));
            }
        });
        // Setting the text to "" fires afterTextChanged, which then hides the clear icon and the
        // forget-password link.
        binding.imgLoginDelete.setOnClickListener(v -> binding.etAccount.setText(""));
        // Returning false leaves the IME's default handling of the action in place, after login
        // has been started for DONE.
        binding.etPassword.setOnEditorActionListener((v, actionId, event) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    login(null, null);
                    break;
                default:
                    break;
            }
            return false;
        });
        binding.btnLogin.setOnClickListener(v -> login(null,null));
        // Depends on dialog and viewModel from initData. The phone number found for the typed
        // account is passed, together with the account, to FindPwdActivity.
        binding.tvForgetPassword.setOnClickListener(v -> {
            dialog.setMsg("正在查询...");
            dialog.show();
            viewModel.getPhoneByAccount(binding.etAccount.getText().toString(), new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    runOnUiThread(() -> {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                        Intent intent = new Intent(LoginActivity.this, FindPwdActivity.class);
                        intent.putExtra("account", binding.etAccount.getText().toString());
                        intent.putExtra("phoneNumber", result);
                        startActivity(intent);
                    });
                }

                @Override
                public void onError() {
                    runOnUiThread(() -> {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                        // onError means the lookup answered but gave no bound phone; onFailure
                        // below means the lookup itself failed, and each shows its own message.
                        ToastUtil.show(LoginActivity.this, "此账号未绑定手机号，请联系管理员！");
                    });
                }

                @Override
                public void onFailure() {
                    runOnUiThread(() -> {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                        ToastUtil.show(LoginActivity.this, "查询手机号失败，请联系管理员！");
                    });
                }
            });
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        // Clears the global and the stored uid so that no earlier session counts as signed in
        // while this screen is open.
        AppConstants.UID = "";
        imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        dialog = new CustomDialog(this);
        dialog.setMsg(getResources().getString(R.string.signin));
        checkDialog = new SlideCheckDialog(this, 0);
        // The slide check gives back a validator, turned into a String here, and a uuid, which go
        // into login so that doLogin can send them.
        checkDialog.setOnEventCallback((validator, uuid) ->{
            login(String.valueOf(validator),uuid);
        });
        SharedPrefrencesUtil.getInstance(App.getApp())
                .setUID("");
        String user = SharedPrefrencesUtil.getInstance(App.getApp())
                .getUser();
        String pwd = SharedPrefrencesUtil.getInstance(App.getApp()).getUserPwd();
        boolean agreePrivacy = SharedPrefrencesUtil.getInstance(App.getApp()).isAgreePrivacy();
        if (!TextUtils.isEmpty(user)) {
            binding.etAccount.setText(user);
        }
        // A stored password means that "save password" was chosen before, so the checkbox is
        // ticked again to match.
        if (!TextUtils.isEmpty(pwd)) {
            binding.etPassword.setText(pwd);
            binding.checkboxSavePassword.setChecked(true);
        }
        binding.cBox.setChecked(agreePrivacy);
        // Auto-login is on by default; a caller can turn it off only by passing the "autoLogin"
        // extra set to false.
        boolean autoLogin = true;
        if (getIntent().hasExtra("autoLogin")) {
            autoLogin = getIntent().getBooleanExtra("autoLogin", true);
        }
        // Both stored values must be present, and login still applies its own checks first, such
        // as the privacy checkbox.
        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd) && autoLogin) {
            //自动登录
            login(null,null);
        }
        // The push fields are read after auto-login may have started; they are consulted only in
        // the getUserInfo callback, which runs later.
        if (getIntent().hasExtra("pushdata")) {
            hasPushdata = getIntent().getBooleanExtra("pushdata", false);
            pushIndex = getIntent().getStringExtra("index");
            pushUrl = getIntent().getStringExtra("url");
        }
    }

    /**
     * validator and uuid are null for a normal login and are set only by the slide-check callback.
     * Every early return shows a toast and sends no request.
     */
    private void login(String validator, String uuid) {
        if (!binding.cBox.isChecked()) {
            ToastUtil.show(this, getResources().getString(R.string.login_tips_of_privacy_policy));
            return;
        }
        if (TextUtils.isEmpty(binding.etAccount.getText().toString())) {
            binding.etAccount.requestFocus();
            // Focusing the empty field and forcing the keyboard lets the user type straight away;
            // the password check below does the same.
            imm.showSoftInput(binding.etAccount, InputMethodManager.SHOW_FORCED);
            ToastUtil.show(this, getResources().getString(R.string.input_account));
            return;
        }
        if (TextUtils.isEmpty(binding.etPassword.getText().toString())) {
            binding.etPassword.requestFocus();
            imm.showSoftInput(binding.etPassword, InputMethodManager.SHOW_FORCED);
            ToastUtil.show(this, getResources().getString(R.string.input_pwd));
            return;
        }
        // Agreement to the privacy policy is stored only after all three local checks have passed.
        SharedPrefrencesUtil.getInstance(App.getApp()).setAgreePrivacy(true);
        imm.hideSoftInputFromWindow(binding.etPassword.getWindowToken(), 0);
        dialog.setMsg(getResources().getString(R.string.signin));
        dialog.show();
        // The save-password flag goes to the view model, and the stored password is read back from
        // preferences in initData.
        viewModel.doLogin(binding.etAccount.getText().toString(), binding.etPassword.getText().toString(),validator,uuid, binding.checkboxSavePassword.isChecked(), new HttpRequestCallback() {
            @Override
            public void onSuccess(String uid) {
                //通过uid获取人员权限，若权限拥有，进入主界面
                getUserInfo(uid);
            }

            @Override
            public void onError(int code, String msg) {
                runOnUiThread(() -> {
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    // Only these two error codes open the slide check; any other error only shows
                    // the server's message.
                    if(code == 250 || code == 360){
                        checkDialog.show();
                    }
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(() -> {
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT)
                            .show();
                });
            }
        });
    }

    private void getUserAuth(String uid) {
        viewModel.getUserAuth(uid, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // The result of the auth call is used as the uid for getUserInfo.
                getUserInfo(result);
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.no_permission), Toast.LENGTH_SHORT)
                            .show();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.login_permission_fail),
                            Toast.LENGTH_SHORT)
                            .show();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void getUserInfo(String uid) {
        viewModel.getUserInfo(uid, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                runOnUiThread(() -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    try {
                        // Any answer other than the literal "false" counts as permission, and the
                        // uid is then stored in AppConstants.UID for the rest of the app.
                        if (!result.equals("false")) {
                            AppConstants.UID = uid;
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            // When the typed password fails checkPwdValidator, MainActivity gets a
                            // flag so that it can prompt for a password change.
                            if (!CommonUtil.checkPwdValidator(binding.etPassword.getText().toString())) {
                                intent.putExtra("notifyChangPwd", true);
                            }
                            if (hasPushdata) {
                                // Indexes "1" to "4" are forwarded to MainActivity with the url.
                                // Any other index starts MainActivity and WebActivity together, so
                                // the web page is on top and Back returns to MainActivity.
                                switch (pushIndex) {
                                    case "1":
                                        intent.putExtra("index", "1");
                                        intent.putExtra("url", pushUrl);
                                        startActivity(intent);
                                        break;
                                    case "2":
                                        intent.putExtra("index", "2");
                                        intent.putExtra("url", pushUrl);
                                        startActivity(intent);
                                        break;
                                    case "3":
                                        intent.putExtra("index", "3");
                                        intent.putExtra("url", pushUrl);
                                        startActivity(intent);
                                        break;
                                    case "4":
                                        intent.putExtra("index", "4");
                                        intent.putExtra("url", pushUrl);
                                        startActivity(intent);
                                        break;
                                    default:
                                        Intent webIntent = new Intent(LoginActivity.this, WebActivity.class);
                                        webIntent.putExtra("url", pushUrl);
                                        startActivities(new Intent[]{intent, webIntent});
                                        break;
                                }
                            } else {
                                startActivity(intent);
                            }
                            // The login screen finishes only on success, so a user who fails stays
                            // here to try again.
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.login_permission_fail),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.login_permission_fail),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.login_permission_fail),
                            Toast.LENGTH_SHORT)
                            .show();
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(() -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.login_permission_fail),
                            Toast.LENGTH_SHORT)
                            .show();
                });
            }

        });
    }

    /**
     * Static nested class, so it holds no implicit reference to the activity, only the Context
     * passed to it, which release() clears.
     */
    private static class MyClickableSpan extends ClickableSpan {

        private Context context;
        private String start;
        private String channelName;

        public MyClickableSpan(Context context, String start, String channelName) {
            this.context = context;
            this.start = start;
            this.channelName = channelName;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(context, WebActivity.class);
            // The English text begins with "Agree", and that choice selects the first page; any
            // other language of the opening text gets the second.
            if (start.startsWith("Agree")) {
                intent.putExtra("url", "http://www.carpark.example/privacyPolicy.html");
            } else {
                intent.putExtra("url", "http://www.carpark.example/appleprivacy.html");
            }
            context.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Calling super first keeps the default link drawing; this then replaces its colour
            // and removes the underline.
            ds.setColor(context.getResources().getColor(R.color.colorPrimary));
            ds.setUnderlineText(false);
        }

        public void release() {
            context = null;
            start = null;
            channelName = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent with "pushdata" replaces the stored push fields; any other new intent
        // leaves them as they are.
        if (intent.hasExtra("pushdata")) {
            hasPushdata = intent.getBooleanExtra("pushdata", false);
            pushIndex = intent.getStringExtra("index");
            pushUrl = intent.getStringExtra("url");
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the shared executors and then kills the whole process, so going back from the
        // login screen ends the app instead of returning to an earlier screen.
        super.onBackPressed();
        App.getApp().getExecutors().shutdown();
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the span clears the Context it holds, and cancelling the dialog keeps it from
        // outliving the activity window.
        clickableSpan.release();
        clickableSpan = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        dialog = null;
    }
}
