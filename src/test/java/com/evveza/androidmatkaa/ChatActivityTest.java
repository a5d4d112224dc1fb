/*
 * Drives ChatActivity under Robolectric: the lock prompt, the relock delay, the list's order and
 * alignment, the record button's gestures and the voice player. Rows are stored through
 * Background.store before the activity starts, unlocking triggers the load, and idleUntil waits
 * for the RecyclerView to lay out rows. idle(Duration) advances the main looper's clock, and the
 * relock, the recording length and the players all follow it.
 */
package com.evveza.androidmatkaa;

import static com.evveza.androidmatkaa.Background.idleUntil;
import static com.evveza.androidmatkaa.Background.store;
import static com.evveza.androidmatkaa.ChatStoreTest.chat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private static final String MOBILE = "5550100";
    /**
     * Kept so that a test can take the same activity through stop and restart.
     */
    private ActivityController<ChatActivity> controller;

    @Before
    public void newProcess() {
        // A new process starts locked; the tests share one.
        MyApplication.setIsLocked(true);
    }

    private ChatActivity start() {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        return controller.get();
    }

    private static void enter(ChatActivity activity, String mobile) {
        ((EditText) activity.findViewById(R.id.mobileInput)).setText(mobile);
        activity.findViewById(R.id.unlockButton).performClick();
    }

    /**
     * Checks both views, because showLocked always sets them to opposite states.
     */
    private static boolean locked(ChatActivity activity) {
        return activity.findViewById(R.id.lockView).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.chatView).getVisibility() == View.GONE;
    }

    private static String storedMobile() {
        // Reads the same file and key as ChatActivity, with the same "0" default when there is no
        // number.
        return RuntimeEnvironment.getApplication().getSharedPreferences(constant.prefs, Context.MODE_PRIVATE).getString("mobile", "0");
    }

    /**
     * Unlocks with MOBILE and waits until the list has laid out exactly rows children; with many
     * rows, only the visible ones count.
     */
    private ChatActivity unlocked(int rows) throws Exception {
        ChatActivity activity = start();
        enter(activity, MOBILE);
        RecyclerView list = activity.findViewById(R.id.chatList);
        idleUntil(() -> list.getChildCount() == rows);
        return activity;
    }

    /**
     * Indexes laid-out children, which match adapter positions only while the list is scrolled to
     * the top.
     */
    private static View row(ChatActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.chatList)).getChildAt(position);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void promptStoresTheFirstNumberAndRefusesEmptyOrWrongOnes() {
        ChatActivity activity = start();
        assertTrue(locked(activity));
        enter(activity, "");
        // An empty entry keeps the prompt and stores nothing.
        assertTrue(locked(activity));
        assertEquals(activity.getString(R.string.enter_mobile), ShadowToast.getTextOfLatestToast());

        enter(activity, MOBILE);
        // The first number is saved and unlocks at once.
        assertEquals(MOBILE, storedMobile());
        assertTrue(!locked(activity) && !MyApplication.getIsLocked());

        MyApplication.setIsLocked(true);
        // Restart runs onStart again, which sees the lock and shows the prompt over the same
        // activity.
        controller.pause().stop().restart().resume();
        enter(activity, "5550199");
        assertTrue(locked(activity));
        assertEquals(activity.getString(R.string.wrong_mobile), ShadowToast.getTextOfLatestToast());
        // A wrong number neither unlocks nor replaces the stored one.
        assertEquals(MOBILE, storedMobile());
        enter(activity, MOBILE);
        assertTrue(!locked(activity));
    }

    @Test
    public void locksAgainOnlyAfterMoreThanThreeMinutesAway() {
        ChatActivity activity = start();
        enter(activity, MOBILE);
        controller.pause().stop();
        idle(Duration.ofMinutes(2));
        controller.restart().resume();
        // Two minutes in the background keeps the chat open, while three minutes and one second
        // locks it, so the limit lies between the two.
        assertTrue(!locked(activity));

        controller.pause().stop();
        idle(Duration.ofMinutes(3).plusSeconds(1));
        controller.restart().resume();
        assertTrue(locked(activity));
    }

    @Test
    public void listShowsBothDirectionsOldestFirstAndOpensImages() throws Exception {
        ChatDao dao = MyApplication.getChatDatabase().chatDao();
        store(() -> {
            // Inserted out of time order; the row from 5550111 is in neither direction of MOBILE's
            // chat, so three rows show.
            dao.insertChats(List.of(chat("late", MOBILE, "admin", 3000), chat("early", MOBILE, "admin", 1000),
                    new Chat("answer", "admin", MOBILE, "", "/nowhere/picture.png", "", "", 2000),
                    chat("other", "5550111", "admin", 1500)));
            return null;
        });
        ChatActivity activity = unlocked(3);

        // Oldest first: early (1000), answer (2000), late (3000).
        assertEquals("text early", ((TextView) row(activity, 0).findViewById(R.id.messageTextView)).getText().toString());
        assertEquals("text late", ((TextView) row(activity, 2).findViewById(R.id.messageTextView)).getText().toString());
        // Messages sent by the user sit on the right, and admin's sit on the left.
        assertEquals(Gravity.RIGHT, ((LinearLayout) row(activity, 0).findViewById(R.id.parentView)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        View answer = row(activity, 1);
        assertEquals(Gravity.LEFT, ((LinearLayout) answer.findViewById(R.id.parentView)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // An image-only message hides the text area and still shows a time on the image.
        assertEquals(View.GONE, answer.findViewById(R.id.msgView).getVisibility());
        assertTrue(((TextView) answer.findViewById(R.id.time_image)).getText().length() > 0);

        // The image path does not exist, yet tapping the image still opens a viewer dialog.
        answer.findViewById(R.id.imgView).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertNotNull(viewer);
        assertTrue(viewer.isShowing());

        RecyclerView list = activity.findViewById(R.id.chatList);
        ((AudioItemAdapter) list.getAdapter()).addDefault(chat("newest", MOBILE, "admin", 4000));
        idle(Duration.ofSeconds(1));
        View newest = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("text newest", ((TextView) newest.findViewById(R.id.messageTextView)).getText().toString());
    }

    private static void touch(View view, int action, float x) {
        // downTime and eventTime are 0 and y is fixed at 10; only the action and x vary.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static List<Chat> sentVoice() throws Exception {
        // Reads what the user sent to admin straight from the database, which shows what
        // onRecordFinished inserted.
        return store(() -> MyApplication.getChatDatabase().chatDao().getChats(MOBILE, "admin", 10, 0));
    }

    @Test
    public void recordButtonSendsVoiceOnReleaseRightAndCancelsLeft() throws Exception {
        ChatActivity activity = unlocked(0);
        View button = activity.findViewById(R.id.recordButton);
        float right = button.getLeft() + 10;

        touch(button, MotionEvent.ACTION_DOWN, right);
        touch(button, MotionEvent.ACTION_UP, right);
        // Without the permission, the first press only requests RECORD_AUDIO and stores nothing.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, sentVoice().size());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(button, MotionEvent.ACTION_DOWN, right);
        // Sliding to x = 5 and releasing there cancels, so nothing is stored.
        touch(button, MotionEvent.ACTION_MOVE, 5);
        touch(button, MotionEvent.ACTION_UP, 5);
        assertEquals(0, sentVoice().size());

        // A gesture that the system cancels discards its recording; the next press records anew.
        touch(button, MotionEvent.ACTION_DOWN, right);
        touch(button, MotionEvent.ACTION_CANCEL, right);
        // Ten seconds pass, so any late work from the cancelled gesture has run before the next
        // press.
        idle(Duration.ofSeconds(10));

        touch(button, MotionEvent.ACTION_DOWN, right);
        // 65 s of clock between press and release makes the stored length "1:05", as traced in
        // onRecordFinished.
        idle(Duration.ofSeconds(65));
        touch(button, MotionEvent.ACTION_UP, right);
        idleUntil(() -> sentVoice().size() == 1);
        Chat voice = sentVoice().get(0);
        assertEquals("1:05", voice.getTotalDuration());
        // The file lies in the cache dir, where onStartRecording creates it.
        assertTrue(voice.getAudioUrl().startsWith(activity.getCacheDir().getPath()));
        RecyclerView list = activity.findViewById(R.id.chatList);
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("1:05", ((TextView) row(activity, 0).findViewById(R.id.running_time)).getText().toString());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.audioView).getVisibility());
    }

    private static int icon(View row) {
        // Identifies the play or pause icon by the drawable resource it was loaded from.
        return shadowOf(((ImageView) row.findViewById(R.id.ivPlayPause)).getDrawable()).getCreatedFromResId();
    }

    private static SeekBar seekBar(View row) {
        return row.findViewById(R.id.sbProgress);
    }

    @Test
    public void audioRowsPlayPauseHandOverAndResetAtTheEnd() throws Exception {
        // MediaInfo takes a duration and a preparation delay: here a 4000 ms track that is ready
        // at once, then a 6000 ms one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/voice/one.3gp"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/voice/two.3gp"), new ShadowMediaPlayer.MediaInfo(6000, 0));
        store(() -> {
            MyApplication.getChatDatabase().chatDao().insertChats(List.of(
                    new Chat("one", MOBILE, "admin", "", "", "/voice/one.3gp", "0:04", 1000),
                    new Chat("two", "admin", MOBILE, "", "", "/voice/two.3gp", "0:06", 2000)));
            return null;
        });
        ChatActivity activity = unlocked(2);
        View one = row(activity, 0), two = row(activity, 1);
        // Every row starts on the play icon, since playing is never stored.
        assertEquals(R.drawable.playico, icon(one));

        one.findViewById(R.id.ivPlayPause).performClick();
        idle(Duration.ofMillis(1000));
        assertEquals(R.drawable.pauseico, icon(one));
        assertEquals(4000, seekBar(one).getMax());
        // After 1000 ms of clock, the bar has followed playback to at least 900 out of a max of
        // 4000.
        assertTrue(seekBar(one).getProgress() >= 900);
        SeekBar bar = seekBar(one);
        // The x that lies 75 % of the way along the track between the paddings; the drag starts 40
        // px short of it, so a move event carries the seek.
        float threeQuarters = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, threeQuarters - 40);
        touch(bar, MotionEvent.ACTION_MOVE, threeQuarters);
        touch(bar, MotionEvent.ACTION_UP, threeQuarters);
        idle(Duration.ofMillis(200));
        // Seeking to three quarters of 4000 ms puts progress at or above 3000.
        assertTrue(bar.getProgress() >= 3000);

        one.findViewById(R.id.ivPlayPause).performClick();
        int paused = seekBar(one).getProgress();
        idle(Duration.ofMillis(1000));
        assertEquals(R.drawable.playico, icon(one));
        // Paused: the icon returns to play, and the bar stays where playback stopped.
        assertEquals(paused, seekBar(one).getProgress());

        // Starting another row hands the player over: the first row resets to play and 0, and the
        // second takes a max of 6000.
        two.findViewById(R.id.ivPlayPause).performClick();
        idle(Duration.ofMillis(500));
        assertEquals(R.drawable.playico, icon(one));
        assertEquals(0, seekBar(one).getProgress());
        assertEquals(R.drawable.pauseico, icon(two));
        assertEquals(6000, seekBar(two).getMax());

        // Six seconds reach the end of the 6000 ms track, after which the row resets to play and
        // 0.
        idle(Duration.ofSeconds(6));
        assertEquals(R.drawable.playico, icon(two));
        assertEquals(0, seekBar(two).getProgress());
    }

    @Test
    public void aRowTappedAgainOrScrolledAwayWhileLoadingPlaysOnceLoaded() throws Exception {
        // As on a device, a call that the player's state does not allow puts it into its error state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Each load takes 500 ms to prepare, which leaves time for taps and scrolls to reach a
        // player that is still loading.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/voice/slow.3gp"), new ShadowMediaPlayer.MediaInfo(4000, 500));
        List<Chat> chats = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Timestamps 0 to 19 keep the list order equal to i and give enough rows to scroll
            // away from the top.
            chats.add(new Chat("slow" + i, MOBILE, "admin", "", "", "/voice/slow.3gp", "0:04", i));
        }
        store(() -> {
            MyApplication.getChatDatabase().chatDao().insertChats(chats);
            return null;
        });
        ChatActivity activity = start();
        enter(activity, MOBILE);
        RecyclerView list = activity.findViewById(R.id.chatList);
        idleUntil(() -> list.getChildCount() > 2);

        row(activity, 0).findViewById(R.id.ivPlayPause).performClick();
        // A second tap during the first load must not stop it; once the 500 ms preparation is
        // over, the row plays.
        row(activity, 0).findViewById(R.id.ivPlayPause).performClick();
        idle(Duration.ofMillis(1000));
        assertEquals(R.drawable.pauseico, icon(row(activity, 0)));

        row(activity, 1).findViewById(R.id.ivPlayPause).performClick();
        // Row 1 scrolls out of view while it loads; back at the top, it shows the player running
        // with a max of 4000.
        list.scrollToPosition(19);
        idle(Duration.ofMillis(1000));
        list.scrollToPosition(0);
        idle(Duration.ofMillis(100));
        assertEquals(R.drawable.pauseico, icon(row(activity, 1)));
        assertEquals(4000, seekBar(row(activity, 1)).getMax());
    }
}
