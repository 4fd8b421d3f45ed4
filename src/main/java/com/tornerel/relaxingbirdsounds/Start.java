/*
 * Runs the app's one screen: after a timed splash it shows a header image, a bottom ad banner and
 * a scrolling grid of tone buttons built by the inner adapter, ending in a link button. A tap
 * loops that button's raw tone through one MediaPlayer; tapping it again, or tapping the base
 * layout, stops it. A long press offers to copy the tone to external storage, register it in
 * MediaStore and make it the default ringtone, notification or alarm. The fields player,
 * currentRes and currentButton carry playback state between these handlers, and Back replaces the
 * content with an exit screen.
 */
package com.tornerel.relaxingbirdsounds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tree.rh.ctlib.CT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as both click and long-click listener for every tone button and for the base layout,
 * telling them apart by view id. The arrays below are parallel, so index i of buttonResources,
 * buttonTexts, buttonIDs and toneResources all describe the same button.
 */
public final class Start extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    /*** CUSTOMIZABLE VARIABLES***/

    //Edit the resources to change background, splash, exit, and other images. Also edit their sizes.
    private static int SPLASH_RESOURCE = R.drawable.splash; //Splash screen
    private static final int BUTTON_BG_RESOURCE = R.drawable.bg; //Background image
    private static final int BUTTON_HEADER_RESOURCE = R.drawable.header; //Header image
    private static final int LAST_BUTTON_RESOURCE = R.drawable.lastbutton; //Last button image
    private static final int EXIT_BUTTON_RESOURCE = R.drawable.x; //Exit screen close button
    /**
     * Converted to pixels by multiplying by density, so 25 dp at density 3 gives a 75 px square.
     */
    private static final int EXIT_BUTTON_SIZE_DPI = 25; //Size in dp of Exit Screen close button

    /**
     * Splash width and height are this fraction of the screen's, so 1 fills the screen; 0.5 on a
     * 1080 px wide screen gives 540 px, centred at x 270.
     */
    private static float IMAGE_DIMENSION_RATIO = 1f; //Ratio of screen for size of splash image
    private static int SPLASH_SCREEN_DURATION_MILLIS = 1000; //Splash screen time in milliseconds

    /**
     * Applied to every decoded button bitmap and to the last-button bitmap; the first button's
     * scaled size also sets the column count and the row height.
     */
    private static final float BUTTON_IMAGE_SCALE_PERCENTAGE = 0.8f; //Used to resize the images for each button (0-1)

    private static final float HEADER_TEXT_Y_DPI = 250f;

    //Text and image information for each button (label, image, and resource, can be different sizes)
    private static final int[] buttonResources = new int[]{
            R.drawable.button1,
            R.drawable.button2,
            R.drawable.button3,
            R.drawable.button4,
            R.drawable.button5,
            R.drawable.button6,
            R.drawable.button7,
            R.drawable.button8,
            R.drawable.button9,
            R.drawable.button10,
            R.drawable.button1,
            R.drawable.button2,
            R.drawable.button3,
            R.drawable.button4,
            R.drawable.button5,
            R.drawable.button6,
            R.drawable.button7,
            R.drawable.button8,
            R.drawable.button9,
            R.drawable.button10,
            R.drawable.button1,
            R.drawable.button2,
            R.drawable.button3,
            R.drawable.button4,};
    /**
     * Must have at least as many entries as buttonResources, since addButtons reads buttonTexts[i]
     * for each button index.
     */
    private static final String[] buttonTexts = new String[]{
            "Bird Song #1",
            "Bird Song #2",
            "Bird Song #3",
            "Bird Song #4",
            "Bird Song #5",
            "Bird Song #6",
            "Bird Song #7",
            "Bird Song #8",
            "Bird Song #9",
            "Bird Song #10",
            "Bird Song #11",
            "Bird Song #12",
            "Bird Song #13",
            "Bird Song #14",
            "Bird Song #15",
            "Bird Song #16",
            "Bird Song #17",
            "Bird Song #18",
            "Bird Song #19",
            "Bird Song #20",
            "Bird Song #21",
            "Bird Song #22",
            "Bird Song #23",
            "Bird Song #24"};

    //Ad banner ID
    private static final String AD_UID = "ca-app-pub-0000000000000000/0000000000";

    //Options for Ringtone Selection dialog.
    //Editable, max of 3
    private static final String[] dialogchoices = new String[]{"Ringtone", "Notification", "Alarm"};

    //Exit dialog redirect link
    private static final String EXIT_REDIRECT_LINK = "http://www.apps.example/exit.php";
    /**
     * Opened with a view intent by the final list item, which then finishes the activity.
     */
    private static final String LAST_BUTTON_REDIRECT_LINK = "http://www.apps.example/exit.php";

    //HEADER TEXT RESOURCE
    private static final String HEADER_TEXT = "Header text";
    private static final int HEADER_TEXT_SIZE_DPI = 25;

    /*** END OF CUSTOMIZABLE VARIABLES***/

    //ID needed to Identify Views.
    private static int VIEW_ID = new Random().nextInt(50_000);

    /*** IDE AND COMPILER PERMISSION AID ***/
    private static final boolean BUTTON_AUTO_CENTER_ROWS = true;

    /*** IDE AND COMPILER PERMISSION AID, FIND USES ***/
    private static final int BUTTON_HORIZONTAL_GAP_DPI = 7;
    /**
     * Gaps are in dp and become pixels through density; at density 3, 7 dp gives 21 px between
     * buttons and above and below each row.
     */
    private static final int BUTTON_VERTICAL_GAP_DPI = 7;
    /**
     * Text bar height as a fraction of the scaled first-button height, so a 240 px image gets a 96
     * px bar.
     */
    private static final float BUTTON_TEXT_PERCENTAGE_RATIO_HEIGHT = 0.4f;
    private static final float BUTTON_VIEWPORT_PERCENTAGE_RATIO_WIDTH = 1f;
    /**
     * The header takes 1 minus this share of the screen less the banner, and the list takes what
     * header and banner leave, so the list ends up exactly this share tall: 1152 px on a 1920 px
     * screen.
     */
    private static final float BUTTON_VIEWPORT_PERCENTAGE_RATIO_HEIGHT = 0.6f;
    private static final int BUTTON_TEXT_SIZE_DPI = 14;
    private static final int BUTTON_TEXT_COLOR = Color.argb(255, 0, 0, 0);
    /**
     * Alpha 0 makes the text bar background fully transparent; the colour only shows if the first
     * argument is raised.
     */
    private static final int BUTTON_TEXTBAR_BACKGROUND_COLOR = Color.argb(0, 80, 142, 243);
    /**
     * Used both to size the banner and to shorten the header, which is what keeps the list at the
     * viewport ratio of the screen height.
     */
    private static final int AD_BANNER_HEIGHT_DPI = 50;
    private static final int HEADER_TEXT_COLOR = Color.argb(255, 255, 255, 255);
    /**
     * Indexed by button position in startPlayBack and openOptionSelector, so it needs at least
     * buttonResources.length entries; the values are raw resource ids, not indexes.
     */
    private static final int[] toneResources = new int[]{
            R.raw.tone1,
            R.raw.tone2,
            R.raw.tone3,
            R.raw.tone4,
            R.raw.tone5,
            R.raw.tone6,
            R.raw.tone7,
            R.raw.tone8,
            R.raw.tone9,
            R.raw.tone10,
            R.raw.tone11,
            R.raw.tone12,
            R.raw.tone13,
            R.raw.tone14,
            R.raw.tone15,
            R.raw.tone16,
            R.raw.tone17,
            R.raw.tone18,
            R.raw.tone19,
            R.raw.tone20,
            R.raw.tone21,
            R.raw.tone22,
            R.raw.tone23,
            R.raw.tone24};
    /**
     * Parallel to toneResources: processSelection finds the index whose resource matches and uses
     * the name there as file name and MediaStore title.
     */
    private static final String[] toneNames = new String[]{
            "Bird Song #1",
            "Bird Song #2",
            "Bird Song #3",
            "Bird Song #4",
            "Bird Song #5",
            "Bird Song #6",
            "Bird Song #7",
            "Bird Song #8",
            "Bird Song #9",
            "Bird Song #10",
            "Bird Song #11",
            "Bird Song #12",
            "Bird Song #13",
            "Bird Song #14",
            "Bird Song #15",
            "Bird Song #16",
            "Bird Song #17",
            "Bird Song #18",
            "Bird Song #19",
            "Bird Song #20",
            "Bird Song #21",
            "Bird Song #22",
            "Bird Song #23",
            "Bird Song #24"};
    /**
     * Refilled with fresh view ids each time addButtons runs; onClick and onLongClick recover a
     * button's index by searching this array for the tapped view's id.
     */
    private static final int[] buttonIDs = new int[buttonResources.length];

    /**
     * Holds at most one tone at a time and is null after releasePlayer, so every use checks for
     * null before calling isPlaying.
     */
    private MediaPlayer player;
    /**
     * Raw resource id loaded into player, or -1 after stopPlayBack, which forces the next
     * startPlayBack to build a new player.
     */
    private int currentRes = -1;
    /**
     * View id of the button whose tone is loaded, or -1; onClick compares it with the tapped view
     * to decide whether the tap means stop.
     */
    private int currentButton = -1;
    private int currentDuration = -1;
    private ListView scroller;
    /**
     * header first points at the full-screen background from addBackground and is reassigned to
     * the top image by addHeaderText; addButtons reads the height of the latter.
     */
    private ImageView header, bg;
    private RelativeLayout base;
    private AdView ad;
    /**
     * Screen size in pixels and density, read in addBase; every later sizing step uses them, so
     * addBase must run before any other layout method.
     */
    private int swidth, sheight;
    private float density;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: configureWindow calls requestWindowFeature, which must happen before any
        // setContentView, and the first setContentView is in addBase inside createSplashScreen.
        configureWindow();
        checkPermissions();
        createSplashScreen();
    }

    private void configureWindow() {
        //Hide Notifications panel for fullscreen app experience.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Storage permissions use request code 1, which onRequestPermissionsResult checks; the
     * write-settings request uses code 2.
     */
    private void checkPermissions() {
        /* Check for dynamic permissions, needs to be refined */

        boolean lacksreadp = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
        boolean lackswritep = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;

        String[] permission;

        // Exactly one branch runs: both permissions, read only, or otherwise write only, and the
        // last one is also reached when both are held. Each branch shows the explaining dialog
        // first when shouldShowRequestPermissionRationale reports an earlier refusal.
        if (lacksreadp && lackswritep) {
            //REQ for both
            permission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE))
                explainPermission(this, "Requesting Permission", "Read and Write on device storage.",
                        permission, 1, false);
            else
                ActivityCompat.requestPermissions(this, permission,
                        1);
        } else if (lacksreadp) {
            //REQ READ
            permission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE))
                explainPermission(this, "Requesting Permission", "Read from device storage.",
                        permission, 1, false);
            else
                ActivityCompat.requestPermissions(this, permission,
                        1);
        } else {
            //REQ WRITE
            permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                explainPermission(this, "Requesting Permission", "Write on device storage.",
                        permission, 1, false);
            else
                ActivityCompat.requestPermissions(this, permission,
                        1);
        }

        // The Settings.System writes in processSelection need this special grant on API 23 and
        // later; it is granted on a system screen rather than through a permission dialog, so
        // rerun true makes explainPermission open that screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            boolean lackswritesettings = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_DENIED;

            if(lackswritesettings)
                explainPermission(this, "Requesting Permission", "Write to device storage.",
                        new String[]{Manifest.permission.WRITE_SETTINGS}, 2, true);
        }
    }

    /**
     * Shows a two-button dialog. Allow either requests the given permissions with reqcode or, when
     * rerun is true, opens the write-settings screen for this package in a new task; Cancel shows
     * a toast and finishes, so refusing here closes the app.
     */
    private void explainPermission(final Activity act, String title,
                                   String message, final String[] permission, final int reqcode,
                                   final boolean rerun) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if(!rerun)
                            ActivityCompat.requestPermissions(act, permission, reqcode);
                        else {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Toast.makeText(getApplicationContext(), "You did not allow a permission to " +
                                "the app.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Builds the root, background and splash at once and the rest after the delay. The timer runs
     * its task on its own background thread, so the view work is posted to the UI thread, the only
     * thread allowed to change views.
     */
    private void createSplashScreen() {
        addBase();
        addBackground();
        addSplashScreen();

        //Adding a timer to switch between splash screen and actual UX.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer runs this task once; cancelling it lets its thread end.
                t.cancel();
                //UI thread initialization of buttons
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The header and banner must be added before addButtons, which sizes the
                        // list from their heights and inserts it beneath them.
                        removeSplash();
                        addHeaderText();
                        addAdBanner();
                        addButtons();
                    }
                });
            }
        }, SPLASH_SCREEN_DURATION_MILLIS);
    }

    private void addSplashScreen() {
        //Generating image size
        int w, h;
        w = (int) (IMAGE_DIMENSION_RATIO * swidth);
        h = (int) (IMAGE_DIMENSION_RATIO * sheight);

        ImageView img = new ImageView(this);
        img.setId(generateViewID());
        img.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
        //Centering splash image
        img.setX((swidth - w) / 2);
        img.setY((sheight - h) / 2);
        img.setImageResource(SPLASH_RESOURCE);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        base.addView(img);
    }

    /**
     * Relies on child order: when the timer fires, base holds background then splash, so the last
     * child is the splash.
     */
    private void removeSplash() {
        base.removeViewAt(base.getChildCount() - 1);
    }

    /**
     * Creates the root layout and records screen metrics. base is given this activity as click
     * listener, so a tap on empty space reaches onClick, which treats the base id as stop.
     */
    private void addBase() {
        base = new RelativeLayout(this);
        base.setId(generateViewID());
        base.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        base.setX(0);
        base.setY(0);
        base.setBackgroundColor(Color.argb(255, 60, 60, 60));
        base.setFitsSystemWindows(true);
        base.setOnClickListener(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        swidth = dm.widthPixels;
        sheight = dm.heightPixels;
        density = dm.density;

        setContentView(base);
    }

    /**
     * Full-screen image at child index 0, drawn beneath everything else.
     */
    private void addBackground() {
        header = new ImageView(this);
        header.setId(generateViewID());
        header.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        header.setX(0);
        header.setY(0);
        header.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.setImageResource(BUTTON_BG_RESOURCE);
        base.addView(header);
    }

    /**
     * Adds the top image, not text. Its height is 0.4 of the screen minus the banner, so 1920 px
     * at density 3 gives 0.4 × 1920 − 150 = 618 px; addButtons places the list right below it.
     */
    private void addHeaderText() {
        header = new ImageView(this);
        header.setId(generateViewID());
        header.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) ((1 - BUTTON_VIEWPORT_PERCENTAGE_RATIO_HEIGHT) * sheight
                        - (AD_BANNER_HEIGHT_DPI * density))));
        header.setX(0);
        header.setY(0);
        header.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.setImageResource(BUTTON_HEADER_RESOURCE);
        base.addView(header);

    }

    /**
     * Pins a standard banner to the bottom edge: with sheight 1920 and density 3 its 150 px height
     * puts its top at y 1770. It becomes the last child of base, which addButtons relies on when
     * inserting the list.
     */
    private void addAdBanner() {
        float adHeight = AD_BANNER_HEIGHT_DPI * density;

        ad = new AdView(this);
        ad.setId(generateViewID());
        ad.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) adHeight));
        ad.setX(0);
        ad.setY(sheight - adHeight);
        ad.setAdSize(AdSize.BANNER);
        ad.setAdUnitId(AD_UID);

        AdRequest req = new AdRequest.Builder().build();
        ad.loadAd(req);
        base.addView(ad);
    }

    /**
     * Builds the grid data and the list view. Only the first button image is decoded to measure,
     * so every row is laid out for that size even if other images differ.
     */
    private void addButtons() {
        //Sizing images and text based on precalculated ratios
        Bitmap example = BitmapFactory.decodeResource(getResources(), buttonResources[0]);
        // With swidth 1080, density 3 and a first image decoded at 300 px wide, hgap is 21, w is
        // 240 and the column count is floor((1080 − 21) / 261) = 4. The count must be at least 1,
        // which needs one scaled image plus a gap to fit the screen width.
        float hgap = BUTTON_HORIZONTAL_GAP_DPI * density;
        float w = example.getWidth() * BUTTON_IMAGE_SCALE_PERCENTAGE;
        float h = example.getHeight() * BUTTON_IMAGE_SCALE_PERCENTAGE;

        //Used for Scrolling Views (ListViews), uses floor and ceiling for making the structure of
        //the grid view.
        int columnsize = (int) Math.floor(((swidth - hgap) / (w + hgap)));
        // Only the measured size was needed, so the bitmap's pixel memory is freed at once.
        example.recycle();

        // Capacity is the row count, ceil(24 / 4) = 6 in the example; the list grows past it for
        // the link-button entry.
        ArrayList<Object[]> rows = new ArrayList<>(
                (int) Math.ceil(buttonResources.length / (float) columnsize));

        //Generating buttonIDs
        for (int i = 0; i < buttonResources.length; i++) {
            // Each call draws the next value from the shared view id counter, so these ids differ
            // from every other view made here.
            buttonIDs[i] = generateViewID();
        }

        //Generating rows
        for (int i = 0; i < buttonResources.length; i += columnsize) {
            // The last row may be short: with 24 buttons and 5 columns, rows start at 0, 5, 10, 15
            // and 20, and the one at 20 gets 24 − 20 = 4 buttons.
            int endpoint;
            if (i + columnsize >= buttonResources.length)
                endpoint = (buttonResources.length - i);
            else
                endpoint = columnsize;

            // Each button takes three slots, drawable id, label and view id, so a 4-button row is
            // a 12-element array.
            Object[] buttoninfo = new Object[endpoint * 3];
            for (int si = 0, buttoni = i; buttoni < i + endpoint; si += 3, buttoni++) {
                //Index corresponds to resource, text, and ID respectively
                buttoninfo[si] = buttonResources[buttoni];
                buttoninfo[si + 1] = buttonTexts[buttoni];
                buttoninfo[si + 2] = buttonIDs[buttoni];
            }
            rows.add(buttoninfo);
        }

        //Last button
        rows.add(null);

        //Add the listview to base
        scroller = new ListView(this);
        // The null appended after the rows stands for the link button; getView only checks that
        // the position is the last one and never reads that entry.
        scroller.setDivider(null);
        // Height is what the header and banner leave: 1920 − 618 − 150 = 1152 px in the example.
        scroller.setLayoutParams(new RelativeLayout.LayoutParams(swidth,
                sheight - header.getLayoutParams().height - ad.getLayoutParams().height));
        scroller.setId(generateViewID());
        scroller.setX(0);
        scroller.setY(header.getLayoutParams().height);
        scroller.setAdapter(new CustomAdapter(rows, this, this,
                w, h, h * BUTTON_TEXT_PERCENTAGE_RATIO_HEIGHT, columnsize));
        // After removeSplash base holds background, header and banner, so index childCount − 2 = 1
        // puts the list above the background and under the header and banner.
        base.addView(scroller, base.getChildCount() - 2); //Add below header and ads banner
    }

    /**
     * Replaces the whole content view, so grid, header and banner leave the screen. A tap on the
     * image opens EXIT_REDIRECT_LINK and finishes, and the close button only finishes. The
     * layout's listener is this activity, but its id matches neither base nor a button, so onClick
     * does nothing for it.
     */
    private void addExitScreen() {
        RelativeLayout layout = new RelativeLayout(this);
        layout.setId(generateViewID());
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        layout.setX(0);
        layout.setY(0);
        layout.setBackgroundColor(Color.argb(255, 60, 60, 60));
        layout.setFitsSystemWindows(true);
        layout.setOnClickListener(this);

        //Base image
        ImageView img = new ImageView(this);
        img.setId(generateViewID());
        img.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        img.setX(0);
        img.setY(0);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(EXIT_REDIRECT_LINK)));
                finish();
            }
        });
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageResource(R.drawable.exitpop);

        //Close Button
        ImageView close = new ImageView(this);
        close.setId(generateViewID());
        close.setLayoutParams(new RelativeLayout.LayoutParams(
                (int) (EXIT_BUTTON_SIZE_DPI * density),
                (int) (EXIT_BUTTON_SIZE_DPI * density)
        ));
        // Bottom-left corner: at density 3 the 75 px button sits at y = sheight − 75.
        close.setX(0);
        close.setY(sheight - EXIT_BUTTON_SIZE_DPI * density);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        close.setScaleType(ImageView.ScaleType.CENTER_CROP);
        close.setImageResource(EXIT_BUTTON_RESOURCE);

        layout.addView(img);
        layout.addView(close);

        setContentView(layout);

    }

    /**
     * Turns each row array into a row of image buttons with text bars, and the final position into
     * the link button. As an inner class it reads density, swidth, getResources and generateViewID
     * from the activity, so the gap initializers see the density set by addBase.
     */
    public final class CustomAdapter extends BaseAdapter {
        private ArrayList<Object[]> data;
        private Start listener;
        private int colsize;
        private float hgap = BUTTON_HORIZONTAL_GAP_DPI * density;
        private float vgap = BUTTON_VERTICAL_GAP_DPI * density;
        private float fixedw, fixedh;
        private float textheight;
        private Bitmap lastbuttonbitmap;
        private Context cxt;

        public CustomAdapter(ArrayList<Object[]> data, Context cxt, Start listener,
                             float fixedw, float fixedh,
                             float textheight, int colcount) {
            this.data = data;
            this.fixedw = fixedw;
            this.fixedh = fixedh;
            this.textheight = textheight;
            this.listener = listener;
            colsize = colcount;
            this.cxt = cxt;

            // Decoded and scaled once here and shared by every link-button view; the full-size
            // original is freed after the scaled copy is made.
            lastbuttonbitmap = BitmapFactory.decodeResource(getResources(), LAST_BUTTON_RESOURCE);
            Bitmap temp = Bitmap.createScaledBitmap(lastbuttonbitmap,
                    (int) (lastbuttonbitmap.getWidth() * BUTTON_IMAGE_SCALE_PERCENTAGE),
                    (int) (lastbuttonbitmap.getHeight() * BUTTON_IMAGE_SCALE_PERCENTAGE),
                    false);
            lastbuttonbitmap.recycle();
            lastbuttonbitmap = temp;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        /**
         * This list does not use item ids, so every position reports 0.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            View root;
            // The last position is the link button. It is an ImageView while regular rows are
            // RelativeLayouts, and that type is how recycled views are told apart below.
            if (i == getCount() - 1) {
                //Last button, image button
                ImageView btnlast;
                // A null or row-layout convertView is not reused as the link button; a row's
                // bitmaps are freed and its children removed before a new ImageView is built.
                if (v == null || v instanceof RelativeLayout) {
                    //Recycle materials
                    if (v != null) {
                        RelativeLayout rv = (RelativeLayout) v;
                        // Children alternate image and text bar, so the even indexes are the
                        // images whose bitmaps are freed.
                        for (int i2 = 0; i2 < rv.getChildCount(); i2 += 2) {
                            //Recycle bitmap (intensive rendering)
                            ImageView img = (ImageView) rv.getChildAt(i2);
                            BitmapDrawable bd = (BitmapDrawable) img.getDrawable();
                            bd.getBitmap().recycle();
                        }
                        //Remove all views
                        rv.removeAllViews();
                    }
                    btnlast = new ImageView(cxt);
                    root = btnlast;

                    btnlast.setId(generateViewID());
                    // The view is two gaps narrower and shorter than the bitmap and CENTER_CROP
                    // trims the image to that box, while x centres the full bitmap width on the
                    // screen.
                    btnlast.setLayoutParams(new ListView.LayoutParams(
                            (int) (lastbuttonbitmap.getWidth() - hgap * 2),
                            (int) (lastbuttonbitmap.getHeight() - vgap * 2)));
                    btnlast.setX((swidth - lastbuttonbitmap.getWidth()) / 2);
                    btnlast.setY(vgap);
                    btnlast.setAdjustViewBounds(true);
                    btnlast.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    btnlast.setImageBitmap(lastbuttonbitmap);
                    btnlast.setOnClickListener(view -> {
                        startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(LAST_BUTTON_REDIRECT_LINK)));
                        finish();
                    });
                } else {
                    //Recycle materials
                    btnlast = (ImageView) v;
                    root = v;
                    // An earlier link button is reused and given the shared bitmap again.
                    btnlast.setImageBitmap(lastbuttonbitmap);
                }
            } else {
                //Regular rows, structured the same
                Object[] buttondata = data.get(i);
                //Only make base row layout once
                RelativeLayout rowlayout;
                // A recycled view is reused only when it is a row layout whose child count equals
                // this row's array length; otherwise a new row is built.
                if (v != null && !(v instanceof ImageView) &&
                        (!(v instanceof RelativeLayout) || ((RelativeLayout) v).getChildCount() ==
                                buttondata.length)) { //ImageView is for last button

                    rowlayout = (RelativeLayout) v;
                    root = v;
                    //Button population
                    for (int o = 0; o < rowlayout.getChildCount(); o += 2) {
                        ImageView btn = (ImageView) rowlayout.getChildAt(o);
                        TextView text = (TextView) rowlayout.getChildAt(o + 1);
                        Bitmap rawbtnbitmap;

                        BitmapDrawable bd = (BitmapDrawable) btn.getDrawable();
                        Bitmap temp = bd.getBitmap();
                        temp.recycle();

                        rawbtnbitmap = BitmapFactory.decodeResource(getResources(),
                                (Integer) buttondata[o]);
                        temp = Bitmap.createScaledBitmap(
                                rawbtnbitmap,
                                (int) (rawbtnbitmap.getWidth() * BUTTON_IMAGE_SCALE_PERCENTAGE),
                                (int) (rawbtnbitmap.getHeight() * BUTTON_IMAGE_SCALE_PERCENTAGE),
                                false);
                        rawbtnbitmap.recycle();

                        btn.setImageBitmap(temp);
                        text.setText((String) buttondata[o + 1]);
                    }
                } else {
                    // A recycled row that does not qualify has its bitmaps freed and its children
                    // removed, and a fresh layout is made instead of reusing it.
                    if (v instanceof RelativeLayout) {
                        //Recycle materials
                        RelativeLayout rv = (RelativeLayout) v;
                        for (int i2 = 0; i2 < rv.getChildCount(); i2 += 2) {
                            //Recycle bitmap (intensive rendering)
                            ImageView img = (ImageView) rv.getChildAt(i2);
                            BitmapDrawable bd = (BitmapDrawable) img.getDrawable();
                            bd.getBitmap().recycle();
                        }
                        //Remove all views
                        rv.removeAllViews();
                    }
                    rowlayout = new RelativeLayout(cxt); //Anchored in top left corner of
                    root = rowlayout; // listview
                    rowlayout.setId(generateViewID());
                    // Row height comes from the measured first image: 240 + 96 + 2 × 21 = 378 px
                    // in the example, whatever the sizes of this row's own images.
                    rowlayout.setLayoutParams(new AbsListView.LayoutParams(swidth,
                            (int) (fixedh + textheight + 2 * vgap)));

                    float buttonposx = 0;
                    for (int j = 0; j < buttondata.length; j += 3) {
                        // Each image is decoded, scaled by BUTTON_IMAGE_SCALE_PERCENTAGE and the
                        // full-size copy freed, so only one bitmap per button stays in memory.
                        Bitmap rawbtnbitmap = BitmapFactory.decodeResource(getResources(),
                                (Integer) buttondata[j]);
                        Bitmap btnbitmap = Bitmap.createScaledBitmap(
                                rawbtnbitmap,
                                (int) (rawbtnbitmap.getWidth() * BUTTON_IMAGE_SCALE_PERCENTAGE),
                                (int) (rawbtnbitmap.getHeight() * BUTTON_IMAGE_SCALE_PERCENTAGE),
                                false);
                        rawbtnbitmap.recycle();

                        //Button base
                        ImageView button = new ImageView(cxt);
                        // This id from buttonIDs is what lets onClick and onLongClick map the view
                        // back to its tone index.
                        button.setId((Integer) buttondata[j + 2]);
                        button.setLayoutParams(new RelativeLayout.LayoutParams(
                                btnbitmap.getWidth(), btnbitmap.getHeight()));
                        button.setX(buttonposx);
                        button.setY(vgap); //Buttons can be margined on bottom or rowlayout can be
                        // sized larger.
                        button.setOnLongClickListener(listener);
                        button.setAdjustViewBounds(true);
                        button.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        button.setImageBitmap(btnbitmap); //Button image
                        button.setOnClickListener(listener); //Listener is on the same Layout respectively
                        //Button text bar
                        TextView textbar = new TextView(cxt);
                        textbar.setId(generateViewID());
                        textbar.setLayoutParams(new RelativeLayout.LayoutParams(
                                btnbitmap.getWidth(), (int) textheight));
                        textbar.setX(buttonposx);
                        // The text bar sits right under its own image, using that image's height.
                        textbar.setY(vgap + btnbitmap.getHeight());
                        textbar.setText((String) buttondata[j + 1]);
                        textbar.setBackgroundColor(BUTTON_TEXTBAR_BACKGROUND_COLOR);
                        textbar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE_DPI);
                        textbar.setTextColor(BUTTON_TEXT_COLOR);
                        textbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        textbar.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                        //Compile parts
                        rowlayout.addView(button);
                        rowlayout.addView(textbar);

                        // The next button starts one gap after this one's right edge.
                        buttonposx += (hgap + btnbitmap.getWidth());
                    }

                    //Add shifting to align rows to go horizontally center
                    if (BUTTON_AUTO_CENTER_ROWS) {
                        // Child count − 2 is the last button's image, since each button adds an
                        // image then a text bar, and its right edge is the row width. With four
                        // 240 px buttons and 21 px gaps that edge is 3 × 261 + 240 = 1023, so
                        // every child moves right by (1080 − 1023) / 2 = 28.5 px.
                        View last = rowlayout.getChildAt(rowlayout.getChildCount() - 2);
                        float rowwidth = last.getX() + last.getLayoutParams().width;
                        float shift = (swidth - rowwidth) / 2;
                        for (int j = 0; j < rowlayout.getChildCount(); j++) {
                            View v2 = rowlayout.getChildAt(j);
                            v2.setX(v2.getX() + shift);
                        }
                    }
                }
            }
            return root;
        }
    }

    /**
     * Loads but does not start the chosen tone, so processSelection can read its duration from
     * player and its resource from currentRes. Picking any item, including the preselected first
     * one, dismisses the dialog and applies that index. Cancelling leaves the tone loaded, and a
     * later tap on the same button starts it without reloading, since currentRes already matches.
     */
    private void openOptionSelector(final int track, final int button) {
        reinitializePlayer(toneResources[track], button);
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(dialogchoices, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        processSelection(currentRes, i);
                    }
                })
                .setCancelable(true)
                .setTitle("Set as...")
                .show();
    }

    /**
     * Copies the raw tone to a file in a fixed folder on external storage, registers it in
     * MediaStore and makes it the default for choice 0 (ringtone), 1 (notification) or 2 (alarm),
     * in the order of dialogchoices. An IOException returns before any MediaStore or settings
     * change.
     */
    private void processSelection(int resource, int choice) {
        File dir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/MSATemplate/");
        if (!dir.exists())
            dir.mkdirs();

        String toneName = null;
        for (int i = 0; i < toneNames.length; i++) {
            //Get index of name
            if (toneResources[i] == resource) {
                toneName = toneNames[i];
                break;
            }
        }
        // The choice is part of the file name, so each tone gets one file per use: Bird Song #3
        // set as notification becomes Bird Song #3_1.mp3.
        File toneFile = new File(dir.getAbsolutePath(), toneName + "_" + choice + ".mp3");
        ContentResolver cr = getContentResolver();
        Uri resourceuri = Uri.parse("android.resource://" + getPackageName() + "/" + resource);

        try {
            // An earlier copy for the same tone and choice is deleted and the file created empty
            // before copying.
            if (toneFile.exists())
                toneFile.delete();
            toneFile.createNewFile();
            byte[] buffer = new byte[128000];
            // Both streams are closed when the copy ends, also when a read or write fails.
            try (FileInputStream fin = cr.openAssetFileDescriptor(resourceuri, "r")
                    .createInputStream();
                 FileOutputStream fout = new FileOutputStream(toneFile)) {
                // Copies in chunks of up to 128000 bytes, writing only as many bytes as each read
                // returned, until read signals end of stream with -1.
                int read = 0;
                while ((read = fin.read(buffer)) != -1) {
                    fout.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        //Using content provider to add media files to update media metadata DB
        ContentValues metadata = new ContentValues();
        metadata.put(MediaStore.MediaColumns.DATA, toneFile.getAbsolutePath());
        metadata.put(MediaStore.MediaColumns.TITLE, toneName);
        metadata.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        metadata.put(MediaStore.MediaColumns.SIZE, toneFile.length());
        // Reads the duration from player, which openOptionSelector loaded with this tone before
        // showing the dialog that calls this method.
        metadata.put(MediaStore.Audio.Media.DURATION, player.getDuration());
        metadata.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
        // For choices 0 to 2 exactly one of the three flags is true.
        metadata.put(MediaStore.Audio.Media.IS_RINGTONE, choice == 0);
        metadata.put(MediaStore.Audio.Media.IS_NOTIFICATION, choice == 1);
        metadata.put(MediaStore.Audio.Media.IS_ALARM, choice == 2);
        metadata.put(MediaStore.Audio.Media.IS_MUSIC, false);

        //Remove duplicate(if any)
        final Uri mediauri = MediaStore.Audio.Media.getContentUriForPath(toneFile.getAbsolutePath());
        // Deleting any row with the same file path first keeps MediaStore from holding two entries
        // for one file when a tone is set again.
        cr.delete(mediauri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{toneFile.getAbsolutePath()});
        //Add metadata
        Uri confirmuri = cr.insert(mediauri, metadata);
        //Set the inserted data to correct attribute.
        if (choice == 0) {
            // Both the RingtoneManager default and the Settings.System value are written; these
            // writes need the write-settings grant that checkPermissions asks for.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
                    confirmuri);
            Settings.System.putString(cr, Settings.System.RINGTONE, confirmuri.toString());
            new CT.Builder(this, "Ringtone set!")
                    .image(R.drawable.t)
                    .borderWidth(6)
                    .backCol(Color.BLACK)
                    .textCol(Color.WHITE)
                    .borderCol(Color.WHITE)
                    .radius(80, 0, 0, 80)
                    .show();
        } else if (choice == 1) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION,
                    confirmuri);
            Settings.System.putString(cr, Settings.System.NOTIFICATION_SOUND,
                    confirmuri.toString());
            new CT.Builder(this, "Notification sound set!")
                    .image(R.drawable.t)
                    .borderWidth(6)
                    .backCol(Color.BLACK)
                    .textCol(Color.WHITE)
                    .borderCol(Color.WHITE)
                    .radius(80, 0, 0, 80)
                    .show();
        } else if (choice == 2) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM,
                    confirmuri);
            Settings.System.putString(cr, Settings.System.ALARM_ALERT, confirmuri.toString());
            new CT.Builder(this, "Alarm sound set!")
                    .image(R.drawable.t)
                    .borderWidth(6)
                    .backCol(Color.BLACK)
                    .textCol(Color.WHITE)
                    .borderCol(Color.WHITE)
                    .radius(80, 0, 0, 80)
                    .show();
        }

    }

    /**
     * Post-increments a static counter that starts at a random value below 50,000, so each call
     * returns one more than the call before.
     */
    private int generateViewID() {
        return VIEW_ID++;
    }

    /**
     * res is a button index, not a resource id. A new player is built when the tone differs from
     * the loaded one or anything is playing; otherwise the prepared player left by a long press is
     * started as is. Looping is on, so the tone repeats until stopped.
     */
    private void startPlayBack(int res, int id) {
        final int resource = toneResources[res];
        boolean isPlaying = player != null && player.isPlaying();
        if (resource != currentRes || isPlaying) {
            // Stopping clears currentRes and currentButton; reinitializePlayer then sets them to
            // the new tone and button.
            if (isPlaying) {
                stopPlayBack();
            }
            // Also frees a player that a long press prepared for another tone.
            releasePlayer();
            reinitializePlayer(resource, id);
        }
        player.start();
        player.setLooping(true);
    }

    /**
     * MediaPlayer.create returns a prepared player, so start can follow directly; the resource and
     * button are recorded for later comparisons in onClick and startPlayBack.
     */
    private void reinitializePlayer(int resource, int id) {
        player = MediaPlayer.create(this, resource);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        currentRes = resource;
        currentButton = id;
        currentDuration = player.getDuration();
    }

    /**
     * A stopped MediaPlayer must be prepared again before it can start, so callers release it and
     * build a new one; clearing currentRes forces that rebuild in startPlayBack.
     */
    private void stopPlayBack() {
        if (player != null) {
            currentButton = -1;
            currentRes = -1;
            player.stop();
        }
    }

    /**
     * Setting the field to null is what the null checks in onClick, startPlayBack and stopPlayBack
     * rely on.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request, code 1, is checked. Any denied entry closes the activity,
        // while an empty results array, which the system sends when a request is interrupted,
        // passes without action.
        if (requestCode == 1) {
            //Request for READ and WRITE (any)
            for (int i = 0; i < grantResults.length; i++) {
                //0 is granted, -1 is denied
                Log.d("wtf", grantResults[i] + "  " + PackageManager.PERMISSION_GRANTED);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "You did not grant necessary permissions for app " +
                            "to run.", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        //If it is the base layout or the button that is playing (stop sound)
        if (base.getId() == view.getId()
                || (currentButton == view.getId() && player != null && player.isPlaying())) {
            // Reached for a tap on base or on the button whose tone is playing. Any other button
            // view goes to startPlayBack, which switches tones even if another is playing; a view
            // matching neither, such as the exit layout, is ignored.
            stopPlayBack();
            releasePlayer();
        } else {
            for (int i = 0; i < buttonIDs.length; i++) {
                if (view.getId() == buttonIDs[i]) {
                    startPlayBack(i, view.getId());
                    return;
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Stops any playing tone before openOptionSelector loads the pressed one for the chooser.
        stopPlayBack();
        releasePlayer();

        for (int i = 0; i < buttonIDs.length; i++) {
            if (view.getId() == buttonIDs[i]) {
                openOptionSelector(i, view.getId());
                return true;
            }
        }
        // Returning true consumes the long press, so the normal click handler does not also run
        // and start playback.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so Back never closes the activity directly; it shows the exit
        // screen, and Back on that screen builds a new exit screen in its place.
        addExitScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player when the activity is destroyed, including after the finish calls from
        // the exit screen and the link buttons.
        releasePlayer();
    }
}
