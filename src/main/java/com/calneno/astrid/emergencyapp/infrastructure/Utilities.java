/*
 * The logging methods have empty bodies, so their arguments are discarded.
 */
package com.calneno.astrid.emergencyapp.infrastructure;

import android.os.Handler;

public class Utilities {

    public static void LogError(String tagName, String text){
    }

    public static void LogDebug(String tagName, String text){
    }

    public static void LogInfo(String tagName, String text){
    }

    public static void LogError(String tagName, String text, Throwable exception){
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the runnable runs on that thread
     * after the delay, and the thread must have a Looper.
     */
    public static void postDelayed(Runnable runnable, long delayMilliSeconds){
        Handler handler = new Handler();
        handler.postDelayed(runnable, delayMilliSeconds);
    }

}
