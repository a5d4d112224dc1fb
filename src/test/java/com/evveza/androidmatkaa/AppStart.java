/*
 * Builds ChatActivity under Robolectric, draws its window into a PNG, then stops it so that the
 * session reports can go out. Device replaces the manifest's application, so a mobile number can
 * be written before start-up.
 */
package com.evveza.androidmatkaa;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android does: the Application named in the manifest, then the
 * launcher activity ChatActivity until resumed. It writes a picture of the screen to
 * target/screen.png, then leaves the app. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppStart.Device.class)
public class AppStart {
    /**
     * The host's part: with -Dmobile=NUMBER the app's data keeps that number from an earlier run, as
     * a device does between starts.
     */
    public static class Device extends MyApplication {
        @Override
        public void onCreate() {
            String mobile = System.getProperty("mobile");
            if (mobile != null) {
                // commit writes synchronously, and this runs before super.onCreate, so the number
                // is in place before MyApplication's own start-up runs.
                getSharedPreferences(constant.prefs, MODE_PRIVATE).edit().putString("mobile", mobile).commit();
            }
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        // setup runs create, start and resume, so onStart has already chosen between the lock view
        // and the chat view.
        ActivityController<ChatActivity> app = Robolectric.buildActivity(ChatActivity.class).setup();
        View screen = app.get().getWindow().getDecorView();
        // Measured and laid out at the window's own size, so that draw renders the current views
        // at that size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Stopping the activity leaves the foreground, which SessionReportTest shows ends the
        // session with a report.
        app.pause().stop();
        // The session reports go out on Volley's threads and come back on the main looper.
        for (int i = 0; i < 20; i++) {
            // About two seconds in all: each round runs queued main-looper work, then sleeps 100
            // ms so the network threads can answer, and the test never waits longer than that.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
