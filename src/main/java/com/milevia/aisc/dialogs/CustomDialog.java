package com.milevia.aisc.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milevia.aisc.utils.CommonUtil;

/**
 * 加载中dialog：转圈加提示文字。setMsg可在show之前或之后调用。
 */
public class CustomDialog extends Dialog {

    private String msg;
    private TextView tv_msg;

    public CustomDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        int padding = CommonUtil.dip2px(getContext(), 20);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(CommonUtil.dip2px(getContext(), 8));
        layout.setBackground(background);
        layout.addView(new ProgressBar(getContext()));
        tv_msg = new TextView(getContext());
        tv_msg.setTextColor(Color.WHITE);
        tv_msg.setPadding(0, padding / 2, 0, 0);
        tv_msg.setText(msg);
        layout.addView(tv_msg);
        setContentView(layout);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setMsg(String msg) {
        this.msg = msg;
        if (tv_msg != null) {
            tv_msg.setText(msg);
        }
    }
}
