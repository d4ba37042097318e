/*
 * Lets a user set a new password for the account and phone number passed in the launching Intent,
 * confirmed by an SMS code. Tapping the get-code button disables it, arms a fresh 60-second
 * countdown and shows a slide check. A completed slide calls sendCode, and only a server code of
 * 200 starts the countdown, which re-enables the button when it ends. The confirm button validates
 * the two password fields and the code, then resetPwd posts them and closes the screen on success.
 * Failures from either request go through onHttpError, and mHandler moves focus back to the field
 * that needs fixing.
 */
package com.milevia.aisc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.milevia.aisc.R;
import com.milevia.aisc.configs.RetrofitApi;
import com.milevia.aisc.configs.RetrofitService;
import com.milevia.aisc.databinding.ActivityFindPwdBinding;
import com.milevia.aisc.dialogs.CustomDialog;
import com.milevia.aisc.interfaces.UploadCallback;
import com.milevia.aisc.utils.CommonUtil;
import com.milevia.aisc.utils.ToastUtil;
import com.milevia.aisc.widgets.SlideCheckDialog;

import java.lang.ref.WeakReference;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FindPwdActivity extends BaseActivity {

    /**
     * Assigned in getRootView; the listeners, the handler and the network callbacks all reach the
     * layout's views through it.
     */
    private ActivityFindPwdBinding binding;

    @Override
    public View getRootView() {
        binding = ActivityFindPwdBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    /**
     * Both come from Intent extras in initData; phoneNumber goes into both request bodies, while
     * account is sent as "userName" only when resetting.
     */
    private String phoneNumber;
    private String account;
    /**
     * Obtained only when both extras are present; mHandler uses it to force the keyboard up on the
     * field it refocuses.
     */
    private InputMethodManager imm;
    private CustomDialog loadingDialog;
    private SlideCheckDialog checkDialog;
    /**
     * Null until the first get-code tap and again after onHttpError or onDestroy; otherwise it
     * holds the one timer for the button, armed but not started until a code 200 arrives.
     */
    private ICountdownTimer countdownTimer;

    @Override
    public void initView() {
        setTvTitle("找回密码");
        TextView tvBack = findViewById(R.id.tv_back);
        tvBack.setVisibility(View.VISIBLE);
        tvBack.setOnClickListener(v -> finish());
    }

    @Override
    public void initAction() {
        // Checks the first password as soon as the user moves into the confirmation field, with
        // the same three rules as the confirm button but without the match check.
        binding.etNewPwd2.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (TextUtils.isEmpty(binding.etNewPwd1.getText().toString())) {
                    ToastUtil.show(this, "请输入新密码");
                    // Message 1 is handled by mHandler after 100 ms, so focus moves back to the
                    // first field after this focus change has been handled rather than inside it.
                    mHandler.sendEmptyMessageDelayed(1, 100);
                    return;
                }
                // Only a lower bound is checked here: a 5-character entry such as "abc12" is
                // rejected, while any entry of 8 or more characters goes on to the strength check
                // in CommonUtil.
                if (binding.etNewPwd1.getText().toString().length() < 8) {
                    ToastUtil.show(this, "密码长度太短，请输入8~20位密码");
                    mHandler.sendEmptyMessageDelayed(1, 100);
                    return;
                }
                if (!CommonUtil.checkPwdValidator(binding.etNewPwd1.getText().toString())) {
                    ToastUtil.show(this, "密码强度太弱，请重新设置");
                    mHandler.sendEmptyMessageDelayed(1, 100);
                }
            }
        });

        // Checks run in order and stop at the first failure: empty, too short, too weak, mismatch,
        // then missing code; resetPwd runs only when all of them pass.
        binding.tvConfirm.setOnClickListener(v -> {
            if (TextUtils.isEmpty(binding.etNewPwd1.getText().toString())) {
                ToastUtil.show(this, "请输入新密码");
                mHandler.sendEmptyMessageDelayed(1, 100);
                return;
            }
            if (binding.etNewPwd1.getText().toString().length() < 8) {
                ToastUtil.show(this, "密码长度太短，请输入8~20位密码");
                mHandler.sendEmptyMessageDelayed(1, 100);
                return;
            }
            if (!CommonUtil.checkPwdValidator(binding.etNewPwd1.getText().toString())) {
                ToastUtil.show(this, "密码强度太弱，请重新设置");
                mHandler.sendEmptyMessageDelayed(1, 100);
                return;
            }

            if (!binding.etNewPwd2.getText().toString().equals(binding.etNewPwd1.getText().toString())) {
                ToastUtil.show(this, "两次密码输入不一致，请重新输入");
                // Clearing the confirmation and refocusing it with message 2 means the user
                // retypes only that field; the first password is kept.
                binding.etNewPwd2.setText("");
                mHandler.sendEmptyMessageDelayed(2, 100);
                return;
            }

            // Message 3 refocuses the SMS code field.
            if (TextUtils.isEmpty(binding.etCode.getText().toString())) {
                ToastUtil.show(this, "请输入短信验证码");
                mHandler.sendEmptyMessageDelayed(3, 100);
                return;
            }
            resetPwd();
        });

        binding.tvGetCode.setOnClickListener(v -> {
            // The slide dialog and its two listeners are built once and reused on later taps; only
            // the timer is recreated on each tap.
            if (checkDialog == null) {
                checkDialog = new SlideCheckDialog(this, 1);
                // The slider's first value is sent as "randomValue" and its second as
                // "randomMilevia", which is the order sendCode's parameters map them to the JSON
                // keys.
                checkDialog.setOnEventCallback((validator, randomMilevia) -> {
                    sendCode(String.valueOf(validator), randomMilevia);
                });
                // Closing the check without a slide gives the button back (the timer's end does).
                checkDialog.setOnCancelListener(d -> {
                    if (countdownTimer != null) {
                        countdownTimer.onFinish();
                    }
                });
            }

            // A fresh timer replaces any earlier one, but it is only started when the server
            // returns code 200 in sendCode. Until then the button stays disabled and grey, unless
            // the slide check is closed.
            if (countdownTimer != null) {
                countdownTimer.dispose();
            }
            // Counts 60 000 ms in 1 000 ms steps. The callback ignores its flag and just restores
            // the button's text, clickability and accent colour.
            countdownTimer = new ICountdownTimer(1000 * 60, 1000, binding.tvGetCode, isTime -> {
                binding.tvGetCode.setText("获取验证码");
                binding.tvGetCode.setClickable(true);
                binding.tvGetCode.setTextColor(getResources().getColor(R.color.colorAccent));
            });

            // The button stays disabled from here until the countdown ends, the slide dialog is
            // cancelled, or onHttpError restores it.
            binding.tvGetCode.setClickable(false);
            binding.tvGetCode.setTextColor(getResources().getColor(R.color.gray));

            checkDialog.show();
        });
    }

    /**
     * Created along with the activity on the main thread, so the delayed focus messages also run
     * there; values 1, 2 and 3 select the first password, the confirmation and the code field.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    // The keyboard is requested for the named field before focus moves to it.
                    imm.showSoftInput(binding.etNewPwd1, InputMethodManager.SHOW_FORCED);
                    binding.etNewPwd1.requestFocus();
                    break;
                }
                case 2: {
                    imm.showSoftInput(binding.etNewPwd2, InputMethodManager.SHOW_FORCED);
                    binding.etNewPwd2.requestFocus();
                    break;
                }
                case 3: {
                    imm.showSoftInput(binding.etCode, InputMethodManager.SHOW_FORCED);
                    binding.etCode.requestFocus();
                    break;
                }
                // Any other message value does nothing.
                default:
                    break;
            }
        }
    };

    @Override
    public void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Both extras are required. Without either one the screen closes at once, and imm and
        // loadingDialog stay null.
        if (intent.hasExtra("phoneNumber") && intent.hasExtra("account")) {
            phoneNumber = intent.getStringExtra("phoneNumber");
            account = intent.getStringExtra("account");
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            binding.tvPhone.setText("点击获取验证码将发送至手机号:" + phoneNumber);

            // One loading dialog is shared by both requests and is cancelled on every outcome path
            // that reaches the UI.
            loadingDialog = new CustomDialog(this);
            loadingDialog.setMsg("正在处理...");
        } else {
            finish();
        }
    }

    /**
     * Shows the loading dialog, then posts the phone number with the two slide values as JSON; the
     * reply's nested message object decides the outcome.
     */
    private void sendCode(String randomValue, String randomMilevia) {
        loadingDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneNumber", phoneNumber);
            jsonObject.put("randomMilevia", randomMilevia);
            jsonObject.put("randomValue", randomValue);
        } catch (Exception e) {
        }

        RetrofitApi.getInstance().getRetrofit().create(RetrofitService.class)
                .getCode(CommonUtil.generateRequestBody(jsonObject)).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // Retrofit leaves body() null for an unsuccessful HTTP status, so this
                            // line throws and the catch reports it like any other unreadable
                            // reply.
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // Replies are read as {"message": {"code": ..., "message": ...}}; if
                            // that nested object is missing, the send counts as failed.
                            if (jsonObject.optJSONObject("message") != null) {
                                int code = jsonObject.optJSONObject("message").optInt("code");
                                String message = jsonObject.optJSONObject("message").optString("message");
                                runOnUiThread(() -> {
                                    // The destroyed check keeps a late reply from touching the
                                    // dialogs that onDestroy has already set to null.
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    // Only this branch starts the countdown, so the button then
                                    // shows 59s, 58s and so on until it finishes.
                                    if (code == 200) {
                                        loadingDialog.cancel();
                                        ToastUtil.show(FindPwdActivity.this, "验证码已发送");
                                        countdownTimer.start();
                                    } else if (code == 60000) {
                                        loadingDialog.cancel();
                                        ToastUtil.show(FindPwdActivity.this, TextUtils.isEmpty(message) ? "发送验证码失败,请稍后重试" : message);
                                        checkDialog.show();
                                    } else {
                                        // Any other code, for example 500, drops the timer and
                                        // re-enables the button, showing the server's message or
                                        // the default text.
                                        onHttpError(TextUtils.isEmpty(message) ? "发送验证码失败,请稍后重试" : message);
                                    }
                                });
                            } else {
                                onHttpError("发送验证码失败,请稍后重试");
                            }
                        } catch (Exception e) {
                            onHttpError("发送验证码失败,请稍后重试");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        onHttpError("发送验证码失败,请稍后重试");
                    }
                });
    }

    /**
     * Runs on the UI thread so it can be called from any callback branch. Dropping the timer and
     * restoring the button lets the user request a new code. Once the screen is gone (onDestroy
     * dropped the dialogs and the timer) an answer changes nothing.
     */
    private void onHttpError(String msg) {
        runOnUiThread(() -> {
            if (isDestroyed()) {
                return;
            }
            loadingDialog.cancel();
            ToastUtil.show(FindPwdActivity.this, msg);
            if (countdownTimer != null) {
                countdownTimer.dispose();
            }
            countdownTimer = null;
            binding.tvGetCode.setText("获取验证码");
            binding.tvGetCode.setClickable(true);
            binding.tvGetCode.setTextColor(getResources().getColor(R.color.colorAccent));
        });
    }

    /**
     * Sends both password fields, the SMS code, and the account as userName; the passwords go as
     * entered, with "encrypt" set to false.
     */
    private void resetPwd() {
        loadingDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneNumber", phoneNumber);
            jsonObject.put("userName", account);
            jsonObject.put("originalPassword", binding.etNewPwd1.getText().toString());
            jsonObject.put("confirmPassword", binding.etNewPwd2.getText().toString());
            jsonObject.put("verificationCode", binding.etCode.getText().toString());
            jsonObject.put("encrypt", false);
        } catch (Exception e) {
        }

        RetrofitApi.getInstance().getRetrofit().create(RetrofitService.class)
                .resetPwd(CommonUtil.generateRequestBody(jsonObject))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // Success requires the nested message code to be exactly 200; anything
                            // else, including an unreadable or empty body, ends in onHttpError.
                            if (jsonObject.optJSONObject("message") != null
                                    && jsonObject.optJSONObject("message").optInt("code") == 200) {
                                runOnUiThread(() -> {
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    loadingDialog.cancel();
                                    ToastUtil.show(FindPwdActivity.this, "密码设置成功，请重新登录");
                                    finish();
                                });
                            } else {
                                // A failed reset also goes through onHttpError, which disposes any
                                // running countdown and re-enables the get-code button, so a new
                                // code can be requested at once.
                                onHttpError("重设密码失败,请稍后重试");
                            }
                        } catch (Exception e) {
                            onHttpError("重设密码失败,请稍后重试");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        onHttpError("重设密码失败,请稍后重试");
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The dialogs are cancelled and the fields nulled. The isDestroyed checks in the callbacks
        // are what keep later replies from using these null fields.
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        loadingDialog = null;
        if (checkDialog != null) {
            checkDialog.cancel();
        }
        checkDialog = null;
        if (countdownTimer != null) {
            countdownTimer.dispose();
        }
        countdownTimer = null;
    }

    /**
     * Counts down on the get-code button, showing the remaining seconds, and calls its callback
     * with true when it ends. It holds the button only weakly, so a pending timer does not keep
     * the view reachable.
     */
    class ICountdownTimer extends CountDownTimer {
        private WeakReference<TextView> wkTextView;
        private UploadCallback completeCallback;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */

        public ICountdownTimer(long millisInFuture, long countDownInterval, TextView tvGetMsgCode,
                               UploadCallback completeCallback) {
            super(millisInFuture, countDownInterval);
            wkTextView = new WeakReference<>(tvGetMsgCode);
            this.completeCallback = completeCallback;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (wkTextView == null || wkTextView.get() == null) {
                this.cancel();
                return;
            }
            // Whole seconds are truncated: with 59 400 ms left, 59400 / 1000 gives "59s".
            wkTextView.get().setText((millisUntilFinished / 1000) + "s");
        }

        @Override
        public void onFinish() {
            // The slide dialog's cancel listener also calls onFinish directly on a timer that was
            // never started, which runs the callback and restores the button early.
            if (wkTextView == null || wkTextView.get() == null) {
                this.cancel();
                return;
            }
            if (completeCallback != null) {
                completeCallback.onUploadComplete(true);
            }
        }

        /**
         * Does not cancel the underlying CountDownTimer. If it is running, its next onTick sees
         * the null reference and cancels itself, and an onFinish after dispose also returns
         * without calling the callback.
         */
        public void dispose() {
            wkTextView.clear();
            wkTextView = null;
            completeCallback = null;
        }
    }
}
