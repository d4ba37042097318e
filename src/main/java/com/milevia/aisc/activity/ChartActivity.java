/*
 * Shows up to three charts, ADC, FFT and FFT2, as pages of a ViewPager, with one ChartFragment per
 * chart kind. initData builds the pages from string-list extras of the launching intent, or takes
 * them back from the fragment manager after a recreation, and closes the activity if there is no
 * page. The receiver registered in initView handles broadcasts of space-separated points: it
 * updates the page for a kind already shown, or adds a new page for that kind. fragmentList is
 * shared by the pager adapter, the page-change listener that sets the title, and the menu that
 * sends a new saveCount to every page. The receiver needs fragmentList and pagerAdapter, which
 * initData sets.
 */
package com.milevia.aisc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.milevia.aisc.R;
import com.milevia.aisc.configs.AppConstants;
import com.milevia.aisc.databinding.ActivityChartBinding;
import com.milevia.aisc.fragments.ChartFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChartActivity extends BaseActivity {
    private ActivityChartBinding binding;
    private TextView tv_back;
    /**
     * Pages in display order. The adapter reads this list directly, so each addition must be
     * followed by pagerAdapter.notifyDataSetChanged.
     */
    private List<Fragment> fragmentList;
    private PagerAdapter pagerAdapter;
    /**
     * Each of these three stays null until its kind first has points. The receiver uses null to
     * decide between updating an existing page and adding a new one.
     */
    private ChartFragment adcFragment;
    private ChartFragment fftFragment;
    private ChartFragment fft2Fragment;
    /**
     * Number of data sets each chart keeps. New pages receive it in their arguments, and the
     * options menu changes it for every page. Starts at 5.
     */
    private int saveCount = 5;


    /**
     * Each broadcast updates at most one chart: the extras are checked in the order ADC, FFT,
     * FFT2, and only the first one present is read. A null or empty points string changes nothing.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppConstants.ACTION_NEW_CHART_DATA)) {
                if(intent.hasExtra("adcPointsStr")){
                    String pointsStr = intent.getStringExtra("adcPointsStr");
                    ArrayList<String> list = toArrayList(pointsStr);
                    if(list != null && list.size() > 0){
                        if(adcFragment != null) {
                            adcFragment.updateChart(list);
                        }else{
                            adcFragment = new ChartFragment();
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("points", list);
                            bundle.putString("chartName", "ADC");
                            bundle.putInt("saveCount", saveCount);
                            adcFragment.setArguments(bundle);
                            fragmentList.add(adcFragment);
                            // This call is how the pager learns of the new page; without it the
                            // added page would not be shown.
                            pagerAdapter.notifyDataSetChanged();
                        }
                    }
                }else if(intent.hasExtra("fftPointsStr")){
                    String pointsStr = intent.getStringExtra("fftPointsStr");
                    ArrayList<String> list = toArrayList(pointsStr);
                    if(list != null && list.size() > 0){
                        if(fftFragment != null){
                            fftFragment.updateChart(list);
                        }else{
                            fftFragment = new ChartFragment();
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("points", list);
                            bundle.putString("chartName", "FFT");
                            bundle.putInt("saveCount", saveCount);
                            fftFragment.setArguments(bundle);
                            fragmentList.add(fftFragment);
                            pagerAdapter.notifyDataSetChanged();
                        }
                    }
                }else if(intent.hasExtra("fft2PointsStr")){
                    String pointsStr = intent.getStringExtra("fft2PointsStr");
                    ArrayList<String> list = toArrayList(pointsStr);
                    if(list != null && list.size() > 0){
                        if(fft2Fragment != null){
                            fft2Fragment.updateChart(list);
                        }else{
                            fft2Fragment = new ChartFragment();
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("points", list);
                            bundle.putString("chartName", "FFT2");
                            bundle.putInt("saveCount", saveCount);
                            fft2Fragment.setArguments(bundle);
                            fragmentList.add(fft2Fragment);
                            pagerAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };



    /**
     * Splits on single spaces, so "1.5 2 3" gives [1.5, 2, 3] and two spaces in a row give an
     * empty entry. Returns null for a null or empty string, so callers check for null before
     * checking size.
     */
    private ArrayList<String> toArrayList(String pointsStr) {
        if(!TextUtils.isEmpty(pointsStr)){
            String[] strArr = pointsStr.split(" ");
            // A string of only spaces, such as " ", splits to zero elements and therefore returns
            // null.
            if(strArr.length > 0){
                ArrayList<String> list = new ArrayList<>();
                Collections.addAll(list, strArr);
                return list;
            }
        }
        return null;
    }




    @Override
    public View getRootView() {
        // The binding is kept in a field because initData reaches the pager through it.
        binding = ActivityChartBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void initView() {
        tv_back = findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.ACTION_NEW_CHART_DATA);
        // With RECEIVER_NOT_EXPORTED, broadcasts from other apps are not delivered. The receiver
        // is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void initAction() {
        tv_back.setOnClickListener(v -> {
            // Portrait is requested before finishing, just as in onBackPressed.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            finish();
        });

        binding.viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The cast assumes every page is a ChartFragment. The chart name of the selected
                // page chooses the title.
                ChartFragment fragment = (ChartFragment) fragmentList.get(i);
                String title = fragment.getChartName();
                setTitle(title);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void setTitle(String title) {
        // A null or empty name becomes "" so that the comparisons below cannot throw. Matching
        // ignores case, so "fft" shows the before_handler string. Any unknown name shows the
        // generic show_chart title.
        if(TextUtils.isEmpty(title)) title = "";
        if(title.equalsIgnoreCase("adc")){
            setTvTitle("ADC");
        }else if(title.equalsIgnoreCase("fft")){
            setTvTitle(getResources().getString(R.string.befor_handler));
        }else if(title.equalsIgnoreCase("fft2")){
            setTvTitle(getResources().getString(R.string.after_handler));
        }else{
            setTvTitle(getResources().getString(R.string.show_chart));
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Fragments are added in the fixed order ADC, FFT, FFT2, skipping any kind whose extra is
        // absent or empty. After a recreation the pager shows the restored pages (those added by
        // broadcasts too), so these are taken back in their order instead.
        fragmentList = new ArrayList<>();
        // After a recreation the fragment manager already holds the pages. Each page is sorted
        // into its field by chart name, and any name other than ADC or FFT is stored as the FFT2
        // page.
        if(savedInstanceState != null){
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                ChartFragment cf = (ChartFragment) f;
                if("ADC".equals(cf.getChartName())){
                    adcFragment = cf;
                }else if("FFT".equals(cf.getChartName())){
                    fftFragment = cf;
                }else{
                    fft2Fragment = cf;
                }
                fragmentList.add(cf);
            }
        }
        // The null check on the field skips kinds restored above, so the intent cannot add a
        // second page of the same kind.
        if(adcFragment == null && getIntent().hasExtra("adcPoints")){
            ArrayList<String> points = getIntent().getStringArrayListExtra("adcPoints");
            if(points != null && points.size() > 0){
                adcFragment = new ChartFragment();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("points", points);
                bundle.putString("chartName", "ADC");
                bundle.putInt("saveCount", saveCount);
                adcFragment.setArguments(bundle);
                fragmentList.add(adcFragment);
            }
        }

        if(fftFragment == null && getIntent().hasExtra("fftPoints")){
            ArrayList<String> points = getIntent().getStringArrayListExtra("fftPoints");
            if(points != null && points.size() > 0){
                fftFragment = new ChartFragment();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("points", points);
                bundle.putString("chartName", "FFT");
                bundle.putInt("saveCount", saveCount);
                fftFragment.setArguments(bundle);
                fragmentList.add(fftFragment);
            }
        }


        if(fft2Fragment == null && getIntent().hasExtra("fft2Points")){
            ArrayList<String> points = getIntent().getStringArrayListExtra("fft2Points");
            if(points != null && points.size() > 0){
                fft2Fragment = new ChartFragment();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("points", points);
                bundle.putString("chartName", "FFT2");
                bundle.putInt("saveCount", saveCount);
                fft2Fragment.setArguments(bundle);
                fragmentList.add(fft2Fragment);
            }
        }

        // When there is no page, the activity finishes without setting an adapter, and
        // pagerAdapter stays null.
        if(fragmentList.size() == 0){
            finish();
        }else{
            binding.viewpager.setOffscreenPageLimit(fragmentList.size());
            // The adapter is created only in this branch. The receiver's notifyDataSetChanged
            // calls depend on initData having reached it.
            pagerAdapter = new PagerAdapter(getSupportFragmentManager());
            binding.viewpager.setAdapter(pagerAdapter);
            // This later call decides the limit. A limit of 3 keeps every page alive, because
            // there are at most three pages.
            binding.viewpager.setOffscreenPageLimit(3);
            binding.viewpager.setCurrentItem(0);

            // setTitle maps a chart name to its displayed title
            if(adcFragment != null){
                setTitle("ADC");
            }else if(fftFragment != null){
                setTitle("FFT");
            }else if(fft2Fragment != null){
                setTitle("FFT2");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items one to five set saveCount to 1 through 5. Any other item leaves saveCount as it
        // is, but the current value is still sent to every page below.
        switch (item.getItemId()){
            case R.id.one:
                saveCount = 1;
                break;
            case R.id.two:
                saveCount = 2;
                break;
            case R.id.three:
                saveCount = 3;
                break;
            case R.id.four:
                saveCount = 4;
                break;
            case R.id.five:
                saveCount = 5;
                break;
        }

        for (Fragment f : fragmentList) {
            ChartFragment cf = (ChartFragment) f;
            cf.setSaveCount(saveCount);
        }

        // The superclass result is returned, so the menu selection is not reported as handled
        // here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The same portrait request as the back button, before the default back handling.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onBackPressed();
    }

    /**
     * Serves pages directly from fragmentList, so the page count grows as the receiver adds pages.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView.
        unregisterReceiver(receiver);
    }
}
