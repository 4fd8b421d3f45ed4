/*
 * Drives the Start activity under Robolectric through its splash, permission prompts, list of
 * bird-song buttons, Set as menu, exit screen and ad banner, and checks views, intents, toasts,
 * media players and content-resolver writes. Each test launches with launch or launchToMainScreen,
 * then finds views by position: content is the activity's root layout, list is its second child,
 * and within a row each image is followed by its label. Every MediaPlayer the activity creates is
 * recorded by the listener set in decodeTones, so lastPlayer is the one the latest action made.
 * Sizes are checked against Robolectric's default 320 by 470 screen.
 */
package com.tornerel.relaxingbirdsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Order matters: the permission test compares this array element by element with what the
     * activity requested.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order by the listener installed in decodeTones; JUnit makes a fresh
     * instance for each test, so the list starts empty every time.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Kept from the latest launch so destroyReleasesThePlayer can drive the rest of the lifecycle.
     */
    private ActivityController<Start> controller;

    @Before
    public void decodeTones() {
        // Decoding audio is the phone's part: every tone plays for a second here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each player as it is created, which is how the tests reach the players the
        // activity makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private Start launch(boolean grantStorage) {
        // Permissions are granted before the activity is built, because setup() runs onCreate,
        // onStart and onResume in one go and the permission test sees a request straight after it.
        if (grantStorage)
            shadowOf(app).grantPermissions(STORAGE);
        controller = Robolectric.buildActivity(Start.class).setup();
        return controller.get();
    }

    private static void idle() {
        // Runs the messages already queued on the main looper, including work posted from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void passSplash() throws InterruptedException {
        // A real sleep, because the splash ends on a timer thread (the first test waits on its
        // Timer- thread) that runs in wall-clock time rather than on the paused looper; idle then
        // runs whatever is queued for the main thread.
        Thread.sleep(1300);
        idle();
    }

    private Start launchToMainScreen() throws InterruptedException {
        Start start = launch(true);
        passSplash();
        return start;
    }

    private static ViewGroup content(Start start) {
        return (ViewGroup) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ListView list(Start start) {
        // On the main screen the layout's children are background, list, header and banner, so the
        // list is at index 1.
        return (ListView) content(start).getChildAt(1);
    }

    private static View button(Start start, int row, int column) {
        // Each row alternates image and label, so column c's image is child 2c; e.g. column 2 is
        // child 4.
        return ((ViewGroup) list(start).getChildAt(row)).getChildAt(2 * column);
    }

    private static List<String> labels(View row) {
        List<String> labels = new ArrayList<>();
        ViewGroup group = (ViewGroup) row;
        // Labels sit at the odd indexes after each image, so a row of 3 columns yields children 1,
        // 3 and 5.
        for (int i = 1; i < group.getChildCount(); i += 2)
            labels.add(((TextView) group.getChildAt(i)).getText().toString());
        return labels;
    }

    private static int drawableRes(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    private int tone(int number) {
        // Looks the raw resource up by name, so tone(4) is R.raw.tone4; getIdentifier gives 0 when
        // no such resource exists.
        return app.getResources().getIdentifier("tone" + number, "raw", app.getPackageName());
    }

    private static int toneOf(MediaPlayer player) {
        return shadowOf(player).getSourceResId();
    }

    private static boolean released(MediaPlayer player) {
        // ShadowMediaPlayer enters END only after release(), so this tells a released player from
        // a merely stopped one.
        return shadowOf(player).getState() == ShadowMediaPlayer.State.END;
    }

    private static String toastText() {
        // Toasts here come from CT, whose view puts the icon at child 0 and the text at child 1.
        ViewGroup view = (ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) view.getChildAt(1)).getText().toString();
    }

    private byte[] rawBytes(int resource) throws Exception {
        try (InputStream in = app.getResources().openRawResource(resource)) {
            return in.readAllBytes();
        }
    }

    private File copyOf(String toneName, int choice) {
        // Where Set as is expected to copy a tone: e.g. choice 1 for Bird Song #2 gives
        // MSATemplate/Bird Song #2_1.mp3 under external storage.
        return new File(Environment.getExternalStorageDirectory(),
                "MSATemplate/" + toneName + "_" + choice + ".mp3");
    }

    /** Streams and other closeable objects that were opened and not closed. */
    private static int unclosed() {
        return ShadowCloseGuard.getErrors().size();
    }

    private static void setAs(View button, int choice) {
        // The long click opens the Set as menu; clickOnItem then picks by index: 0 ringtone, 1
        // notification and 2 alarm, matching the copy test's arrays.
        button.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set as...", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(choice);
        // Runs anything the choice queued before the caller checks its effects.
        idle();
    }

    @Test
    public void launchShowsSplashThenMainScreen() throws Exception {
        Start start = launch(true);
        // The first frame is checked before passSplash: fullscreen, portrait, no action bar, and
        // only the background and splash images.
        assertTrue((start.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                start.getRequestedOrientation());
        assertNull(start.getSupportActionBar());
        ViewGroup base = content(start);
        assertEquals(2, base.getChildCount());
        assertEquals(R.drawable.bg, drawableRes(base.getChildAt(0)));
        assertEquals(R.drawable.splash, drawableRes(base.getChildAt(1)));

        passSplash();
        // The splash timer's thread ends once it has run.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-")) {
                // Waits up to a second for each timer thread, since it may still be finishing
                // after its work ran.
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        // Background, list, header and banner, in that order; the list begins exactly where the
        // header's height ends.
        assertEquals(4, base.getChildCount());
        assertEquals(R.drawable.bg, drawableRes(base.getChildAt(0)));
        ImageView header = (ImageView) base.getChildAt(2);
        assertEquals(R.drawable.header, drawableRes(header));
        assertEquals(0f, header.getY(), 0f);
        ListView list = list(start);
        assertEquals(header.getLayoutParams().height, list.getY(), 0f);
        assertTrue(base.getChildAt(3) instanceof AdView);

        ListAdapter adapter = list.getAdapter();
        List<String> labels = new ArrayList<>();
        // Row 0 is a full row, so its label count is the column count the layout chose for this
        // screen.
        int columns = labels(adapter.getView(0, null, list)).size();
        // The adapter's last item is the link image, so only the items before it are label rows.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            View row = adapter.getView(i, null, list);
            List<String> rowLabels = labels(row);
            // Full rows until the last label row, which holds the rest of the 24; e.g. with 5
            // columns there are 5 label rows plus the link, and row 4 expects 24 - 5*4 = 4.
            assertEquals(i < adapter.getCount() - 2 ? columns : 24 - columns * i,
                    rowLabels.size());
            // Centred: the space left of the first image equals the space right of the last.
            View first = ((ViewGroup) row).getChildAt(0);
            // The last image of a row with n labels is child 2n-2; e.g. 4 labels give child 6.
            View last = ((ViewGroup) row).getChildAt(2 * rowLabels.size() - 2);
            // The screen is 320 pixels wide; 1 pixel of slack allows for rounding.
            assertEquals(first.getX(), 320 - last.getX() - last.getLayoutParams().width, 1f);
            labels.addAll(rowLabels);
        }
        for (int i = 0; i < 24; i++)
            assertEquals("Bird Song #" + (i + 1), labels.get(i));
        View lastItem = adapter.getView(adapter.getCount() - 1, null, list);
        // An ImageView but not a ViewGroup: the link item is a single image, not a row.
        assertTrue(lastItem instanceof ImageView && !(lastItem instanceof ViewGroup));
    }

    @Test
    public void missingStoragePermissionsAreAskedAndADenialCloses() throws Exception {
        Start start = launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // One grant and one denial: a single denial is enough for the toast and the finish.
        start.onRequestPermissionsResult(1, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("You did not grant necessary permissions for app to run.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(start.isFinishing());
    }

    @Test
    public void explanationDialogsAskForSettingsOrClose() throws Exception {
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // MODE_ERRORED refuses the write-settings app-op for this app; with it, the activity shows
        // a second dialog after the storage one.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Start start = launch(false);
        // While a rationale is due, the activity asks for nothing and shows its dialogs instead.
        assertNull(shadowOf(start).getLastRequestedPermission());
        List<android.app.Dialog> dialogs = ShadowAlertDialog.getShownDialogs();
        assertEquals(2, dialogs.size());
        AlertDialog storage = (AlertDialog) dialogs.get(0);
        AlertDialog settings = (AlertDialog) dialogs.get(1);
        assertEquals("Requesting Permission", shadowOf(storage).getTitle().toString());

        // The settings dialog's positive button opens the system write-settings screen for this
        // package and leaves the activity open, unlike the storage dialog's negative button below.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        assertFalse(start.isFinishing());

        storage.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("You did not allow a permission to the app.", ShadowToast.getTextOfLatestToast());
        assertTrue(start.isFinishing());
    }

    @Test
    public void tapPlaysSwitchesAndStops() throws Exception {
        Start start = launchToMainScreen();
        button(start, 0, 0).performClick();
        MediaPlayer first = lastPlayer();
        assertEquals(R.raw.tone1, toneOf(first));
        assertTrue(first.isPlaying() && first.isLooping());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(first).getTheAudioStreamType());

        // Tapping the playing tone again stops it.
        button(start, 0, 0).performClick();
        assertTrue(released(first));

        // Switching tones releases the previous player; row 1, column 0 is bird columns + 1, e.g.
        // tone4 when rows hold 3.
        button(start, 0, 1).performClick();
        MediaPlayer second = lastPlayer();
        button(start, 1, 0).performClick();
        MediaPlayer third = lastPlayer();
        assertTrue(released(second));
        // A row holds an image and a label for each column, so half its child count.
        int columns = ((ViewGroup) list(start).getChildAt(0)).getChildCount() / 2;
        assertEquals(tone(columns + 1), toneOf(third));
        assertTrue(third.isPlaying());

        // A tap on the screen's background also stops playback.
        content(start).performClick();
        assertTrue(released(third));
    }

    @Test
    public void tapAfterSetAsPlaysThatTone() throws Exception {
        Start start = launchToMainScreen();
        View button = button(start, 0, 2);
        // Set as prepares a player of its own; the tap afterwards must still start a looping
        // player for the same tone.
        setAs(button, 0);
        button.performClick();
        MediaPlayer player = lastPlayer();
        assertEquals(R.raw.tone3, toneOf(player));
        assertTrue(player.isPlaying() && player.isLooping());

        // A player prepared by a cancelled Set as is released when another tone plays.
        button(start, 0, 0).performLongClick();
        // The long click alone creates this player, before any menu item is picked.
        MediaPlayer prepared = lastPlayer();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        button(start, 0, 1).performClick();
        assertTrue(released(prepared));
    }

    @Test
    public void setAsCopiesToneAndMakesItTheDefault() throws Exception {
        Start start = launchToMainScreen();
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
                Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        String[] toasts = {"Ringtone set!", "Notification sound set!", "Alarm sound set!"};
        int[] tones = {R.raw.tone1, R.raw.tone2, R.raw.tone3};
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Counted before the loop, so only objects left open by these three Set as runs change the
        // total.
        int open = unclosed();
        for (int choice = 0; choice < 3; choice++) {
            // Button c is Bird Song #(c+1) and is set through menu item c, so each pass covers one
            // setting with a different tone.
            setAs(button(start, 0, choice), choice);
            File copy = copyOf("Bird Song #" + (choice + 1), choice);
            assertArrayEquals(rawBytes(tones[choice]), Files.readAllBytes(copy.toPath()));

            // One insert per Set as, in order, so pass c reads insert c.
            ShadowContentResolver.InsertStatement insert =
                    resolver.getInsertStatements().get(choice);
            ContentValues entry = insert.getContentValues();
            assertEquals(copy.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Bird Song #" + (choice + 1), entry.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/mp3", entry.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals(copy.length(), (long) entry.getAsLong(MediaStore.MediaColumns.SIZE));
            assertEquals("Relaxing Bird Sounds", entry.getAsString(MediaStore.Audio.Media.ARTIST));
            // Only the chosen flag is true; the other two must be stored as false, since a missing
            // key would read as null and fail.
            for (int f = 0; f < 3; f++)
                assertEquals(f == choice, entry.getAsBoolean(flags[f]));
            // startsWith rather than equals: the stored URI may carry more after the insert's URI,
            // such as the new row's id.
            String uri = Settings.System.getString(app.getContentResolver(), settings[choice]);
            assertTrue(uri.startsWith(insert.getUri().toString()));
            assertEquals(toasts[choice], toastText());
        }
        assertEquals(open, unclosed());
    }

    @Test
    public void setAsReplacesAnEarlierCopyAndAFailedCopyChangesNothing() throws Exception {
        Start start = launchToMainScreen();
        File copy = copyOf("Bird Song #1", 0);
        copy.getParentFile().mkdirs();
        // An earlier copy is planted first; its 20000 zero bytes let the comparison below show
        // whether it was overwritten.
        Files.write(copy.toPath(), new byte[20000]);
        setAs(button(start, 0, 0), 0);
        assertArrayEquals(rawBytes(R.raw.tone1), Files.readAllBytes(copy.toPath()));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The media entry for that path is deleted, matched by the file's absolute path as the
        // only selection argument.
        ShadowContentResolver.DeleteStatement delete = resolver.getDeleteStatements().get(0);
        assertArrayEquals(new String[]{copy.getAbsolutePath()}, delete.getSelectionArgs());

        // A folder where the notification copy goes makes that copy fail.
        File blocked = copyOf("Bird Song #2", 1);
        // A non-empty folder cannot be opened as a file for writing, and File.delete on it returns
        // false.
        new File(blocked, "inside").mkdirs();
        int inserts = resolver.getInsertStatements().size();
        int open = unclosed();
        setAs(button(start, 0, 1), 1);
        // Nothing is inserted, no second delete is made, the notification setting stays unset and
        // no new toast appears: the latest toast is still the ringtone's.
        assertEquals(open, unclosed());
        assertEquals(inserts, resolver.getInsertStatements().size());
        assertEquals(1, resolver.getDeleteStatements().size());
        assertNull(Settings.System.getString(app.getContentResolver(),
                Settings.System.NOTIFICATION_SOUND));
        assertEquals("Ringtone set!", toastText());
    }

    @Test
    public void backShowsExitScreenWhoseImageOpensLinkAndCloseCloses() throws Exception {
        Start start = launchToMainScreen();
        start.onBackPressed();
        // Clears anything started so far, so the next started activity is the one the image click
        // starts.
        shadowOf(start).clearNextStartedActivities();
        ViewGroup exit = content(start);
        View image = exit.getChildAt(0);
        View close = exit.getChildAt(1);
        // Exit screen: the full image first, then the close button at the left edge with its top
        // 25 pixels above the 470-pixel screen bottom, i.e. y 445.
        assertEquals(R.drawable.exitpop, drawableRes(image));
        assertEquals(R.drawable.x, drawableRes(close));
        assertEquals(0f, close.getX(), 0f);
        assertEquals(470 - 25, close.getY(), 0f);
        image.performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.apps.example/exit.php", intent.getDataString());
        assertTrue(start.isFinishing());

        // A second launch checks the close button alone: it finishes without starting anything.
        Start other = launchToMainScreen();
        other.onBackPressed();
        shadowOf(other).clearNextStartedActivities();
        content(other).getChildAt(1).performClick();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void lastButtonOpensItsLinkAndCloses() throws Exception {
        Start start = launchToMainScreen();
        ListView list = list(start);
        // Scrolls to the end and lets the list lay out, so the link item becomes one of the list's
        // children.
        list.setSelection(list.getCount() - 1);
        idle();
        View last = list.getChildAt(list.getChildCount() - 1);
        assertFalse(last instanceof ViewGroup);
        last.performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.apps.example/exit.php", intent.getDataString());
        assertTrue(start.isFinishing());
    }

    @Test
    public void adBannerIsPinnedToTheBottom() throws Exception {
        Start start = launchToMainScreen();
        ViewGroup base = content(start);
        View banner = base.getChildAt(base.getChildCount() - 1);
        assertTrue(banner instanceof AdView);
        // 50 pixels high at y 470 - 50 = 420, the bottom of the screen.
        assertEquals(50, banner.getLayoutParams().height);
        assertEquals(470 - 50, banner.getY(), 0f);
        ListView list = list(start);
        // The list's height ends it at the banner's top, within a pixel.
        assertEquals(banner.getY(), list.getY() + list.getLayoutParams().height, 1f);
    }

    @Test
    public void recycledRowShowsAndPlaysItsOwnPosition() throws Exception {
        Start start = launchToMainScreen();
        ListView list = list(start);
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(0, null, list);
        int columns = labels(row).size();
        // Passing row as convertView lets the adapter reuse it; its labels and click must be
        // rebound to position 1, whose first bird is columns + 1.
        View reused = adapter.getView(1, row, list);
        assertEquals("Bird Song #" + (columns + 1), labels(reused).get(0));
        ((ViewGroup) reused).getChildAt(0).performClick();
        assertEquals(tone(columns + 1), toneOf(lastPlayer()));
    }

    @Test
    public void destroyReleasesThePlayer() throws Exception {
        Start start = launchToMainScreen();
        button(start, 0, 0).performClick();
        MediaPlayer player = lastPlayer();
        assertTrue(player.isPlaying());
        // Walks the rest of the lifecycle; once destroy has run, the playing player must be
        // released.
        controller.pause().stop().destroy();
        assertTrue(released(player));
    }
}
