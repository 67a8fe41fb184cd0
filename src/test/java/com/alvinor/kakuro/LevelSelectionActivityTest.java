/*
 * Checks LevelSelectionActivity's pager of difficulty tabs plus a DAILY tab under Robolectric.
 * Helpers switch the ViewPager2 page, idle the main looper and fetch the PlaceholderFragment by
 * its "f" tag. cell scrolls that fragment's list so a position is bound before its item view is
 * read. open clicks a cell's button and returns the Intent the activity started. Tests set the
 * stored user's unlocked level, then check cell labels, the solved mark, the best time and the
 * extras sent to GameActivity.
 */
package com.alvinor.kakuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.alvinor.kakuro.LevelSelectionActivity.PlaceholderFragment;
import com.alvinor.kakuro.model.LevelSolveRecord;
import com.alvinor.kakuro.model.User;
import com.alvinor.kakuro.util.ApplicationUtil;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LevelSelectionActivityTest extends AppTestBase {
    /**
     * Reassigned when a test builds the activity again, so the helpers always read the current
     * one.
     */
    private ActivityController<LevelSelectionActivity> screen;

    private PlaceholderFragment page(int position) {
        ((ViewPager2) screen.get().findViewById(R.id.pager)).setCurrentItem(position, false);
        // Idling runs the page change and fragment creation before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (PlaceholderFragment) screen.get().getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    private static View cell(PlaceholderFragment page, int position) {
        page.mRecyclerView.scrollToPosition(position);
        // 50 ms of looper time lets the scroll bind the holder; findViewHolderForAdapterPosition
        // returns null for unbound positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return page.mRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private Intent open(View cell) {
        cell.findViewById(R.id.leaderButton).performClick();
        // getNextStartedActivity removes the intent it returns, so each open sees only its own
        // click.
        return shadowOf(screen.get()).getNextStartedActivity();
    }

    @Test
    public void difficultyTabListsUnlockedLevelsNewestFirstAndOpensThem() {
        MainActivity main = startMain();
        User user = ApplicationUtil.getUser(main);
        // With easy level 3 unlocked, the EASY tab holds 4 cells: a "More" cell, then levels 3, 2
        // and 1, newest first.
        user.setEasyLevel(3);
        ApplicationUtil.saveUser(main, user);
        screen = Robolectric.buildActivity(LevelSelectionActivity.class).setup();
        TabLayout tabs = screen.get().findViewById(R.id.sliding_tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals("DAILY", tabs.getTabAt(4).getText().toString());
        PlaceholderFragment easy = page(0);
        assertEquals(4, easy.mRecyclerView.getAdapter().getItemCount());
        assertEquals("More", text(cell(easy, 0), R.id.leaderButton));
        assertEquals("3", text(cell(easy, 1), R.id.leaderButton));
        assertEquals("1", text(cell(easy, 3), R.id.leaderButton));
        // Level 2 has no record yet, so its solved mark is hidden.
        assertEquals(View.INVISIBLE, cell(easy, 2).findViewById(R.id.imageView).getVisibility());

        cell(easy, 0).findViewById(R.id.leaderButton).performClick();
        // The "More" message is formatted with the current easy level, 3.
        assertEquals(String.format(main.getString(R.string.get_more_message), 3),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cell 2 is level 2, so GameActivity gets difficulty EASY and level 2.
        Intent intent = open(cell(easy, 2));
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("EASY", intent.getStringExtra("difficulty"));
        assertEquals(2, intent.getIntExtra("level", 0));

        LevelSolveRecord record = new LevelSolveRecord();
        record.setLevel(2);
        record.setFinishedTime(125);
        user.getEasyRecord().add(record);
        ApplicationUtil.saveUser(main, user);
        // Pausing and resuming makes the page re-read the saved user. 125 s then shows as "Best
        // 02:05" beside a visible mark.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cell(easy, 2).findViewById(R.id.imageView).getVisibility());
        assertEquals("Best 02:05", text(cell(easy, 2), R.id.finishTimeView));

        // After recreate, the restored page still lists 4 cells, and a cell still opens an EASY
        // level.
        screen.recreate();
        easy = page(0);
        assertEquals("restored page", 4, easy.mRecyclerView.getAdapter().getItemCount());
        assertEquals("EASY", open(cell(easy, 1)).getStringExtra("difficulty"));

        // With no easy level stored, the activity finishes itself on start.
        user.setEasyLevel(null);
        ApplicationUtil.saveUser(main, user);
        screen = Robolectric.buildActivity(LevelSelectionActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void dailyTabShowsOneCellPerDayBackToTheFirstDay() {
        startMain();
        screen = Robolectric.buildActivity(LevelSelectionActivity.class).setup();
        PlaceholderFragment daily = page(4);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // One cell per UTC day from the first day through today inclusive, newest first.
        int days = (int) ChronoUnit.DAYS.between(LocalDate.of(2020, 7, 10), today) + 1;
        assertEquals(days, daily.mRecyclerView.getAdapter().getItemCount());
        assertEquals(today.format(DateTimeFormatter.ofPattern("yyyy\nMM/dd")), text(cell(daily, 0), R.id.leaderButton));
        // Cell 0 is today, whose level number equals the day count.
        assertEquals(days, open(cell(daily, 0)).getIntExtra("level", 0));
        // The last cell is the first day, opened as DAILY level 1.
        View first = cell(daily, days - 1);
        assertEquals("2020\n07/10", text(first, R.id.leaderButton));
        Intent intent = open(first);
        assertEquals("DAILY", intent.getStringExtra("difficulty"));
        assertEquals(1, intent.getIntExtra("level", 0));
    }
}
