/*
 * Shows the ADC, FFT and FFT2 charts together in one layout as MPAndroidChart LineCharts, rather
 * than as pager pages. initData draws each chart from its intent extra and hides the charts that
 * have no points. The receiver registered in initView appends the points of each broadcast as a
 * new data set, first dropping the oldest sets so a chart holds at most saveCount of them. A
 * hidden chart is shown and built when its first points arrive. The options menu sets saveCount
 * together with the matching ChartFragment colour array, which colours the sets by position and
 * fades the older ones.
 */
package com.milevia.aisc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.milevia.aisc.R;
import com.milevia.aisc.configs.AppConstants;
import com.milevia.aisc.databinding.ActivityChartPadBinding;
import com.milevia.aisc.fragments.ChartFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChartPadActivity extends BaseActivity {
    private ActivityChartPadBinding binding;
    private TextView tv_back;
    /**
     * Maximum number of data sets a chart holds after a broadcast. Starts at 5.
     */
    private int saveCount = 5;
    /**
     * Colours indexed by data set position. The menu always changes this together with saveCount.
     */
    private int[] colorArr = ChartFragment.COLOR5;

    /**
     * Each broadcast updates at most one chart: the extras are checked in the order ADC, FFT,
     * FFT2. The outer catch prints the stack trace of any failure, such as a point that
     * Float.parseFloat rejects, and the rest of that broadcast is dropped.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppConstants.ACTION_NEW_CHART_DATA)) {
                try {
                    if (intent.hasExtra("adcPointsStr")) {
                        String adcStr = intent.getStringExtra("adcPointsStr");
                        ArrayList<String> adcList = toArrayList(adcStr);
                        if (adcList != null && adcList.size() > 0) {
                            // Visibility shows whether the chart already has LineData. A visible
                            // chart gets a new set appended; a hidden chart is shown and built
                            // from scratch by initChartData.
                            if (binding.chartAdc.getVisibility() == View.VISIBLE) {
                                // When the chart holds saveCount sets or more, the oldest sets at
                                // index 0 are removed until saveCount - 1 are left, so the append
                                // brings it back to saveCount. For example, 5 sets with saveCount
                                // lowered to 2 gives del = 5 - 2 + 1 = 4: one set remains, then
                                // two after the append.
                                if (binding.chartAdc.getLineData().getDataSetCount() >= saveCount) {
                                    int del = binding.chartAdc.getLineData().getDataSetCount() - saveCount + 1;
                                    for (int i = 0; i < del; i++) {
                                        binding.chartAdc.getLineData().removeDataSet(0);
                                    }
                                }
                                setLineData(adcList, "ADC", binding.chartAdc.getLineData());
                                // older data sets are drawn more transparent
                                try {
                                    for (int i = 0; i < binding.chartAdc.getLineData().getDataSetCount(); i++) {
                                        // subNum is the alpha step. The newest set (i = len - 1)
                                        // gets alpha 255, and each older set gets subNum less. For
                                        // example, with saveCount 5, subNum = 45, and five sets
                                        // get alphas 75, 120, 165, 210 and 255.
                                        int subNum = 225 / saveCount;
                                        int len = binding.chartAdc.getLineData().getDataSetCount();
                                        ((LineDataSet) (binding.chartAdc.getLineData().getDataSetByIndex(i))).setColor(colorArr[i], 255 - subNum * (len - (i + 1)));
                                    }
                                } catch (Exception e) {
                                    // The inner catch lets the chart still be refreshed below if
                                    // recolouring fails.
                                    e.printStackTrace();
                                }
                                // notifyDataSetChanged recomputes the chart from the changed
                                // LineData, and invalidate redraws it.
                                binding.chartAdc.notifyDataSetChanged();
                                binding.chartAdc.invalidate();
                            } else {
                                binding.chartAdc.setVisibility(View.VISIBLE);
                                initChartData(binding.chartAdc, adcList, "ADC");
                            }
                        }
                    } else if (intent.hasExtra("fftPointsStr")) {
                        String fftStr = intent.getStringExtra("fftPointsStr");
                        ArrayList<String> fftList = toArrayList(fftStr);
                        if (fftList != null && fftList.size() > 0) {
                            if (binding.chartFft.getVisibility() == View.VISIBLE) {
                                // The same trimming, appending and fading as the ADC chart,
                                // applied to the FFT chart.
                                if (binding.chartFft.getLineData().getDataSetCount() >= saveCount) {
                                    int del = binding.chartFft.getLineData().getDataSetCount() - saveCount + 1;
                                    for (int i = 0; i < del; i++) {
                                        binding.chartFft.getLineData().removeDataSet(0);
                                    }
                                }
                                setLineData(fftList, "FFT", binding.chartFft.getLineData());
                                try {
                                    for (int i = 0; i < binding.chartFft.getLineData().getDataSetCount(); i++) {
                                        int subNum = 225 / saveCount;
                                        int len = binding.chartFft.getLineData().getDataSetCount();
                                        ((LineDataSet) (binding.chartFft.getLineData().getDataSetByIndex(i))).setColor(colorArr[i], 255 - subNum * (len - (i + 1)));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                binding.chartFft.notifyDataSetChanged();
                                binding.chartFft.invalidate();
                            } else {
                                binding.chartFft.setVisibility(View.VISIBLE);
                                initChartData(binding.chartFft, fftList, "FFT");
                            }
                        }
                    } else if (intent.hasExtra("fft2PointsStr")) {
                        String fft2Str = intent.getStringExtra("fft2PointsStr");
                        ArrayList<String> fft2List = toArrayList(fft2Str);
                        if (fft2List != null && fft2List.size() > 0) {
                            if (binding.chartFft2.getVisibility() == View.VISIBLE) {
                                // The same trimming, appending and fading as the ADC chart,
                                // applied to the FFT2 chart.
                                if (binding.chartFft2.getLineData().getDataSetCount() >= saveCount) {
                                    int del = binding.chartFft2.getLineData().getDataSetCount() - saveCount + 1;
                                    for (int i = 0; i < del; i++) {
                                        binding.chartFft2.getLineData().removeDataSet(0);
                                    }
                                }
                                setLineData(fft2List, "FFT2", binding.chartFft2.getLineData());
                                try {
                                    for (int i = 0; i < binding.chartFft2.getLineData().getDataSetCount(); i++) {
                                        int subNum = 225 / saveCount;
                                        int len = binding.chartFft2.getLineData().getDataSetCount();
                                        ((LineDataSet) (binding.chartFft2.getLineData().getDataSetByIndex(i))).setColor(colorArr[i], 255 - subNum * (len - (i + 1)));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                binding.chartFft2.notifyDataSetChanged();
                                binding.chartFft2.invalidate();
                            } else {
                                binding.chartFft2.setVisibility(View.VISIBLE);
                                initChartData(binding.chartFft2, fft2List, "FFT2");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Same splitting as in ChartActivity: single spaces separate the points, and a null or empty
     * string, or one containing only spaces, gives null.
     */
    private ArrayList<String> toArrayList(String pointsStr) {
        if (!TextUtils.isEmpty(pointsStr)) {
            String[] strArr = pointsStr.split(" ");
            if (strArr.length > 0) {
                return new ArrayList<>(Arrays.asList(strArr));
            }
        }
        return null;
    }


    @Override
    public View getRootView() {
        // The binding is kept because the receiver and initData reach the three charts through it.
        binding = ActivityChartPadBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void initView() {
        tv_back = findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);

        // A single fixed title, because all charts are on screen together.
        setTvTitle(getResources().getString(R.string.show_chart));

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.ACTION_NEW_CHART_DATA);
        // With RECEIVER_NOT_EXPORTED, broadcasts from other apps are not delivered. The receiver
        // is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void initAction() {
        tv_back.setOnClickListener(v -> {
            // Only finishes; this activity does not request an orientation.
            finish();
        });

    }


    @Override
    public void initData(Bundle savedInstanceState) {

        // A chart without points is hidden; the first broadcast with points shows it.
        if (getIntent().hasExtra("adcPoints")) {
            ArrayList<String> points = getIntent().getStringArrayListExtra("adcPoints");
            if (points != null && points.size() > 0) {
                initChartData(binding.chartAdc, points, "ADC");
            } else {
                binding.chartAdc.setVisibility(View.GONE);
            }
        } else {
            binding.chartAdc.setVisibility(View.GONE);
        }

        if (getIntent().hasExtra("fftPoints")) {
            ArrayList<String> points = getIntent().getStringArrayListExtra("fftPoints");
            if (points != null && points.size() > 0) {
                initChartData(binding.chartFft, points, "FFT");
            } else {
                binding.chartFft.setVisibility(View.GONE);
            }
        } else {
            binding.chartFft.setVisibility(View.GONE);
        }

        if (getIntent().hasExtra("fft2Points")) {
            ArrayList<String> points = getIntent().getStringArrayListExtra("fft2Points");
            if (points != null && points.size() > 0) {
                initChartData(binding.chartFft2, points, "FFT2");
            } else {
                binding.chartFft2.setVisibility(View.GONE);
            }
        } else {
            binding.chartFft2.setVisibility(View.GONE);
        }
    }

    /**
     * Styles the chart and gives it a new LineData holding one set built from points. The receiver
     * appends later sets to this same LineData, so this must run on a chart before its first
     * append. The right axis is disabled, so the left axis, which createSet assigns to every set,
     * is the only scale shown.
     */
    private void initChartData(LineChart chart, ArrayList<String> points, String chartName) {
        chart.getDescription().setEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(false);
        chart.setBackgroundColor(Color.LTGRAY);
        // A new LineData for each call, so rebuilding a chart discards any sets it held before.
        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);
        setLineData(points, chartName, data);
        chart.setData(data);

        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(getResources().getColor(R.color.colorAccent));

        XAxis xl = chart.getXAxis();
        xl.setTextColor(Color.WHITE);
        xl.setDrawGridLines(true);
        xl.setAvoidFirstLastClipping(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setEnabled(true);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    private void setLineData(ArrayList<String> points, String chartName, LineData data) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            // x is the point's position in the list and y is its parsed value, so ["1.5","2"]
            // gives (0, 1.5) and (1, 2). A value that Float.parseFloat rejects throws
            // NumberFormatException before any set is added to data.
            Entry entry = new Entry(i, Float.parseFloat(points.get(i)));
            entries.add(entry);
        }
        data.addDataSet(createSet(entries, chartName));
    }

    private LineDataSet createSet(List<Entry> entries, String chartName) {
        // Every set starts holo blue; the receiver recolours all sets from colorArr after each
        // append. With circles and values turned off, only the smoothed line is drawn.
        LineDataSet set = new LineDataSet(entries, chartName);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(ColorTemplate.getHoloBlue());
        set.setLineWidth(2f);
        set.setDrawCircles(false);
        set.setFillColor(ColorTemplate.getHoloBlue());
        set.setHighLightColor(Color.rgb(244, 117, 117));
        set.setDrawValues(false);
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        return set;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The new values take effect at the next broadcast for each chart. Sets already drawn are
        // not trimmed or recoloured here.
        switch (item.getItemId()) {
            case R.id.one:
                saveCount = 1;
                colorArr = ChartFragment.COLOR1;
                break;
            case R.id.two:
                saveCount = 2;
                colorArr = ChartFragment.COLOR2;
                break;
            case R.id.three:
                saveCount = 3;
                colorArr = ChartFragment.COLOR3;
                break;
            case R.id.four:
                saveCount = 4;
                colorArr = ChartFragment.COLOR4;
                break;
            case R.id.five:
                saveCount = 5;
                colorArr = ChartFragment.COLOR5;
                break;
        }

        // The superclass result is returned, so the menu selection is not reported as handled
        // here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView.
        unregisterReceiver(receiver);
    }
}
