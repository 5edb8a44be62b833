/*
 * An image button for the chat icon grid that can show an icon above its text.
 */
package com.calneno.astrid.emergencyapp.presentation.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.calneno.astrid.emergencyapp.presentation.widget.CustomImageButton;

public class ChatIconButton extends CustomImageButton {

    public ChatIconButton(Context context) {
        super(context);
    }

    public ChatIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTopDrawable(Drawable topDrawable) {
        // A null drawable is ignored, and the button keeps its current drawables; otherwise the
        // drawable is sized through setDrawableBounds and placed on top.
        if (topDrawable != null) {
            setDrawableBounds(topDrawable, 8);
            setCompoundDrawables(null, topDrawable, null, null);
        }
    }
}
