/*
 * Drives GameActivity under Robolectric with synthetic touches and keypad clicks. It checks
 * results by pausing the screen and reading back what the activity saved to the level database,
 * and compares them with the solution stored there. attach sets the shared fields that every
 * helper uses. idle advances the looper clock, which also drives the game timer. Each test calls
 * startMain first, so the user and the first levels exist before a game opens.
 */
package com.alvinor.kakuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alvinor.kakuro.db.LevelGameDbHelper;
import com.alvinor.kakuro.model.LevelGameRecord;
import com.alvinor.kakuro.model.LevelSolveRecord;
import com.alvinor.kakuro.model.User;
import com.alvinor.kakuro.model.kakuro.KakuroBoard;
import com.alvinor.kakuro.model.kakuro.KakuroCellPlay;
import com.alvinor.kakuro.model.kakuro.KakuroGameProgress;
import com.alvinor.kakuro.service.GameApiServiceUtil;
import com.alvinor.kakuro.util.ApplicationUtil;
import com.alvinor.kakuro.view.GameView;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * A fixed screen size keeps the board's pixel geometry, and so the coordinates from pixel(), the
 * same on every run.
 */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class GameActivityTest extends AppTestBase {
    /**
     * Set by attach and read by all helpers. sol is reset there because a new difficulty or level
     * has a different solution.
     */
    private ActivityController<GameActivity> game;
    private GameView view;
    private List<List<Integer>> sol;
    private String difficulty;
    private int level;

    private void open(String difficulty, int level) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("difficulty", difficulty).putExtra("level", level);
        attach(Robolectric.buildActivity(GameActivity.class, intent).setup(), difficulty, level);
    }

    private void attach(ActivityController<GameActivity> game, String difficulty, int level) {
        this.game = game;
        this.difficulty = difficulty;
        this.level = level;
        view = game.get().findViewById(R.id.game_view);
        // Runs posted tasks so the view has its size before pixel() reads it.
        idle(0);
        sol = null;
    }

    /** The stored solution digit of a cell, "0" when blocked. */
    private String sol(int[] c) {
        // Parsed on first use and cached. The values are indexed by row first, so c[1] selects the
        // row and c[0] the column.
        if (sol == null) sol = new Gson().fromJson(new LevelGameDbHelper(game.get()).readLevelData(level, difficulty)
                .getLevelData(), KakuroBoard.class).getValues();
        return String.valueOf(sol.get(c[1]).get(c[0]));
    }

    private static void idle(int seconds) {
        // idleFor advances Robolectric's clock, so the in-game timer moves by exactly that many
        // seconds; for example, idle(3) then shows 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private float[] pixel(int col, int row) {
        // Board units are 1/100 of the fit-in width, and each cell spans 11 units. Adding 6 aims
        // inside the cell, and x also adds half the side margin. With a fit-in width of 1000, cell
        // (0,0) lands 60 px from the board's left edge and 60 px down.
        float unit = view.getFitInWidth() / 100f;
        return new float[]{(view.getWidth() - view.getFitInWidth()) / 2f + (11 * col + 6) * unit, (11 * row + 6) * unit};
    }

    /** One finger: down at p, held for holdSeconds, moved by dx, then up. */
    private void touch(float[] p, int holdSeconds, float dx) {
        // Down and up share downTime t. The up event is stamped after the idle, so a hold of 1
        // second counts as a long press, which the tests use to raise the help dialog.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        idle(holdSeconds);
        // With dx 0 no move events are sent, giving a plain tap. Otherwise ten moves at 20 ms
        // steps cover dx in equal tenths.
        for (int i = 1; dx != 0 && i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, p[0] + dx * i / 10, p[1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + 300, MotionEvent.ACTION_UP, p[0] + dx, p[1], 0));
    }

    private void tap(int col, int row) {
        touch(pixel(col, row), 0, 0);
    }

    private void assertWatched(int[] c) {
        assertEquals(c[0] + "," + c[1], view.getWatchedPosition().getX() + "," + view.getWatchedPosition().getY());
    }

    private <T extends View> T find(int id) {
        return game.get().findViewById(id);
    }

    private Button key(String digit) {
        // Keypad buttons are looked up by the resource name toggleButton_<digit>.
        return find(game.get().getResources().getIdentifier("toggleButton_" + digit, "id", game.get().getPackageName()));
    }

    private void pen(boolean on) {
        ((CompoundButton) find(R.id.note_switch)).setChecked(on);
    }

    private void enter(int[] c, String digit) {
        tap(c[0], c[1]);
        key(digit).performClick();
    }

    /** Free cells in row-major order, as {col, row}. */
    private List<int[]> free() {
        List<int[]> cells = new ArrayList<>();
        // Cells whose solution is 0 are blocked; every other cell of the 9 × 9 grid is returned,
        // scanning rows top to bottom.
        for (int r = 0; r < 9; r++) for (int c = 0; c < 9; c++) if (!sol(new int[]{c, r}).equals("0")) cells.add(new int[]{c, r});
        return cells;
    }

    private void solveAll() {
        // Fills every free cell with its answer in pen. The last entry completes the board and
        // brings up the win dialog.
        pen(true);
        for (int[] c : free()) enter(c, sol(c));
    }

    /** Pauses the screen (which saves the game), reads the save back and resumes. */
    private KakuroGameProgress saved() {
        // Pausing makes the activity write its save. The test resumes right after so play can
        // continue.
        game.pause();
        KakuroGameProgress p = new LevelGameDbHelper(game.get()).readLevelSaveData(level, difficulty);
        game.resume();
        return p;
    }

    private static KakuroCellPlay cell(KakuroGameProgress p, int[] c) {
        return p.getKakuroBoardPlay().getValue().get(c[1]).get(c[0]);
    }

    private static void press(int which) {
        // Idling after the click runs the work the button posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(0);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playEditsCellsWithPenPencilClearAndKeyColours() throws Exception {
        startMain();
        open("EASY", 1);
        int[] a = free().get(0), b = free().get(1);
        // Tapping the corner cell leaves no cell selected.
        tap(0, 0);
        assertNull(view.getWatchedPosition());
        tap(a[0], a[1]);
        assertWatched(a);
        // The keypad starts in pencil mode: 3 adds a note, and 5 pressed twice adds and then
        // removes one, leaving only "3".
        key("3").performClick();
        key("5").performClick();
        key("5").performClick();
        assertEquals("Pencil", text(R.id.note_switch));
        assertEquals(List.of("3"), cell(saved(), a).getNotes());
        pen(true);
        assertEquals("Pen", text(R.id.note_switch));
        // Placing 3 in pen at b removes the 3 note from a.
        enter(b, "3");
        KakuroGameProgress p = saved();
        assertEquals("3", cell(p, b).getValue());
        assertEquals(List.of(), cell(p, a).getNotes());
        tap(a[0], a[1]);
        int red = game.get().getResources().getColor(R.color.red);
        // With b holding 3, selecting a shows key 3 in red, but not key 4.
        assertEquals(red, key("3").getCurrentTextColor());
        assertNotEquals(red, key("4").getCurrentTextColor());
        // Entering the same digit again empties the cell. A pencil 7 is then wiped by the clear
        // button.
        enter(b, "3");
        assertEquals("", cell(saved(), b).getValue());
        key("7").performClick();
        find(R.id.clear_button).performClick();
        assertEquals("", cell(saved(), b).getValue());

        enter(a, sol(a));
        savePng(game.get(), "target/game_screen.png");
    }

    @Test
    public void undoAutoNoteAndResetWorkFromTheKeypad() {
        startMain();
        open("EASY", 1);
        int[] a = free().get(0), b = free().get(1);
        pen(true);
        enter(a, sol(a));
        enter(b, sol(b));
        // Undo takes back only the last entry, at b.
        find(R.id.undo_button).performClick();
        KakuroGameProgress p = saved();
        assertEquals(sol(a), cell(p, a).getValue());
        assertEquals("", cell(p, b).getValue());
        find(R.id.autoNoteButton).performClick();
        p = saved();
        // After auto-note, b holds notes or a value, and its notes never include the digit already
        // placed at a.
        assertTrue(cell(p, b).isPencil() || !cell(p, b).getValue().isEmpty());
        assertFalse(cell(p, b).getNotes().contains(sol(a)));

        // After 2 seconds, declining the reset dialog empties the cells but keeps the time at 2.
        // Confirming it zeroes the time and the step history, and the timer restarts from 00:00.
        idle(2);
        find(R.id.reset_button).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        p = saved();
        assertEquals("", cell(p, a).getValue());
        assertEquals(2, p.getmTimeUsed());
        enter(a, sol(a));
        find(R.id.reset_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        p = saved();
        assertEquals("", cell(p, a).getValue());
        assertEquals(0, p.getmTimeUsed());
        assertTrue(p.getSteps().isEmpty());
        idle(1);
        assertEquals("00:01", text(R.id.timer_textview));
    }

    @Test
    public void pauseSavesTheGameAndReopeningRestoresBoardAndTime() {
        startMain();
        open("EASY", 1);
        int[] a = free().get(0);
        pen(true);
        enter(a, "5");
        // The timer counts only while resumed: 3 s, then 5 s paused that do not count, then 1 s
        // gives 00:04. Reopening after destroy resumes from the save, and 1 more second shows
        // 00:05.
        idle(3);
        assertEquals("00:03", text(R.id.timer_textview));
        game.pause();
        idle(5);
        game.resume();
        idle(1);
        assertEquals("00:04", text(R.id.timer_textview));
        game.pause().stop().destroy();
        open("EASY", 1);
        idle(1);
        assertEquals("00:05", text(R.id.timer_textview));
        assertEquals("5", cell(saved(), a).getValue());
    }

    @Test
    public void missingLevelIsDownloadedAndAFailedDownloadClosesTheScreen() {
        startMain();
        // Level 2 is not stored by startMain, so the activity downloads it; the wait lasts until
        // the level is in the database.
        open("EASY", 2);
        waitFor(() -> new LevelGameDbHelper(game.get()).readLevelData(2, "EASY") != null);
        int[] a = free().get(0);
        pen(true);
        enter(a, sol(a));
        assertEquals(sol(a), cell(saved(), a).getValue());

        // With the server stopped, the download of level 3 fails. A long press while the error
        // dialog shows does not close the screen; dismissing the dialog does. The finally block
        // restarts the server for later tests.
        server.stop();
        try {
            open("EASY", 3);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(game.get().getString(R.string.network_error_message_download), message());
            touch(pixel(4, 4), 1, 0);
            assertFalse(game.get().isFinishing());
            error.dismiss();
            idle(0);
            assertTrue(game.get().isFinishing());
        } finally {
            server.start();
        }
    }

    /**
     * Two-finger gesture around focus: event 0 puts one finger down and event 1 adds the second.
     * Events 2–10 move with the half span interpolated, event 11 lifts the second finger and event
     * 12 the first. For 200→450, event 6 has a half span of 200 + 250·5/10 = 325.
     */
    private void pinch(float[] focus, float fromHalfSpan, float toHalfSpan) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        // The pointer index of the second finger is shifted into the action bits of its down and
        // up events.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int i = 0; i <= 12; i++) {
            float half = fromHalfSpan + (toHalfSpan - fromHalfSpan) * Math.min(10, Math.max(0, i - 1)) / 10f;
            MotionEvent.PointerCoords[] xy = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            xy[0].x = focus[0] - half;
            xy[1].x = focus[0] + half;
            xy[0].y = xy[1].y = focus[1];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : i == 11 ? MotionEvent.ACTION_POINTER_UP | second : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int pointers = i == 0 || i == 12 ? 1 : 2;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, pointers, props, xy, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void panAndPinchZoomMoveTheBoardUnderTheFinger() {
        startMain();
        open("EASY", 1);
        int[] f = null;
        // Picks the last free cell in columns 2–7 whose right neighbour is also free. This leaves
        // room to tap two columns to its left after the pan, and one column to its right after the
        // zoom.
        for (int[] c : free()) if (c[0] >= 2 && c[0] <= 7 && !sol(new int[]{c[0] + 1, c[1]}).equals("0")) f = c;
        float unit = view.getFitInWidth() / 100f;
        // Dragging left by 22 units, two cell widths, puts f under the pixel of column f−2.
        touch(pixel(4, 4), 0, -22 * unit);
        tap(f[0] - 2, f[1]);
        assertWatched(f);
        game.pause().stop().destroy();

        open("EASY", 1);
        // After the pinch centred on f, f stays under its old pixel. A tap 22 units to the right
        // then lands on the next cell, not two cells over as it would at the starting size.
        pinch(pixel(f[0], f[1]), 200, 450);
        tap(f[0], f[1]);
        assertWatched(f);
        float[] p = pixel(f[0], f[1]);
        p[0] += 22 * unit;
        touch(p, 0, 0);
        assertWatched(new int[]{f[0] + 1, f[1]});
    }

    /**
     * Returns the first record's time for the level, or −1 when there is none.
     */
    private static int best(List<LevelSolveRecord> records, int level) {
        return records.stream().filter(r -> r.getLevel() == level).mapToInt(LevelSolveRecord::getFinishedTime).findFirst().orElse(-1);
    }

    /**
     * Runs the request synchronously and returns its body. An I/O failure fails the test.
     */
    private static <T> T call(Call<T> call) {
        try {
            return call.execute().body();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void winningRecordsUploadsAndOffersRestartOrAnotherLevel() {
        startMain();
        open("EASY", 1);
        // Solving after 5 s gives a time of 00:05, raises the user's easy level to 2 and records 5
        // as the best time. The server must then report the same values, and the pending upload
        // queue must be empty.
        idle(5);
        solveAll();
        AlertDialog win = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(win.isShowing());
        assertEquals("You solved the puzzle in 00:05.", message());
        User user = ApplicationUtil.getUser(game.get());
        assertEquals(2, (int) user.getEasyLevel());
        assertEquals(5, best(user.getEasyRecord(), 1));
        waitFor(() -> {
            User remote = call(GameApiServiceUtil.getGameApiService().downloadUser(user.getUserId(), "kakuro")).getUser();
            return remote.getEasyLevel() == 2 && best(remote.getEasyRecord(), 1) == 5;
        });
        waitFor(() -> ApplicationUtil.getPendingSubmission(game.get()).isEmpty());

        // Reopening a finished level shows a new dialog, and declining it closes that screen.
        ActivityController<GameActivity> first = game.pause();
        open("EASY", 1);
        assertNotSame(win, ShadowAlertDialog.getLatestAlertDialog());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(game.get().isFinishing());

        // Back on the first screen, the win dialog's positive button restarts the level with time
        // 0 and empty cells. A slower second win in 9 s leaves the best time at 5.
        attach(first.resume(), "EASY", 1);
        win.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        KakuroGameProgress p = saved();
        assertFalse(p.isFinished());
        assertEquals(0, p.getmTimeUsed());
        assertEquals("", cell(p, free().get(0)).getValue());
        idle(9);
        solveAll();
        assertEquals("You solved the puzzle in 00:09.", message());
        assertEquals(5, best(ApplicationUtil.getUser(game.get()).getEasyRecord(), 1));
    }

    @Test
    public void hintNeedsACellThenClearsWrongEntriesAndFillsTheAnswer() {
        startMain();
        open("EASY", 1);
        // Asking for a hint with no cell selected only shows a reminder toast.
        find(R.id.hint_button).performClick();
        assertEquals(game.get().getString(R.string.hint_reminder), ShadowToast.getTextOfLatestToast());
        List<int[]> free = free();
        // a and d come from the start of the free list, c and b from its end. A wrong digit is 9,
        // or 1 when the answer is 9.
        int[] a = free.get(0), d = free.get(1), c = free.get(free.size() - 2), b = free.get(free.size() - 1);
        pen(true);
        enter(b, sol(b).equals("9") ? "1" : "9");
        enter(c, sol(c));
        enter(a, sol(a).equals("9") ? "1" : "9");
        // Confirming the hint fills the selected cell a with its answer, clears the other wrong
        // entry at b, and keeps the correct one at c.
        find(R.id.hint_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        KakuroGameProgress p = saved();
        assertEquals(sol(a), cell(p, a).getValue());
        assertEquals("", cell(p, b).getValue());
        assertEquals(sol(c), cell(p, c).getValue());

        find(R.id.hint_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(game.get().getString(R.string.correct), ShadowToast.getTextOfLatestToast());

        // A long press on d offers help, and accepting fills d with its answer.
        touch(pixel(d[0], d[1]), 1, 0);
        assertEquals(game.get().getString(R.string.need_help_message), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(sol(d), cell(saved(), d).getValue());

        String board = new Gson().toJson(saved().getKakuroBoardPlay());
        // Row 9 lies outside the 9 × 9 grid, since y = 105 units is past the board, so confirming
        // there leaves the board unchanged.
        touch(pixel(0, 9), 1, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(board, new Gson().toJson(saved().getKakuroBoardPlay()));
    }

    @Test
    public void dailyChallengeFromTheMenuIsPlayedWonAndListed() {
        MainActivity main = startMain();
        main.findViewById(R.id.daily_challenge_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        int today = ApplicationUtil.getTodayId();
        assertEquals("DAILY", intent.getStringExtra("difficulty"));
        assertEquals(today, intent.getIntExtra("level", 0));
        // A queued record for an id the server does not know is refused by the server, so it stays
        // in the queue while the real user's record is removed.
        LevelGameRecord refused = new LevelGameRecord();
        refused.setUserId("unknown-id");
        refused.setDifficulty("EASY");
        ApplicationUtil.savePendingSubmission(main, new ArrayList<>(List.of(refused)));
        attach(Robolectric.buildActivity(GameActivity.class, intent).setup(), "DAILY", today);
        // Solving after 7 s stores a daily best of 7 and leaves the easy level at 1.
        idle(7);
        solveAll();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        User user = ApplicationUtil.getUser(main);
        assertEquals(7, best(user.getDailyRecord(), today));
        assertEquals(1, (int) user.getEasyLevel());
        waitFor(() -> call(GameApiServiceUtil.getGameApiService().getLeaderboard("kakuro", today)).getLeaderboard()
                .getDailyChallenge().stream().anyMatch(r -> user.getUserId().equals(r.getUserId()) && r.getFinishedTime() == 7));
        waitFor(() -> ApplicationUtil.getPendingSubmission(main).stream().noneMatch(r -> user.getUserId().equals(r.getUserId())));
        assertEquals("refused record stays queued", "unknown-id", ApplicationUtil.getPendingSubmission(main).get(0).getUserId());
    }
}
