/*
 * Base screen that fixes the setup order for subclasses. onCreate inflates getLayoutId, configures
 * an optional toolbar, then calls initView, initAction and initData in that order, so listeners
 * and data can rely on views already being found.
 */
package com.milevia.lib.scannner;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Activity基类<br>
 *
 */
public abstract class BaseActivity extends AppCompatActivity {
    private TextView tvTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initToolBar();
        initView();
        initAction();
        initData(savedInstanceState);
    }

    /**
     * Returns early when the layout has no base_toolbar, leaving tvTitle null, so setTvTitle works
     * only on screens whose layout includes the toolbar.
     */
    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.base_toolbar);
        if (null == toolbar) {
            return;
        }
        tvTitle = findViewById(R.id.tv_title);
        toolbar.setContentInsetsRelative(0, 0);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        // Hides the built-in title because tv_title shows it instead, and enables the up arrow
        // that subclasses handle as android.R.id.home.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void setTvTitle(String msg) {
        tvTitle.setText(msg);
    }

    /**
     * 设置布局id
     *
     * @return 布局资源id
     */
    public abstract int getLayoutId();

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
