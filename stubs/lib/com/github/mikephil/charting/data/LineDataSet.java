// Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting): a labelled list of entries with the line style the chart draws it in.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

public class LineDataSet {

    public enum Mode {
        LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER
    }

    private final List<Entry> values;
    private final String label;
    private int color = Color.DKGRAY;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private int fillColor;
    private int highLightColor;
    private boolean drawValues = true;
    private Mode mode = Mode.LINEAR;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<Entry> getValues() {
        return values;
    }

    public int getEntryCount() {
        return values.size();
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Sets the colour with the given alpha (0-255) in place of its own. */
    public void setColor(int color, int alpha) {
        this.color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Circles, fill, highlight, values, mode and axis side are stored but never used here.
     */
    public void setDrawCircles(boolean enabled) {
        this.drawCircles = enabled;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void setHighLightColor(int color) {
        this.highLightColor = color;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    /**
     * The stub chart always draws straight lines, where MPAndroidChart also draws stepped and
     * Bézier curves.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        this.axisDependency = dependency;
    }
}
