/*
 * Reads an EditText's current contents as a plain String.
 */
package com.calneno.astrid.emergencyapp.presentation;

import android.widget.EditText;

public class Utils {

    public static String getInputString(EditText editText) {
        return editText.getText().toString();
    }
}
