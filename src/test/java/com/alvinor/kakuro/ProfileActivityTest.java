/*
 * Tests ProfileActivity under Robolectric against the game server. Each test first seeds a stored
 * user with startAppWithResults, then builds the activity and checks its text views, its dialogs
 * and the server's copy of the user, fetched through serverUser. Dialog steps go through submit
 * and latestTitle, which both read ShadowAlertDialog's most recent dialog, so each must follow the
 * click that opened the dialog it expects. Checks that depend on a server round trip are wrapped
 * in waitFor instead of being asserted at once.
 */
package com.alvinor.kakuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.alvinor.kakuro.model.LevelGameRecord;
import com.alvinor.kakuro.model.User;
import com.alvinor.kakuro.service.GameApiServiceUtil;
import com.alvinor.kakuro.util.ApplicationUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class ProfileActivityTest extends AppTestBase {

    @Test
    public void showsNameLevelsCompletedAndAverageTimes() {
        // Triples of difficulty, level and seconds: EASY level 1 in 100 s, EASY level 2 in 103 s,
        // and today's DAILY in 30 s.
        User user = startAppWithResults("EASY", 1, 100, "EASY", 2, 103, "DAILY", ApplicationUtil.getTodayId(), 30);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(user.getUserName(), text(p, R.id.username_textview));
        int[] done = {R.id.completeLevelstext1, R.id.completeLevelstext2, R.id.completeLevelstext5};
        int[] avg = {R.id.besttimetext1, R.id.besttimetext2, R.id.besttimetext5};
        // Rows line up with the id arrays above: EASY has 2 levels averaging (100 + 103) / 2 =
        // 101.5 s, shown as "01:41" because the half second is dropped; the second difficulty has
        // no results and shows 0 and "00:00"; DAILY has 1 result of 30 s.
        Object[][] expected = {{2, "01:41"}, {0, "00:00"}, {1, "00:30"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(p.getString(R.string.complete_x_levels, expected[i][0]), text(p, done[i]));
            assertEquals(p.getString(R.string.best_time_x, expected[i][1]), text(p, avg[i]));
        }
    }

    @Test
    public void changeNameRefusesMoreThan16CharactersAndSavesValidName() throws Exception {
        User user = startAppWithResults();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        p.findViewById(R.id.change_name_button).performClick();
        // submit returns what the field held before typing, so this checks that the dialog was
        // prefilled with the current name; "seventeen-chars!!" is 17 characters, one over the
        // limit.
        assertEquals(user.getUserName(), submit(R.id.edit_usernameview, "seventeen-chars!!"));
        assertEquals(p.getString(R.string.name_too_long), latestTitle());
        // The server still has the old name, so the refusal happens before any upload.
        assertEquals(user.getUserName(), serverUser(user).getUserName());

        p.findViewById(R.id.change_name_button).performClick();
        // "Sixteen chars ok" is exactly 16 characters, so it passes the limit.
        submit(R.id.edit_usernameview, "Sixteen chars ok");
        // The view and the server copy are checked only after the locally stored user shows the
        // new name.
        waitFor(() -> "Sixteen chars ok".equals(ApplicationUtil.getUser(p).getUserName()));
        assertEquals("Sixteen chars ok", text(p, R.id.username_textview));
        assertEquals("Sixteen chars ok", serverUser(user).getUserName());
    }

    @Test
    public void passcodeCreatedOnOneDeviceLoadsProfileOnAnother() throws Exception {
        User first = startAppWithResults("HARD", 1, 40);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        p.findViewById(R.id.create_passcode_button).performClick();
        // The passcode dialog appears only after the server has created the code, so the test
        // waits for its title.
        waitFor(() -> p.getString(R.string.passcode_title).equals(latestTitle()));
        // The generated passcode is read back from the dialog's field and compared with the
        // server's record.
        String passcode = ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_passcodeview)).getText().toString();
        assertEquals(serverUser(first).getPasscode(), passcode);

        // With the stored user cleared, the next startAppWithResults creates a second, separate
        // account.
        ApplicationUtil.clearUser(p);
        User second = startAppWithResults();
        ProfileActivity q = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(second.getUserName(), text(q, R.id.username_textview));
        q.findViewById(R.id.input_passcode_button).performClick();
        submit(R.id.edit_passcodeview, passcode);
        // Entering the first account's passcode replaces the stored user with that account; its
        // single HARD result then shows as 1 completed level.
        waitFor(() -> first.getUserId().equals(ApplicationUtil.getUser(q).getUserId()));
        assertEquals(first.getUserName(), text(q, R.id.username_textview));
        assertEquals(q.getString(R.string.complete_x_levels, 1), text(q, R.id.completeLevelstext3));
    }

    @Test
    public void unknownPasscodeShowsInvalidPasscode() throws Exception {
        User user = startAppWithResults();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        p.findViewById(R.id.input_passcode_button).performClick();
        submit(R.id.edit_passcodeview, "NOSUCHCODE");
        // An unknown passcode brings up the invalid-passcode title and leaves the stored user as
        // it was.
        waitFor(() -> p.getString(R.string.invalid_passcode).equals(latestTitle()));
        assertEquals(user.getUserId(), ApplicationUtil.getUser(p).getUserId());

        // A 502 reply with an HTML body must give the network-error title instead of the
        // invalid-passcode one.
        replaceServer(502, "<html><body>Bad Gateway</body></html>", new CountDownLatch(0));
        p.findViewById(R.id.input_passcode_button).performClick();
        submit(R.id.edit_passcodeview, "NOSUCHCODE");
        waitFor(() -> p.getString(R.string.network_error).equals(latestTitle()));
    }

    @Test
    public void noStoredUserClosesScreen() {
        // No user has been stored here, so the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(ProfileActivity.class).setup().get().isFinishing());
    }

    /**
     * Starts the app (which creates and stores the user), queues the given results
     * (difficulty, level, seconds, ...) and starts it again, so it uploads them and stores the
     * server's user.
     */
    private static User startAppWithResults(Object... results) {
        MainActivity main = startMain();
        List<LevelGameRecord> queue = new ArrayList<>();
        // Results are read three at a time; a length that is not a multiple of 3 throws
        // ArrayIndexOutOfBoundsException, and a level or seconds value that is not an Integer
        // throws ClassCastException.
        for (int i = 0; i < results.length; i += 3) {
            LevelGameRecord r = new LevelGameRecord();
            r.userId = ApplicationUtil.getUser(main).getUserId();
            r.difficulty = (String) results[i];
            r.level = (Integer) results[i + 1];
            r.finishedTime = (Integer) results[i + 2];
            queue.add(r);
        }
        ApplicationUtil.savePendingSubmission(main, queue);
        return ApplicationUtil.getUser(startMain());
    }

    private static User serverUser(User user) throws Exception {
        // Retrofit's execute runs the call synchronously; body() is null on an unsuccessful reply,
        // so this throws there rather than returning null.
        return GameApiServiceUtil.getGameApiService().downloadUser(user.getUserId(), "kakuro").execute().body().getUser();
    }

    /** Types into the open dialog's field, presses OK and returns what the field held before. */
    private static String submit(int field, String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(field);
        String before = input.getText().toString();
        input.setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        return before;
    }

    private static String latestTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when there is no dialog, when the latest one is a progress dialog, or when it
        // is no longer showing, so title checks inside waitFor ignore spinners and closed dialogs.
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
    }

    private static String text(ProfileActivity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }
}
