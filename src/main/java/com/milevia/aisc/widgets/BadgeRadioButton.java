/*
 * A plain subclass of AppCompatRadioButton that adds no behaviour. Its three constructors pass
 * straight to the parent, covering creation in code, XML inflation, and inflation with a default
 * style attribute.
 */
package com.milevia.aisc.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * Bottom tab button of activity_main (a RadioButton, so RadioGroupEx hooks it like any other).
 */
public class BadgeRadioButton extends AppCompatRadioButton {

    public BadgeRadioButton(Context context) {
        super(context);
    }

    public BadgeRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
