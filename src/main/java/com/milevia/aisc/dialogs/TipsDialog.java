package com.milevia.aisc.dialogs;

import android.content.Context;

/**
 * 注销账号的确认dialog，确定后回调OnEventCallback。
 */
public class TipsDialog extends ChooseDialog {

    public TipsDialog(Context context) {
        super(context);
        setMsg("注销后账号将无法恢复，确定要注销吗？");
    }

    public void setOnEventCallback(OnEventCallback onEventCallback) {
        setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onConfirm() {
                onEventCallback.onEvent();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public interface OnEventCallback {
        void onEvent();
    }
}
