package com.milevia.aisc.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.milevia.aisc.R;

/**
 * Activity基类<br>
 * The screen's own view (getRootView) is placed below a common toolbar: base_toolbar is the
 * support action bar, tv_title shows the title and tv_back (hidden by default) is the back label.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private TextView tvTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        FrameLayout content = findViewById(R.id.base_content);
        content.addView(getRootView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initToolBar();
        initView();
        initAction();
        initData(savedInstanceState);
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.base_toolbar);
        tvTitle = findViewById(R.id.tv_title);
        toolbar.setContentInsetsRelative(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
    }

    public void setTvTitle(String msg) {
        tvTitle.setText(msg);
    }

    /**
     * 页面内容
     *
     * @return 放在标题栏下方的根View
     */
    public abstract View getRootView();

    /**
     * 初始化View
     */
    public abstract void initView();

    /**
     * 初始化事件
     */
    public abstract void initAction();

    /**
     * 初始化数据
     *
     * @param savedInstanceState 保存数据用于重建
     */
    public abstract void initData(Bundle savedInstanceState);
}
