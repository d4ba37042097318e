/*
 * Draws a history of waveforms in a line chart built in code, each list of numeric strings
 * becoming one curve over the sample indexes. updateChart() always stores the latest list in
 * points; with a view it also appends a curve, trims the oldest and recolours the rest, and
 * without one the list waits for onCreateView(). initChartData() and setLineData() serve both
 * paths, so styling is the same either way.
 */
package com.milevia.aisc.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.milevia.aisc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One waveform page of ChartActivity (args "points", "chartName", "saveCount"). Each update adds a
 * curve and keeps at most saveCount of them, the older ones drawn more transparent.
 */
public class ChartFragment extends Fragment {

    /**
     * Palettes for 1..5 kept curves, indexed by data-set position (oldest first): the newest curve
     * of a full chart is always blue.
     */
    public static int[] COLOR1 = {Color.rgb(47, 150, 232)};
    public static int[] COLOR2 = {Color.rgb(76, 175, 80), Color.rgb(47, 150, 232)};
    public static int[] COLOR3 = {Color.rgb(255, 152, 0), Color.rgb(76, 175, 80), Color.rgb(47, 150, 232)};
    public static int[] COLOR4 = {Color.rgb(156, 39, 176), Color.rgb(255, 152, 0), Color.rgb(76, 175, 80), Color.rgb(47, 150, 232)};
    public static int[] COLOR5 = {Color.rgb(244, 67, 54), Color.rgb(156, 39, 176), Color.rgb(255, 152, 0), Color.rgb(76, 175, 80), Color.rgb(47, 150, 232)};

    /**
     * Null whenever there is no view, before onCreateView() and after onDestroyView();
     * updateChart() tests it to decide whether it can draw.
     */
    private LineChart chart;
    private ArrayList<String> points;
    private int saveCount = 5;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Arguments are read only while no update has arrived, so a list passed to
            // updateChart() before the view exists is not replaced by the older "points" argument.
            if (points == null) {
                points = bundle.getStringArrayList("points");
            }
            // The current value is the default, so a saveCount argument, when present, overrides
            // any earlier setSaveCount() each time the view is created.
            saveCount = bundle.getInt("saveCount", saveCount);
        }
        chart = new LineChart(requireContext());
        initChartData(points);
        return chart;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference makes later updateChart() calls store their list only; a
        // recreated view then shows that one list, not the older curves.
        chart = null;
    }

    /**
     * Adds a curve. Before the page has its view (or after it lost it) the latest points are kept
     * and drawn when the view is created.
     */
    public void updateChart(ArrayList<String> list) {
        points = list;
        if (chart == null) {
            return;
        }
        // getLineData() is null when the chart was created with no points, because initChartData()
        // returned before setData(); the first real list then goes through the full setup.
        LineData data = chart.getLineData();
        if (data == null) {
            initChartData(list);
            return;
        }
        // Drops the oldest sets so that after adding one there are exactly saveCount.
        if (data.getDataSetCount() >= saveCount) {
            // Example: saveCount 3 with 3 curves gives del 1, leaving 2 before the add; after
            // setSaveCount(2) with 5 curves, del is 4, leaving 1. With fewer curves than saveCount
            // nothing is removed, and index 0 is the oldest since new sets are appended.
            int del = data.getDataSetCount() - saveCount + 1;
            for (int i = 0; i < del; i++) {
                data.removeDataSet(0);
            }
        }
        setLineData(list, data);
        // The palette follows saveCount, not the current number of curves, so while the chart is
        // filling the newest curve takes an earlier colour: with saveCount 3 and two curves they
        // are orange then green.
        int[] colorArr = getColors(saveCount);
        int len = data.getDataSetCount();
        // Alpha rises by subNum per step towards the newest curve, which is fully opaque:
        // saveCount 5 gives subNum 45, so five curves get alpha 75, 120, 165, 210 and 255, oldest
        // first.
        int subNum = 225 / saveCount;
        for (int i = 0; i < len; i++) {
            ((LineDataSet) data.getDataSetByIndex(i)).setColor(colorArr[i], 255 - subNum * (len - (i + 1)));
        }
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    public String getChartName() {
        return getArguments() == null ? null : getArguments().getString("chartName");
    }

    /**
     * The curves are trimmed to the new count on the next update.
     */
    public void setSaveCount(int saveCount) {
        this.saveCount = saveCount;
    }

    private int[] getColors(int count) {
        switch (count) {
            case 1:
                return COLOR1;
            case 2:
                return COLOR2;
            case 3:
                return COLOR3;
            case 4:
                return COLOR4;
            default:
                return COLOR5;
        }
    }

    private void initChartData(ArrayList<String> list) {
        chart.getDescription().setEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(false);
        chart.setBackgroundColor(Color.LTGRAY);
        // Background and interaction settings apply even with no data, but legend and axes are set
        // up only once a non-empty list arrives, here or in the first updateChart().
        if (list == null || list.isEmpty()) {
            return;
        }
        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);
        setLineData(list, data);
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

        chart.getAxisRight().setEnabled(false);
    }

    private void setLineData(ArrayList<String> list, LineData data) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Each string must parse as a float, since Float.parseFloat throws otherwise; a list
            // of n values spans x from 0 to n-1.
            entries.add(new Entry(i, Float.parseFloat(list.get(i))));
        }
        LineDataSet set = new LineDataSet(entries, getChartName());
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        // Holo blue stays on a curve drawn from initChartData(); updateChart() overwrites it with
        // the palette colour and alpha.
        set.setColor(ColorTemplate.getHoloBlue());
        set.setLineWidth(2f);
        set.setDrawCircles(false);
        set.setFillColor(ColorTemplate.getHoloBlue());
        set.setHighLightColor(Color.rgb(244, 117, 117));
        set.setDrawValues(false);
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        data.addDataSet(set);
    }
}
