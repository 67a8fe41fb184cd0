/*
 * Checks game rules on a small hand-built board through GameView. The @Before method parses BOARD
 * into a KakuroGameProgress, seeds each play cell's solution, value and fixed flag, and attaches a
 * view whose game-over listener counts wins. Tests then drive the view only through put, note,
 * undo, createAutoNote and clearWrongSolution, and read cells back with at, so each test starts
 * from an empty, unfinished board. Two further tests check the level database helper and the UTC
 * day number from ApplicationUtil.
 */
package com.alvinor.kakuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvinor.kakuro.db.LevelGameDbHelper;
import com.alvinor.kakuro.model.LevelData;
import com.alvinor.kakuro.model.kakuro.KakuroBoard;
import com.alvinor.kakuro.model.kakuro.KakuroBoardPlay;
import com.alvinor.kakuro.model.kakuro.KakuroCellPlay;
import com.alvinor.kakuro.model.kakuro.KakuroGameProgress;
import com.alvinor.kakuro.model.kakuro.KakuroPosition;
import com.alvinor.kakuro.util.ApplicationUtil;
import com.alvinor.kakuro.view.GameView;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/** Rules on a hand-made board: rows 1-2 x columns 1-3, solution 1 2 3 / 7 9 8. */
public class GameRulesTest extends AppTestBase {
    /**
     * A 9x9 grid indexed values[row][col]: nonzero entries are solution digits and zeros are
     * blocked cells. The five sums are two rows (1+2+3=6, 7+9+8=24) and three columns (1+7=8,
     * 2+9=11, 3+8=11). Each is anchored one cell left of or above its range, with x as column and
     * y as row.
     */
    private static final String BOARD = "{values:[[0,0,0,0,0,0,0,0,0],[0,1,2,3,0,0,0,0,0],[0,7,9,8,0,0,0,0,0],"
            + "[0,0,0,0,0,0,0,0,0],[0,0,0,0,0,0,0,0,0],[0,0,0,0,0,0,0,0,0],[0,0,0,0,0,0,0,0,0],"
            + "[0,0,0,0,0,0,0,0,0],[0,0,0,0,0,0,0,0,0]],kakuroConstraints:["
            + "{contraintPosition:{x:0,y:1},rowContraint:true,range:[{x:1,y:1},{x:2,y:1},{x:3,y:1}],total:6},"
            + "{contraintPosition:{x:0,y:2},rowContraint:true,range:[{x:1,y:2},{x:2,y:2},{x:3,y:2}],total:24},"
            + "{contraintPosition:{x:1,y:0},columnContraint:true,range:[{x:1,y:1},{x:1,y:2}],total:8},"
            + "{contraintPosition:{x:2,y:0},columnContraint:true,range:[{x:2,y:1},{x:2,y:2}],total:11},"
            + "{contraintPosition:{x:3,y:0},columnContraint:true,range:[{x:3,y:1},{x:3,y:2}],total:11}]}";
    private KakuroGameProgress progress;
    private GameView view;
    /**
     * Counts game-over callbacks, so a test can check the listener fires exactly once for a
     * finished board.
     */
    private int wins;

    @Before
    public void buildBoard() {
        progress = new KakuroGameProgress();
        progress.kakuroBoard = new Gson().fromJson(BOARD, KakuroBoard.class);
        progress.kakuroBoardPlay = new KakuroBoardPlay();
        // An empty step list means undo history starts empty in every test.
        progress.steps = new LinkedList<>();
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                // The parsed grid is row-first while at takes (col, row), so c and r are passed in
                // swapped order.
                int s = progress.kakuroBoard.getValues().get(r).get(c);
                KakuroCellPlay cell = at(c, r);
                cell.setSolution(String.valueOf(s));
                // Blocked cells (solution 0) get value "0" and are fixed so they cannot be edited.
                // Open cells start empty, so every test begins with six empty open cells.
                cell.setValue(s == 0 ? "0" : "");
                cell.setFixed(s == 0);
            }
        }
        view = new GameView(RuntimeEnvironment.getApplication());
        view.setGameProgress(progress);
        view.setGameOverListener(() -> wins++);
    }

    /**
     * Column first, then row: the reverse of how the grid lists are nested.
     */
    private KakuroCellPlay at(int col, int row) {
        return progress.getKakuroBoardPlay().getValue().get(row).get(col);
    }

    private void put(int col, int row, int digit) {
        view.setWatchedPosition(new KakuroPosition(col, row));
        // Writes in pen (first argument true), skipping the call when the cell already holds that
        // digit. This lets putRows rewrite all six cells while only changed cells reach the view.
        if (!String.valueOf(digit).equals(at(col, row).getValue())) view.fillAnwser(true, String.valueOf(digit), false);
    }

    private void note(int col, int row, int digit) {
        view.setWatchedPosition(new KakuroPosition(col, row));
        // The first argument false makes this a pencil mark rather than a pen value.
        view.fillAnwser(false, String.valueOf(digit), false);
    }

    private void putRows(int... digits) {
        // Index i maps to column 1 + i % 3 and row 1 + i / 3. So i = 0..2 fill row 1 and i = 3..5
        // fill row 2; for example, i = 4 gives column 2, row 2.
        for (int i = 0; i < 6; i++) put(1 + i % 3, 1 + i / 3, digits[i]);
    }

    @Test
    public void winNeedsDistinctDigitsRightSumsAndNoPencil() {
        // Every sum is right (2+2+2=6, 6+9+9=24, 2+6=8, 2+9=11, 2+9=11), but digits repeat within
        // rows, so there is no win.
        putRows(2, 2, 2, 6, 9, 9);
        assertEquals(0, wins);
        // The digits are distinct, but row 1 sums to 7 and column 3 to 12, so there is still no
        // win.
        putRows(1, 2, 4, 7, 9, 8);
        assertEquals(0, wins);
        // A pencil 8 goes over the pen 8 in column 3, row 2. Once column 3, row 1 becomes 3, every
        // digit is right, yet one cell is pencil, so the game must not end.
        note(3, 2, 8);
        put(3, 1, 3);
        assertEquals(0, wins);
        assertFalse(progress.isFinished());
        // Writing that 8 in pen completes the board: exactly one win, and progress reports
        // finished.
        put(3, 2, 8);
        assertEquals(1, wins);
        assertTrue(progress.isFinished());
    }

    @Test
    public void valueStrikingNotesInTwoCellsUndoesInOneStep() {
        note(2, 1, 1);
        note(2, 1, 2);
        note(1, 2, 1);
        note(1, 2, 7);
        // A pen 1 strikes note 1 from its row neighbour (2,1) and its column neighbour (1,2) at
        // once.
        put(1, 1, 1);
        assertEquals(List.of("2"), at(2, 1).getNotes());
        assertEquals(List.of("7"), at(1, 2).getNotes());
        // One undo restores the empty value and both struck notes together. The next undo removes
        // only the last note step, the 7 at (1,2).
        view.undo();
        assertEquals("", at(1, 1).getValue());
        assertEquals(List.of("1", "2"), at(2, 1).getNotes());
        assertEquals(List.of("1", "7"), at(1, 2).getNotes());
        view.undo();
        assertEquals(List.of("1"), at(1, 2).getNotes());
        assertEquals(List.of("1", "2"), at(2, 1).getNotes());
    }

    @Test
    public void autoNoteKeepsSumCandidatesAndFillsTheLastOpenCellOfARun() {
        // Expected candidates are row set ∩ column set. (1,1): {1,2,3} ∩ 1..7 gives 1,2,3. (2,1):
        // {1,2,3} ∩ 2..9 gives 2,3. (1,2): {7,8,9} ∩ 1..7 leaves only 7, entered in pen. That
        // removes 7 from row 2, leaving 8,9 at (3,2).
        view.createAutoNote();
        assertEquals(List.of("1", "2", "3"), at(1, 1).getNotes());
        assertEquals(List.of("2", "3"), at(2, 1).getNotes());
        assertEquals("7", at(1, 2).getValue());
        assertFalse(at(1, 2).isPencil());
        assertEquals(List.of("8", "9"), at(3, 2).getNotes());
        // A single undo reverts the whole auto-note pass: no pencil cell remains and row 2 is
        // empty again.
        view.undo();
        for (int c = 1; c <= 3; c++) {
            assertFalse(at(c, 1).isPencil() || at(c, 2).isPencil());
            assertEquals("", at(c, 2).getValue());
        }

        put(1, 1, 1);
        put(2, 1, 2);
        view.createAutoNote();
        // With 1 and 2 placed, row 1 needs 6-1-2=3. The columns then need 8-1=7, 11-2=9 and
        // 11-3=8, so auto-note completes the board and that counts as one win.
        assertEquals(List.of("3", "7", "9", "8"), List.of(at(3, 1).getValue(), at(1, 2).getValue(), at(2, 2).getValue(), at(3, 2).getValue()));
        assertEquals(1, wins);
    }

    @Test
    public void clearingBeforeAHintEmptiesOnlyWrongPenEntriesAsOneUndoStep() {
        // (1,1)=1 is right, (2,1)=3 is wrong (solution 2), (1,2)=6 is wrong (solution 7), and
        // (3,1) gets only a pencil 3.
        put(1, 1, 1);
        put(2, 1, 3);
        put(1, 2, 6);
        note(3, 1, 3);
        // The call reports true here. It empties only the two wrong pen values, leaving correct
        // pen entries and pencil notes alone.
        assertTrue(view.clearWrongSolution());
        assertEquals("1", at(1, 1).getValue());
        assertEquals("", at(2, 1).getValue());
        assertEquals("", at(1, 2).getValue());
        assertEquals(List.of("3"), at(3, 1).getNotes());
        // One undo brings back both wrong values together, and the note is untouched.
        view.undo();
        assertEquals("3", at(2, 1).getValue());
        assertEquals("6", at(1, 2).getValue());
        assertEquals(List.of("3"), at(3, 1).getNotes());
    }

    private static LevelData level(int level, String difficulty, String data) {
        // The data string is spliced in unquoted, so callers pass single bare words that the
        // lenient parse reads as strings.
        return new Gson().fromJson("{level:" + level + ",difficulty:" + difficulty + ",levelData:" + data + "}", LevelData.class);
    }

    @Test
    public void levelDatabaseUpdatesTheSameLevelAndCountsLevelsAtOrBelow() {
        LevelGameDbHelper db = new LevelGameDbHelper(RuntimeEnvironment.getApplication());
        db.insertLevelData(level(3, "EASY", "old"));
        db.insertLevelData(level(3, "EASY", "new"));
        db.insertLevelData(level(3, "HARD", "hard"));
        db.insertLevelData(level(1, "EASY", "one"));
        db.insertLevelData(level(5, "EASY", "five"));
        // Two EASY inserts for level 3 keep one row holding the later data, while HARD level 3 is
        // a separate row. Level 2 EASY was never stored, so the read gives null.
        assertEquals("new", db.readLevelData(3, "EASY").getLevelData());
        assertEquals("hard", db.readLevelData(3, "HARD").getLevelData());
        assertNull(db.readLevelData(2, "EASY"));
        // EASY rows are levels 1, 3 and 5. At or below 4 that is 2 levels (1 and 3), at or below 5
        // it is 3, and HARD has nothing at or below 2.
        assertEquals(3, db.readLevelData("EASY").size());
        assertEquals(2, (int) db.readLevelDataCount(4, "EASY"));
        assertEquals(3, (int) db.readLevelDataCount(5, "EASY"));
        assertEquals(0, (int) db.readLevelDataCount(2, "HARD"));
    }

    @Test
    public void todayIdCountsUtcDaysWithTheFirstDayAsOne() {
        // Whole UTC days since the first day, plus one, so the first day itself has id 1.
        int expected = (int) ChronoUnit.DAYS.between(LocalDate.of(2020, 7, 10), LocalDate.now(ZoneOffset.UTC)) + 1;
        TimeZone zone = TimeZone.getDefault();
        try {
            // These zones sit far ahead of and far behind UTC, so their local date often differs
            // from the UTC date. The id must still match.
            for (String id : new String[]{"UTC", "Pacific/Kiritimati", "Pacific/Pago_Pago"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                assertEquals(id, expected, (int) ApplicationUtil.getTodayId());
            }
        } finally {
            // Restores the JVM default zone so later tests are unaffected.
            TimeZone.setDefault(zone);
        }
    }
}
