// Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting): the enabled flag and text colour the chart parts share.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;

    /**
     * Neither flag is read anywhere in this stub.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
