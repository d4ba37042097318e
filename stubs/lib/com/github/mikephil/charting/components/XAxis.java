// Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting): keeps the x-axis settings the app gives.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    /**
     * Only two of the library's five positions exist here.
     */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean avoidFirstLastClipping;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        this.avoidFirstLastClipping = enabled;
    }
}
