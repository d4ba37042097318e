package com.milevia.aisc.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Fragment基类<br>
 * Inflates getLayoutId() into contentView, then runs initView → initAction → initData →
 * getRequest while the fragment is still CREATED, so initData may call registerForActivityResult.
 */
public abstract class BaseFragment extends Fragment {
    protected View contentView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(getLayoutId(), container, false);
        initView();
        initAction();
        initData();
        getRequest();
        return contentView;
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
     */
    public abstract void initData();

    /**
     * 网络请求
     */
    public abstract void getRequest();
}
