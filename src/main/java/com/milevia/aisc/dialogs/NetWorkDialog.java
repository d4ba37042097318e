package com.milevia.aisc.dialogs;

import android.content.Context;

/**
 * 非WiFi网络时询问是否继续上传。
 */
public class NetWorkDialog extends ChooseDialog {

    public NetWorkDialog(Context context) {
        super(context);
        setMsg("当前不是WiFi网络，继续上传将消耗流量，是否继续？");
    }

    public void setOnButtonClickCallback(OnButtonClickCallback onButtonClickCallback) {
        setOnBtnClickListener(onButtonClickCallback);
    }

    public interface OnButtonClickCallback extends OnBtnClickListener {
    }
}
