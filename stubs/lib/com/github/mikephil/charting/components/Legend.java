// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting): keeps the legend settings the app gives.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm {
        SQUARE, CIRCLE, LINE
    }

    private LegendForm form = LegendForm.SQUARE;

    /**
     * Stored only, as the stub chart draws no legend.
     */
    public void setForm(LegendForm form) {
        this.form = form;
    }
}
