package com.calneno.astrid.emergencyapp.presentation.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calneno.astrid.emergencyapp.presentation.MainActivity;

/**
 * Opens the app, for example from the panic button notifications. It starts MainActivity with no
 * action and no extras and closes itself.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        // A running MainActivity is brought to the front instead of being started a second time.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
