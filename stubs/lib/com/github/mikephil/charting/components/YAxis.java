// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting): keeps the y-axis settings the app gives.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }
}
