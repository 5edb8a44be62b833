/*
 * A call-option button with a black 11sp label in mixed case, and an icon drawn above the text on
 * a transparent background.
 */
package com.calneno.astrid.emergencyapp.presentation.call;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.calneno.astrid.emergencyapp.presentation.widget.CustomImageButton;

public class CallOptionButton extends CustomImageButton {

    public CallOptionButton(Context context) {
        super(context);
        setTextColor(getResources().getColor(android.R.color.black));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setAllCaps(false);
    }

    public void setTexts(String labelText) {
        setText(labelText);
    }

    public void setTopDrawable(Drawable drawable) {
        // Bounds go on the drawable before setCompoundDrawables, because that method draws each
        // drawable at the bounds it already has.
        setDrawableBounds(drawable, 4);
        setCompoundDrawables(null, drawable, null, null);
        setBackgroundColor(Color.TRANSPARENT);
    }
}
