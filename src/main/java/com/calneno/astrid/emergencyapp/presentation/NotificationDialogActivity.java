/*
 * Shows a message in a dialog-style activity started by an intent, and can play an alarm while it
 * is open. onCreate builds the view and then reads the intent extras. OK opens MainActivity with
 * the supplied action, Cancel just closes, and onDestroy stops the alarm either way.
 */
package com.calneno.astrid.emergencyapp.presentation;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.infrastructure.SoundPlayer;

public class NotificationDialogActivity extends Activity {

    /**
     * Extra keys: message text (String), alarm flag (boolean), and an action string passed on to
     * MainActivity.
     */
    public static final String TEXT_EXTRA = "text_extra";
    public static final String SOUND_EXTRA = "sound_extra";
    public static final String INTENT_FLAG_EXTRA = "intent_flag_extra";

    private TextView textView;
    /**
     * Null when the intent has no such extra, and then MainActivity is started with no action.
     */
    private String newIntentFlag;
    private SoundPlayer soundPlayer;
    private boolean playAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before parseIntent so the load listener can be registered on it.
        soundPlayer = new SoundPlayer(getApplicationContext());

        setContentView(R.layout.activity_notification_dialog);

        textView = findViewById(R.id.message_text);

        Button buttonOk = findViewById(R.id.but_ok);
        buttonOk.setOnClickListener(getOkClickListener());

        Button buttonCancel = findViewById(R.id.but_cancel);
        buttonCancel.setOnClickListener(getCancelClickListener());

        // Must follow the findViewById calls, because it writes into textView.
        parseIntent();
    }

    private View.OnClickListener getOkClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationDialogActivity.this, MainActivity.class);
                intent.setAction(newIntentFlag);
                startActivity(intent);
                // Finishing keeps this dialog off the back stack after moving to MainActivity.
                finish();
            }
        };
    }

    private View.OnClickListener getCancelClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }

    private void parseIntent() {
        Intent intent = getIntent();
        String text = intent.getStringExtra(TEXT_EXTRA);
        textView.setText(text);
        newIntentFlag = intent.getStringExtra(INTENT_FLAG_EXTRA);
        // SOUND_EXTRA is read as an on/off flag and defaults to false.
        playAlarm = intent.getBooleanExtra(SOUND_EXTRA, false);
        if (playAlarm) {
            // Playback starts from the load-complete callback, so the alarm only sounds once the
            // sample has loaded.
            soundPlayer.addLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPlayer.playAlarm();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Runs however the activity closes, so the alarm never outlives the dialog.
        soundPlayer.cancelAlarm();
        super.onDestroy();
    }
}
