package com.calneno.astrid.emergencyapp.presentation.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that shows an icon as a compound drawable. The icon is sized relative to the screen
 * width rather than drawn at its own pixel size.
 */
public class CustomImageButton extends Button {

    public CustomImageButton(Context context) {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fits the drawable into a square whose side is the screen width divided by
     * screenWidthDivider + 2, keeping its aspect ratio: 4 gives a sixth of the screen width (call
     * options, three to a row, which leaves room for their margins and padding from 320 dp on),
     * 8 a tenth (chat icons, four to a row).
     */
    public void setDrawableBounds(Drawable drawable, int screenWidthDivider) {
        int side = getResources().getDisplayMetrics().widthPixels / (screenWidthDivider + 2);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A drawable without an intrinsic size, such as a colour, fills the whole square.
        if (width <= 0 || height <= 0) {
            drawable.setBounds(0, 0, side, side);
        } else if (width >= height) {
            drawable.setBounds(0, 0, side, side * height / width);
        } else {
            drawable.setBounds(0, 0, side * width / height, side);
        }
    }
}
