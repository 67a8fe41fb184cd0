/*
 * Checks MainActivity's start-up against the game server: creating or verifying the stored user,
 * storing levels in the database, uploading queued results, and handling a stopped or failing
 * server. Tests that need state before the first start build the controller, save data through
 * ApplicationUtil on its not-yet-created activity, then call start; the others use startMain.
 * Later tests cover the toolbar's theme toggle and profile action, the menu buttons' intents and
 * the one-time rating dialog.
 */
package com.alvinor.kakuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.appcompat.app.AppCompatDelegate;
import org.robolectric.RuntimeEnvironment;

import com.alvinor.kakuro.db.LevelGameDbHelper;
import com.alvinor.kakuro.model.LevelGameRecord;
import com.alvinor.kakuro.model.User;
import com.alvinor.kakuro.service.GameApiService;
import com.alvinor.kakuro.service.GameApiServiceUtil;
import com.alvinor.kakuro.util.ApplicationUtil;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

public class MainActivityTest extends AppTestBase {
    /**
     * Sets up server state directly, without the activity.
     */
    private final GameApiService api = GameApiServiceUtil.getGameApiService();

    /** A user made at the server and stored, as an earlier start would leave it. */
    private User storedUser(ActivityController<MainActivity> controller) throws Exception {
        User user = api.createUser("kakuro").execute().body().getUser();
        // Saved before start, so start-up finds an existing user instead of creating one.
        ApplicationUtil.saveUser(controller.get(), user);
        return user;
    }

    @Test
    public void firstStartCreatesUserAndStoresLevels() throws Exception {
        MainActivity activity = startMain();
        User user = ApplicationUtil.getUser(activity);
        assertNotNull(user.getUserId());
        assertNotNull(api.downloadUser(user.getUserId(), "kakuro").execute().body().getUser());
        LevelGameDbHelper db = new LevelGameDbHelper(activity);
        // First start stores level 1 of EASY and EXTREME and today's daily puzzle.
        assertNotNull(db.readLevelData(1, "EASY"));
        assertNotNull(db.readLevelData(1, "EXTREME"));
        assertNotNull(db.readLevelData(ApplicationUtil.getTodayId(), "DAILY"));
    }

    @Test
    public void storedUserIsCheckedNotRecreated() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        User user = storedUser(controller);
        // The server records HARD level 1 solved. On start the checked user comes back at hard
        // level 2, and HARD level 2 data is stored.
        api.saveSolveRecord(user.getUserId(), "HARD", 1, 30, "kakuro").execute();
        MainActivity activity = start(controller);
        User checked = ApplicationUtil.getUser(activity);
        assertEquals(user.getUserId(), checked.getUserId());
        assertEquals(2, (int) checked.getHardLevel());
        assertNotNull(new LevelGameDbHelper(activity).readLevelData(2, "HARD"));
    }

    @Test
    public void unknownStoredUserIsReplaced() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        User stale = new User();
        // An id the server never issued. Start-up must replace this user with a new one at easy
        // level 1.
        stale.setUserId("unknown-id");
        ApplicationUtil.saveUser(controller.get(), stale);
        MainActivity activity = start(controller);
        User user = ApplicationUtil.getUser(activity);
        assertNotEquals("unknown-id", user.getUserId());
        assertEquals(1, (int) user.getEasyLevel());
    }

    @Test
    public void pendingResultsAreUploadedFirst() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        User user = storedUser(controller);
        LevelGameRecord record = new LevelGameRecord();
        record.setUserId(user.getUserId());
        record.setDifficulty("EASY");
        record.setLevel(1);
        record.setFinishedTime(42);
        // Queues one EASY level-1 result of 42 s. After start the queue is empty and the stored
        // user is at easy level 2 holding that record.
        ApplicationUtil.savePendingSubmission(controller.get(), Collections.singletonList(record));
        MainActivity activity = start(controller);
        assertTrue(ApplicationUtil.getPendingSubmission(activity).isEmpty());
        User stored = ApplicationUtil.getUser(activity);
        assertEquals(2, (int) stored.getEasyLevel());
        assertEquals(42, stored.getEasyRecord().get(0).getFinishedTime());

        // The same record under an unknown id is refused and stays queued after the next start.
        record.setUserId("unknown-id");
        ApplicationUtil.savePendingSubmission(activity, Collections.singletonList(record));
        MainActivity next = startMain();
        assertEquals("refused record stays queued", "unknown-id", ApplicationUtil.getPendingSubmission(next).get(0).getUserId());
    }

    @Test
    public void serverDownShowsErrorAndDismissRetries() {
        server.stop();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        ApplicationUtil.savePendingSubmission(controller.get(), Collections.singletonList(new LevelGameRecord()));
        MainActivity activity = controller.setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.network_error), shadowOf(dialog).getTitle().toString());
        // The toolbar is absent while the error dialog is up.
        assertNull(activity.findViewById(R.id.topAppBar));
        server.start();
        // With the server back, dismissing the dialog retries start-up until the toolbar appears.
        dialog.dismiss();
        waitFor(() -> activity.findViewById(R.id.topAppBar) != null);
        assertNotNull(ApplicationUtil.getUser(activity));
    }

    @Test
    public void errorStatusWithoutBodyShowsNetworkError() throws Exception {
        // A zero-count latch does not hold the reply; a 500 with an empty body still ends in the
        // network error dialog.
        replaceServer(500, "", new CountDownLatch(0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.network_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void toolbarSwitchesThemeAndOpensProfile() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = start(controller);
        MaterialToolbar toolbar = activity.findViewById(R.id.topAppBar);
        // Menu item 1 is the theme toggle; in light theme it offers dark.
        assertEquals(activity.getString(R.string.action_dark_theme), toolbar.getMenu().getItem(1).getTitle().toString());

        toolbar.getMenu().performIdentifierAction(R.id.action_profile, 0);
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Toggling saves AppThemeDark and replaces the activity. The wait is for the controller to
        // hold a new instance with its toolbar, now in night mode and offering the light theme.
        toolbar.getMenu().performIdentifierAction(R.id.action_change_theme, 0);
        assertEquals("AppThemeDark", ApplicationUtil.getPreferedTheme(activity));
        waitFor(() -> controller.get() != activity && controller.get().findViewById(R.id.topAppBar) != null);
        MainActivity dark = controller.get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                dark.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        MaterialToolbar darkToolbar = dark.findViewById(R.id.topAppBar);
        assertEquals(dark.getString(R.string.action_light_theme), darkToolbar.getMenu().getItem(1).getTitle().toString());
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.new_game_button).performClick();
        assertEquals(LevelSelectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.leaderboard_button).performClick();
        assertEquals(LeaderboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.daily_challenge_button).performClick();
        // The daily button opens GameActivity on today's DAILY level id.
        Intent daily = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), daily.getComponent().getClassName());
        assertEquals("DAILY", daily.getStringExtra("difficulty"));
        assertEquals((int) ApplicationUtil.getTodayId(), daily.getIntExtra("level", 0));
        activity.findViewById(R.id.tutorial_button).performClick();
        assertEquals("https://en.wikipedia.org/wiki/Kakuro", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.more_games_button).performClick();
        // More games first tries a market-scheme link.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void moreGamesFallsBackToWebLink() {
        MainActivity activity = startMain();
        Application app = RuntimeEnvironment.getApplication();
        // With activity checks on, starting an intent that nothing resolves fails. Registering a
        // browser only for the web intent forces the fallback path.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=8502978780061886137"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.findViewById(R.id.more_games_button).performClick();
        assertEquals("https", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void rateUsShowsOnceAfterFiftyLevels() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        User user = storedUser(controller);
        // A solve record at EASY level 47 is enough for the rating prompt on this start.
        api.saveSolveRecord(user.getUserId(), "EASY", 47, 300, "kakuro").execute();
        MainActivity activity = start(controller);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals(activity.getString(R.string.rate_us_title), shadowOf(rate).getTitle().toString());
        rate.dismiss();

        startMain();
        // A later start shows no new alert, so the latest alert is still the dismissed one.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }
}
