/*
 * Runs the login screen's network calls through the shared Retrofit client, reports outcomes to
 * callbacks and stores session data through SharedPrefrencesUtil. doLogin authenticates and takes
 * the uid cookie from the shared cookie store. getUserAuth then keeps only the server's menu names
 * that also appear in the local list built by initDefaultMenu, so that method must run first.
 * getUserInfo and getPhoneByAccount are separate lookups. Every request is asynchronous via
 * enqueue, so the methods return at once and results arrive later in the callbacks.
 */
package com.milevia.aisc.viewmodels;

import android.text.TextUtils;

import androidx.lifecycle.ViewModel;

import com.milevia.aisc.App;
import com.milevia.aisc.configs.RetrofitApi;
import com.milevia.aisc.configs.RetrofitService;
import com.milevia.aisc.interfaces.HttpCallback;
import com.milevia.aisc.interfaces.HttpRequestCallback;
import com.milevia.aisc.utils.CommonUtil;
import com.milevia.aisc.utils.SharedPrefrencesUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录界面逻辑处理
 */
public class LoginViewModel extends ViewModel {

    // 菜单栏配置
    private List<String> menus;

    /**
     * 初始化菜单栏
     */
    public void initDefaultMenu() {
        // Replaces any earlier list. These exact strings are what getUserAuth matches server
        // entries against, so changing one changes which menus a user can be granted.
        menus = new ArrayList<>();
        menus.add("当前任务");
        menus.add("工单列表");
        menus.add("工单分派");
        menus.add("调试");
        menus.add("设置");
    }

    /**
     * 用户登录
     *
     * @param userName
     * @param password
     * @param loginCallback
     */
    public void doLogin(String userName, String password, String random, String uuid, boolean isRecord, HttpRequestCallback loginCallback) {
        // All cookies are cleared first so that the uid cookie found after the response can only
        // come from this login.
        RetrofitApi.getInstance().getCookieJar().getCookieStore().removeAllCookie();
        try {
            JSONObject object = new JSONObject();
            object.put("userId", userName);
            object.put("password", password);
            object.put("sourceId", "0001");
            object.put("terminal", "android");
            // random and uuid are optional; null leaves the field out of the request body.
            if (random != null) {
                object.put("randomValue", random);
            }
            if (uuid != null) {
                object.put("randomMilevia", uuid);
            }
            RetrofitService service = RetrofitApi.getInstance().getRetrofit().create(RetrofitService.class);
            Call<ResponseBody> call = service.login(CommonUtil.generateRequestBody(object));
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // The server answers either the literal text true, compared ignoring case,
                        // or a JSON error object.
                        String resultJson = response.body().string();
                        if (resultJson.equalsIgnoreCase("true")) {
                            // Success also needs a cookie named uid. If none was set, onFailure is
                            // called even though the body said true.
                            for (Cookie cookie : RetrofitApi.getInstance().getCookieJar().getCookieStore().getAllCookie()) {
                                if (cookie.name().equalsIgnoreCase("uid")) {
                                    SharedPrefrencesUtil.getInstance(App.getApp()).setUID(cookie.value());
                                    // 存储用户名
                                    SharedPrefrencesUtil.getInstance(App.getApp()).setUser(userName);
                                    // 存储密码
                                    if (isRecord) {
                                        // When the password is not to be remembered, an empty
                                        // string is stored, which overwrites any saved password.
                                        SharedPrefrencesUtil.getInstance(App.getApp()).setUserPwd(password);
                                    } else {
                                        SharedPrefrencesUtil.getInstance(App.getApp()).setUserPwd("");
                                    }
                                    loginCallback.onSuccess(cookie.value());
                                    return;
                                }
                            }
                            loginCallback.onFailure();
                        } else {
                            JSONObject json = new JSONObject(resultJson);
                            if (json.optJSONObject("message") != null) {
                                int errorCode = json.optJSONObject("message").optInt("code");
                                String msg = json.optJSONObject("message").optString("message");
                                // Code 250 asks the user to complete slider verification, with a
                                // fixed message. Code 360 means the verification failed, and any
                                // other code is treated as bad credentials; both of these use the
                                // server's message when it is not empty.
                                if (errorCode == 250) {
                                    // 需要滑动验证
                                    loginCallback.onError(errorCode, "登录异常,请完成滑动验证");
                                } else if (errorCode == 360) {
                                    // 验证失败
                                    loginCallback.onError(errorCode, TextUtils.isEmpty(msg) ? "滑动验证失败,请重试" : msg);
                                } else {
                                    loginCallback.onError(errorCode, TextUtils.isEmpty(msg) ? "用户名或密码错误" : msg);
                                }
                            } else {
                                // A JSON body without a message object is still reported as bad
                                // credentials with code -1.
                                loginCallback.onError(-1, "用户名或密码错误");
                            }
                            return;
                        }
                    } catch (Exception e) {
                        // An empty body or a body that is not JSON ends here as code -1.
                        loginCallback.onError(-1, "用户名或密码错误");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Transport failures use onFailure, kept apart from onError, which means the
                    // server did answer.
                    loginCallback.onFailure();
                }
            });
        } catch (Exception e) {
            // Reached only if building or sending the request throws.
            loginCallback.onError(-1, "用户名或密码错误");
        }
    }

    /**
     * 获取用户权限
     *
     * @param uid
     * @param callback
     */
    public void getUserAuth(String uid, HttpCallback callback) {
        try {
            JSONObject object = new JSONObject();
            object.put("UID", uid);
            RetrofitService service = RetrofitApi.getInstance().getRetrofit().create(RetrofitService.class);
            Call<ResponseBody> call = service.getUserMenu(CommonUtil.generateRequestBody(object));
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        String resultJson = response.body().string();
                        JSONObject json = new JSONObject(resultJson);
                        JSONObject msgJson = json.optJSONObject("message");
                        if (msgJson != null) {
                            // A missing code defaults to -1 and so counts as a failure.
                            int code = msgJson.optInt("code", -1);
                            if (code == 200) {
                                JSONArray data = json.optJSONArray("data");
                                if (data != null && data.length() > 0) {
                                    // The set drops duplicate names, and entries not in the local
                                    // menu list are ignored. menus must already be initialised, or
                                    // the contains call throws and onError results.
                                    Set<String> array = new HashSet<>();
                                    for (int i = 0; i < data.length(); i++) {
                                        String item = data.optString(i);
                                        if (!TextUtils.isEmpty(item) && menus.contains(item)) {
                                            array.add(item);
                                        }
                                    }
                                    if (array.size() > 0) {
                                        // 保存权限菜单
                                        SharedPrefrencesUtil.getInstance(App.getApp()).setMenuAuth(array);
                                        callback.onSuccess(uid);
                                    } else {
                                        // When no menu matches, any stored permission set is
                                        // cleared before onError, so an earlier user's permissions
                                        // are not kept.
                                        SharedPrefrencesUtil.getInstance(App.getApp()).setMenuAuth(null);
                                        callback.onError();
                                    }
                                } else {
                                    SharedPrefrencesUtil.getInstance(App.getApp()).setMenuAuth(null);
                                    callback.onError();
                                }
                            } else {
                                // Codes other than 200 leave the stored permissions unchanged.
                                callback.onError();
                            }
                        } else {
                            callback.onError();
                        }
                    } catch (Exception e) {
                        callback.onError();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    callback.onFailure();
                }
            });
        } catch (Exception e) {
            // Errors while building the request report onFailure here, whereas getUserInfo reports
            // onError for the same case.
            callback.onFailure();
        }
    }

    /**
     * 获取用户信息
     *
     * @param uid
     * @param httpCallback
     */
    public void getUserInfo(String uid, HttpCallback httpCallback) {
        try {
            JSONObject object = new JSONObject();
            object.put("UID", uid);
            RetrofitService service = RetrofitApi.getInstance().getRetrofit().create(RetrofitService.class);
            Call<ResponseBody> call = service.getUserInfo(CommonUtil.generateRequestBody(object));
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // The raw body string is handed over without parsing; the caller
                        // interprets it.
                        httpCallback.onSuccess(response.body().string());
                    } catch (Exception e) {
                        httpCallback.onError();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    httpCallback.onFailure();
                }
            });
        } catch (Exception e) {
            httpCallback.onError();
        }
    }

    /**
     * 根据用户名获取手机号
     * @param userName
     * @param getPhoneCallback
     */
    public void getPhoneByAccount(String userName, HttpCallback getPhoneCallback) {
        JSONObject object = new JSONObject();
        try {
            // A failed put is ignored and the request is still sent.
            object.put("userName", userName);
        } catch (JSONException e) {
        }
        RetrofitService service = RetrofitApi.getInstance().getRetrofit().create(RetrofitService.class);
        Call<ResponseBody> call = service.queryPhone(CommonUtil.generateRequestBody(object));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Any exception here, including a missing message or data object, is reported
                    // as onFailure rather than onError.
                    JSONObject json = new JSONObject(response.body().string());
                    int code = json.optJSONObject("message").optInt("code");
                    if (code == 200) {
                        String phoneNumber = json.optJSONObject("data").optString("phoneNumber");
                        // Code 200 alone is not enough; an empty phoneNumber is reported as
                        // onError.
                        if(!TextUtils.isEmpty(phoneNumber)){
                            getPhoneCallback.onSuccess(json.optJSONObject("data").optString("phoneNumber"));
                        } else {
                            getPhoneCallback.onError();
                        }
                    } else {
                        getPhoneCallback.onError();
                    }
                } catch (Exception e) {
                    getPhoneCallback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                getPhoneCallback.onFailure();
            }
        });
    }
}
