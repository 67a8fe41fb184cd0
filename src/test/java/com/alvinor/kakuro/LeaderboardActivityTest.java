/*
 * Drives LeaderboardActivity under Robolectric against the game server from AppTestBase, which
 * each test restarts with no users. Tests create users and solve records through the
 * GameApiService client, open the activity and wait for its progress dialog to close. They then
 * read pages by switching the ViewPager and looking up the fragment tagged "f" plus the tab index.
 * Rows are compared as "name|result" strings built by text, and row checks that the user's own row
 * appears once, at the expected index. Other tests cover tabs visited during loading, empty lists,
 * renaming from the own row, and a stopped server.
 */
package com.alvinor.kakuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvinor.kakuro.model.User;
import com.alvinor.kakuro.server.GameServerStandIn;
import com.alvinor.kakuro.service.GameApiService;
import com.alvinor.kakuro.service.GameApiServiceUtil;
import com.alvinor.kakuro.util.ApplicationUtil;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;

/**
 * Fixes screen size and density so layouts measure the same on every run.
 */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LeaderboardActivityTest extends AppTestBase {
    /**
     * Sets up server data directly, without going through the activity.
     */
    private final GameApiService api = GameApiServiceUtil.getGameApiService();

    /** Each test reads exact lists, so it starts with a server holding no users. */
    @Before
    public void freshServer() {
        server.stop();
        // The new server takes the port from the kakuro.server property, the same address the app
        // already uses.
        server = new GameServerStandIn(URI.create(System.getProperty("kakuro.server")).getPort());
        server.start();
    }

    @Test
    public void tabsShowRankingsTodaysTimesAndHistoryWithOwnRowMarked() throws Exception {
        User me = startApp();
        // me is the user the app created on start; other is made straight at the server.
        User other = api.createUser("kakuro").execute().body().getUser();
        int today = ApplicationUtil.getTodayId();
        // Two HARD solves for me, today's daily for both users (me 125 s, other 61 s), and a daily
        // for me yesterday at 70 s.
        solve(me, "HARD", 1, 50);
        solve(me, "HARD", 2, 60);
        solve(me, "DAILY", today, 125);
        solve(other, "DAILY", today, 61);
        solve(me, "DAILY", today - 1, 70);

        ActivityController<LeaderboardActivity> screen = Robolectric.buildActivity(LeaderboardActivity.class).setup();
        LeaderboardActivity a = screen.get();
        // The first shown dialog is the loading dialog, kept so the test can wait for its
        // dismissal.
        Dialog pd = ShadowDialog.getShownDialogs().get(0);
        assertTrue(pd instanceof ProgressDialog);
        assertEquals(a.getString(R.string.load_title), shadowOf(pd).getTitle());
        waitFor(() -> !pd.isShowing());

        TabLayout tabs = a.findViewById(R.id.sliding_tabs);
        assertEquals(6, tabs.getTabCount());
        assertEquals(a.getString(R.string.daily_challenge_history), tabs.getTabAt(5).getText().toString());
        String you = " " + a.getString(R.string.you);
        // Expected completed count per tab for my first-ranked row. Only tab 2 (HARD) has solves,
        // two of them.
        String[] completed = {"0", "0", "2", "0"};
        for (int t = 0; t < 4; t++) {
            assertEquals(tabs.getTabAt(t).getText() + " tab", "1. " + me.getUserName() + you + "|" + completed[t],
                    row(page(a, t), 0, me));
        }
        RecyclerView hard = page(a, 2).findViewById(R.id.my_recycler_view);
        // The other user ranks second on HARD with 0, and the own row's card colour must differ
        // from theirs.
        assertEquals("2. " + other.getUserName() + "|0", text(hard.getChildAt(1)));
        assertNotEquals("own row highlighted", color(hard.getChildAt(0)), color(hard.getChildAt(1)));

        View daily = page(a, 4);
        // Today's times rank ascending: 61 s shows as 01:01 first and 125 s as 02:05 second.
        assertEquals("1. " + other.getUserName() + "|01:01", text(((RecyclerView) daily.findViewById(R.id.my_recycler_view)).getChildAt(0)));
        assertEquals("2. " + me.getUserName() + you + "|02:05", row(daily, 1, me));
        // The history tab labels each row with the UTC date as yyyy/MM/dd; 70 s shows as 01:10.
        String yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        assertEquals(yesterday + ": " + me.getUserName() + you + "|01:10", row(page(a, 5), 0, me));

        // recreate builds a new activity that loads again. After its dialog closes, tab 5 must
        // still show the history row.
        screen.recreate();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("restored tab", yesterday + ": " + me.getUserName() + you + "|01:10", row(page(screen.get(), 5), 0, me));
    }

    @Test
    public void tabsVisitedWhileLoadingShowTheLoadedLists() throws Exception {
        User me = startApp();
        // Captures a real leaderboard response as JSON, so the replaced server can answer with the
        // same data.
        String body = new Gson().toJson(api.getLeaderboard("kakuro", ApplicationUtil.getTodayId()).execute().body());
        CountDownLatch gate = new CountDownLatch(1);
        replaceServer(200, body, gate);
        LeaderboardActivity a = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        page(a, 1);
        page(a, 0);
        // The gate is opened only after tabs 1 and 0 were visited during loading. The
        // earlier-created tab 1 must then show my row.
        gate.countDown();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(row(page(a, 1), 0, me));
    }

    @Test
    public void emptyListShowsEmptyView() {
        startApp();
        LeaderboardActivity a = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // With no solve records, the daily (4) and history (5) tabs show the empty view and hide
        // the list, while tab 0 still shows its list.
        for (int t : new int[]{4, 5}) {
            View page = page(a, t);
            assertEquals(View.VISIBLE, page.findViewById(R.id.empty_view).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.my_recycler_view).getVisibility());
        }
        assertEquals(View.VISIBLE, page(a, 0).findViewById(R.id.my_recycler_view).getVisibility());
    }

    @Test
    public void renameFromOwnRowRefusesLongNameThenPatchesEveryList() throws Exception {
        User me = startApp();
        int today = ApplicationUtil.getTodayId();
        // Two daily records give the daily and history tabs an own row too.
        solve(me, "DAILY", today, 90);
        solve(me, "DAILY", today - 3, 80);
        LeaderboardActivity a = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        AlertDialog rename = openRename(a);
        assertEquals(me.getUserName(), ((EditText) rename.findViewById(R.id.edit_usernameview)).getText().toString());
        // This name is 17 characters. The refusal dialog appears and the server keeps the old
        // name.
        submitName(rename, "seventeen-chars!!");
        assertEquals(a.getString(R.string.name_too_long), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(me.getUserName(), api.downloadUser(me.getUserId(), "kakuro").execute().body().getUser().getUserName());

        // This name is exactly 16 characters and is accepted.
        submitName(openRename(a), "Sixteen chars ok");
        // Waits for the locally stored user to change, then confirms the server copy.
        waitFor(() -> "Sixteen chars ok".equals(ApplicationUtil.getUser(a).getUserName()));
        assertEquals("Sixteen chars ok", api.downloadUser(me.getUserId(), "kakuro").execute().body().getUser().getUserName());
        // The local copy is renamed so row searches for the new name on all six tabs.
        me.setUserName("Sixteen chars ok");
        for (int t = 0; t < 6; t++) {
            assertNotNull("tab " + t, row(page(a, t), 0, me));
        }
    }

    @Test
    public void serverDownShowsNetworkError() {
        startApp();
        // Stopped after start-up, so only the leaderboard load fails.
        server.stop();
        LeaderboardActivity a = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        // ProgressDialog is itself an AlertDialog, so the wait must skip it to reach the error
        // dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(a.getString(R.string.network_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The loading dialog, the first one shown, has been dismissed.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    private static User startApp() {
        return ApplicationUtil.getUser(startMain());
    }

    private void solve(User user, String difficulty, int level, int seconds) throws Exception {
        // Asserting success keeps a failed setup from hiding behind later list checks.
        assertTrue(api.saveSolveRecord(user.getUserId(), difficulty, level, seconds, "kakuro").execute().isSuccessful());
    }

    /** Shows the tab and returns its page once the fragment's view is on screen. */
    private static View page(LeaderboardActivity a, int tab) {
        // FragmentStateAdapter tags fragments "f" plus item id, which is the position by default,
        // hence the "f" + tab lookup.
        a.mViewPager.setCurrentItem(tab, false);
        waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("f" + tab);
            return f != null && f.getView() != null && f.getView().isShown();
        });
        return a.getSupportFragmentManager().findFragmentByTag("f" + tab).getView();
    }

    /** The text of the user's own row (null if none), checked to be the only "you" row and at that index. */
    private static String row(View page, int index, User me) {
        RecyclerView list = page.findViewById(R.id.my_recycler_view);
        String own = null;
        // Only laid-out children are scanned.
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = text(list.getChildAt(i));
            if (text.contains(me.getUserName() + " (you)")) {
                // A second own row, or an own row at another index, fails the test.
                assertTrue(own == null && index == i);
                own = text;
            }
        }
        return own;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.name_textview)).getText() + "|"
                + ((TextView) row.findViewById(R.id.result_textview)).getText();
    }

    private static int color(View row) {
        // Card background colour, used to tell the highlighted own row apart.
        return ((CardView) row.findViewById(R.id.record_cardview)).getCardBackgroundColor().getDefaultColor();
    }

    private static AlertDialog openRename(LeaderboardActivity a) {
        ViewGroup list = page(a, 0).findViewById(R.id.my_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A long press on the own row of tab 0 is what opens the rename dialog.
            if (text(list.getChildAt(i)).contains(" (you)")) {
                list.getChildAt(i).performLongClick();
            }
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.change_name), shadowOf(d).getTitle());
        return d;
    }

    private static void submitName(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edit_usernameview)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }
}
