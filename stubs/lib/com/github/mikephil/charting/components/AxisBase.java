// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting): the settings both axes share.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;

    /**
     * Stored only, as this stub draws no grid.
     */
    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }
}
