/*
 * Creates the Room chat database when the process starts and reports app sessions to a server. It
 * counts started activities to tell when the app goes to the background, and ignores the stop and
 * start of an activity that is only being recreated after a configuration change. A session start
 * or end is sent as a Volley POST only when the "mobile" preference holds something other than its
 * default "0". Separately, a static lock flag is set true by a delayed task that activityStopped
 * schedules; activityStarted cancels that task and reports the flag.
 */
package com.evveza.androidmatkaa;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Room;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Static so other classes reach it through getChatDatabase; it stays null until onCreate has
     * run.
     */
    public static ChatDatabase chatDatabase;
    private static final String TAG = "SCCC";
    public static final String SESSION_START_KEY = "session_start";
    public static final String SESSION_END_KEY = "session_end";
    /**
     * The "UserSession" preferences that hold the session start and end times, assigned in
     * onCreate before any activity callback can use it.
     */
    public SharedPreferences sharedPreferences;
    /**
     * Activities started but not yet stopped; it drops to 0 when the last visible activity stops.
     */
    public int activityReferences = 0;
    /**
     * Taken from the last activity that stopped, so the next onActivityStarted knows whether that
     * stop was only a recreation.
     */
    public boolean isActivityChangingConfigurations = false;
    public long sessionStart;
    /**
     * Epoch milliseconds of the last session end; it stays 0 until a session has ended once.
     */
    public long sessionEnd;
    /**
     * One queue, made at the first report, sends every report, so its threads start only once.
     */
    private RequestQueue queue;
    /**
     * 3 * 60 * 1000 = 180000 ms between the last activityStopped and the lock taking effect.
     */
    private static final int LOCK_TIME = 3*60*1000; // Time in milliseconds (3 minutes)
    /**
     * Starts true, so the first activityStarted of a process reports locked.
     */
    static Boolean isLocked = true;

    public static void setIsLocked(Boolean isLocked) {
        MyApplication.isLocked = isLocked;
    }

    public static Boolean getIsLocked() {
        return isLocked;
    }

    static int min_total=5;
    static int max_total=10000;
    static int min_single=5;
    static int max_single=10000;

    /**
     * A no-argument Handler binds to the looper of the thread that first loads this class.
     */
    private static Handler handler = new Handler();
    /**
     * Runs only if LOCK_TIME passes after activityStopped with no activityStarted in between.
     */
    private static Runnable runnable = () -> {
        Log.e("device","locked");
        isLocked=true;
    };
    /**
     * Example: a stop at time t and a start at t + 2 min removes the pending task and returns the
     * unchanged flag; a start at t + 4 min finds that the task already ran and returns true.
     */
    public static boolean activityStarted(){
        try {
            // removeCallbacks drops every pending post of this runnable, so several stops in a row
            // still leave none behind.
            handler.removeCallbacks(runnable);
        }
        catch (Exception ex){ex.printStackTrace();}

        if(isLocked){
            Log.i(TAG, "App resumed - LOCKED");return  true;       // app locked
        }else {
            Log.i(TAG, "App resumed - NOT LOCKED");return  false;  // app not locked
        }
    }

    public static void activityStopped(){
        try{handler.postDelayed(runnable, LOCK_TIME);}
        catch (Exception e){e.printStackTrace();}
        Log.i(TAG, "App paused - Starting countdown"); //expected activity change
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Addition of the CREATE_SYNC_ROW callback happens before build, because the builder
        // cannot change an already built database.
        chatDatabase = Room.databaseBuilder(getApplicationContext(), ChatDatabase.class,"chat_database").addCallback(ChatDatabase.CREATE_SYNC_ROW).build();
        registerActivityLifecycleCallbacks(this);
        SharedPreferences sp = getSharedPreferences(constant.prefs, MODE_PRIVATE);
        // "0" is the default when nothing is stored; sessions are reported only for a stored
        // number.
        String mobile = sp.getString("mobile", "0");
        sharedPreferences = getSharedPreferences("UserSession", MODE_PRIVATE);
        // The first session starts with the process; onActivityStarted starts each later one.
        sessionStart = System.currentTimeMillis();
        if (!mobile.equals("0")) {
            Log.e("sessionStart",""+sessionStart);
            sharedPreferences.edit().putLong(SESSION_START_KEY, sessionStart).apply();
            sendSessionStartToServer(sessionStart);
        }
    }

    public static ChatDatabase getChatDatabase() {
        return chatDatabase;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // The first start after a session ended, in onActivityStopped, begins a new one. A
        // configuration change ended none.
        if (activityReferences++ == 0 && !isActivityChangingConfigurations && sessionEnd != 0) {
            // The post-increment runs on every call because it is the first operand of the &&.
            // Because sessionEnd is 0 until the first session ends, the first activity after
            // onCreate does not report a second start.
            sessionStart = System.currentTimeMillis();
            SharedPreferences sp = getSharedPreferences(constant.prefs, MODE_PRIVATE);
            if (!sp.getString("mobile", "0").equals("0")) {
                sharedPreferences.edit().putLong(SESSION_START_KEY, sessionStart).apply();
                sendSessionStartToServer(sessionStart);
            }
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // A rotated activity is stopped and then started again; this flag keeps that pair from
        // ending and then beginning a session.
        isActivityChangingConfigurations = activity.isChangingConfigurations();

        // The decrement happens on every stop, so the count stays balanced with onActivityStarted
        // even for configuration changes.
        if (--activityReferences == 0 && !isActivityChangingConfigurations) {
            sessionEnd = System.currentTimeMillis();
            SharedPreferences sp = getSharedPreferences(constant.prefs, MODE_PRIVATE);
            String mobile = sp.getString("mobile", "0");
            if (!mobile.equals("0")) {
                // Example: a start at 1000 and an end at 61000 give 60000 ms; sessionStart is the
                // one from onCreate or from the last new session.
                long sessionDuration = sessionEnd - sessionStart;
                sharedPreferences.edit().putLong(SESSION_END_KEY, sessionEnd ).apply();
                sendSessionEndToServer(sessionEnd, sessionDuration);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    /**
     * POSTs the stored mobile number and the start time to constant.prefix + "session_start.php".
     */
    private void sendSessionStartToServer(long sessionStart) {

        // Make an HTTP request to send sessionStart to PHP server
        String url = constant.prefix + "session_start.php";

        // Create a new Volley POST request
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        // The response and error are both ignored.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                },
                error -> {}
        ) {
            /**
             * Returns the POST parameters as a Map
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it sends the request, so the number is read then and
                // not when the caller checked it; a missing value is put as null.
                params.put("mobile", getSharedPreferences(constant.prefs, MODE_PRIVATE).getString("mobile", null));
                // Uses the method parameter, which shadows the field of the same name.
                params.put("session_start", String.valueOf(sessionStart));
                return params;
            }
        };

        queue.add(postRequest);
    }

    /**
     * POSTs the mobile number, the end time and the duration in milliseconds to constant.prefix +
     * "session_end.php".
     */
    private void sendSessionEndToServer(long sessionEnd, long sessionDuration) {
        String url = constant.prefix + "session_end.php";

        // Create a new Volley POST request
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> Log.e("on","Terminate3"),
                error -> {

                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", getSharedPreferences(constant.prefs, MODE_PRIVATE).getString("mobile", null));
                params.put("session_end", String.valueOf(sessionEnd));
                params.put("session_duration", String.valueOf(sessionDuration));
                return params;
            }
        };

        queue.add(postRequest);
    }

}
