/*
 * Stores and reads Kakuro puzzle levels and saved game progress in a local SQLite database with
 * two tables, each keyed by the pair of level number and difficulty. Level rows hold the level
 * data string as given. Save rows hold a KakuroGameProgress written as JSON with Gson and read
 * back with Gson. Both insert methods count matching rows first and then insert or update, so a
 * repeated call for the same pair replaces the stored text instead of adding a row. Each public
 * method opens the database itself through getWritableDatabase, so callers only need to construct
 * the helper with a Context.
 */
package com.alvinor.kakuro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvinor.kakuro.db.LevelGameDataDb.LevelDataDbEntry;
import com.alvinor.kakuro.db.LevelGameSaveDb.LevelGameSaveDbEntry;
import com.alvinor.kakuro.model.LevelData;
import com.alvinor.kakuro.model.kakuro.KakuroGameProgress;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class LevelGameDbHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper, which compares it with the version stored in the database file
     * to choose between onCreate and onUpgrade.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "levelgame.db";
    /**
     * The composite primary key lets a level number appear once per difficulty, e.g. level 3 easy
     * and level 3 hard are two rows. A second row with the same pair would be rejected, so
     * insertLevelData checks for an existing row first.
     */
    private static final String SQL_CREATE_LEVEL_DATA_DB =
            "CREATE TABLE " + LevelDataDbEntry.TABLE_NAME + " (" +
                    LevelDataDbEntry.COLUMN_NAME_LEVEL + " INTEGER ," +
                    LevelDataDbEntry.COLUMN_NAME_DIFFICULTY + " TEXT ," +
                    LevelDataDbEntry.COLUMN_NAME_LEVEL_DATA + " TEXT , " +
                    " PRIMARY KEY (" + LevelDataDbEntry.COLUMN_NAME_LEVEL + ", " + LevelDataDbEntry.COLUMN_NAME_DIFFICULTY + ") " +
                    " )";
    /**
     * Same shape as the level table, but the text column holds the Gson JSON of a whole
     * KakuroGameProgress.
     */
    private static final String SQL_CREATE_LEVEL_SAVE_DATA_DB =
            "CREATE TABLE " + LevelGameSaveDbEntry.TABLE_NAME + " (" +
                    LevelGameSaveDbEntry.COLUMN_NAME_LEVEL + " INTEGER ," +
                    LevelGameSaveDbEntry.COLUMN_NAME_DIFFICULTY + " TEXT ," +
                    LevelGameSaveDbEntry.COLUMN_NAME_LEVEL_DATA + " TEXT , " +
                    " PRIMARY KEY (" + LevelGameSaveDbEntry.COLUMN_NAME_LEVEL + ", " + LevelGameSaveDbEntry.COLUMN_NAME_DIFFICULTY + ") " +
                    " )";

    public LevelGameDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this on the first open of a new database file. Both tables are
     * created here, so every later read and write finds them.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_LEVEL_DATA_DB);
        db.execSQL(SQL_CREATE_LEVEL_SAVE_DATA_DB);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Insert-or-update for one level row: it counts rows matching the level and difficulty,
     * inserts all three columns when there are none, and otherwise rewrites only the data text.
     * The level is bound as its string form, e.g. 5 becomes "5", and SQLite applies the INTEGER
     * column's affinity to compare it.
     */
    public void insertLevelData(LevelData levelData) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Because of the primary key, this count can only be 0 or 1.
        Integer count = (int) DatabaseUtils.queryNumEntries(db, LevelDataDbEntry.TABLE_NAME, LevelDataDbEntry.COLUMN_NAME_LEVEL + " = ? and " + LevelDataDbEntry.COLUMN_NAME_DIFFICULTY + " = ? ", new String[]{String.valueOf(levelData.getLevel()), levelData.getDifficulty()});
        if (count == 0) {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(LevelDataDbEntry.COLUMN_NAME_LEVEL, levelData.getLevel());
            values.put(LevelDataDbEntry.COLUMN_NAME_DIFFICULTY, levelData.getDifficulty());
            values.put(LevelDataDbEntry.COLUMN_NAME_LEVEL_DATA, levelData.getLevelData());
            db.insert(LevelDataDbEntry.TABLE_NAME, null, values);
            db.close();
        } else {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Only the data column is put, so the key columns of the matched row stay unchanged.
            values.put(LevelDataDbEntry.COLUMN_NAME_LEVEL_DATA, levelData.getLevelData());

            // Which row to update, based on level and difficulty
            String selection = LevelDataDbEntry.COLUMN_NAME_LEVEL + " = ? and " + LevelDataDbEntry.COLUMN_NAME_DIFFICULTY + " = ? ";
            String[] selectionArgs = {String.valueOf(levelData.getLevel()), levelData.getDifficulty()};

            db.update(
                    LevelDataDbEntry.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
            db.close();
        }
        db.close();
    }

    /**
     * Same insert-or-update as insertLevelData, but for saved progress. The whole object,
     * including board, play grid, steps and time, becomes one JSON string before the lookup, and
     * both branches store that same string.
     */
    public void insertLevelSaveData(KakuroGameProgress kakuroGameProgress) {
        SQLiteDatabase db = this.getWritableDatabase();
        Gson gson = new Gson();
        String jsonInString = gson.toJson(kakuroGameProgress);
        Integer count = (int) DatabaseUtils.queryNumEntries(db, LevelGameSaveDbEntry.TABLE_NAME, LevelGameSaveDbEntry.COLUMN_NAME_LEVEL + " = ? and " + LevelGameSaveDbEntry.COLUMN_NAME_DIFFICULTY + " = ? ", new String[]{String.valueOf(kakuroGameProgress.getLevel()), kakuroGameProgress.getDifficulty()});
        if (count == 0) {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(LevelGameSaveDbEntry.COLUMN_NAME_LEVEL, kakuroGameProgress.getLevel());
            values.put(LevelGameSaveDbEntry.COLUMN_NAME_DIFFICULTY, kakuroGameProgress.getDifficulty());
            values.put(LevelGameSaveDbEntry.COLUMN_NAME_LEVEL_DATA, jsonInString);
            db.insert(LevelGameSaveDbEntry.TABLE_NAME, null, values);
            db.close();
        } else {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(LevelGameSaveDbEntry.COLUMN_NAME_LEVEL_DATA, jsonInString);

            // Which row to update, based on level and difficulty
            String selection = LevelGameSaveDbEntry.COLUMN_NAME_LEVEL + " = ? and " + LevelGameSaveDbEntry.COLUMN_NAME_DIFFICULTY + " = ? ";
            String[] selectionArgs = {String.valueOf(kakuroGameProgress.getLevel()), kakuroGameProgress.getDifficulty()};

            db.update(
                    LevelGameSaveDbEntry.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
            db.close();
        }
        db.close();

    }

    /**
     * Uses <= rather than =, so it counts the rows of one difficulty whose level is at most the
     * given number. For example, with easy levels 1, 2, 3 and 7 stored, level 5 gives 3.
     */
    public Integer readLevelDataCount(Integer level, String difficulty) {
        SQLiteDatabase db = this.getWritableDatabase();
        Integer count = (int) DatabaseUtils.queryNumEntries(db, LevelDataDbEntry.TABLE_NAME, LevelDataDbEntry.COLUMN_NAME_LEVEL + " <= ? and " + LevelDataDbEntry.COLUMN_NAME_DIFFICULTY + " = ? ", new String[]{String.valueOf(level), difficulty});
        db.close();
        return count;
    }

    /**
     * Returns the saved progress for the pair, rebuilt from JSON by Gson, or null when no save row
     * exists.
     */
    public KakuroGameProgress readLevelSaveData(Integer level, String difficulty) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] projection = {
                LevelGameSaveDbEntry.COLUMN_NAME_LEVEL_DATA
        };
        String selection = LevelGameSaveDbEntry.COLUMN_NAME_LEVEL + " = ? and " + LevelGameSaveDbEntry.COLUMN_NAME_DIFFICULTY + " = ? ";
        String[] selectionArgs = {String.valueOf(level), difficulty};
        Cursor cursor = db.query(
                LevelGameSaveDbEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        KakuroGameProgress levelGameDataObj = null;
        // moveToFirst is false on an empty result, which leaves the null return value in place.
        if (cursor.moveToFirst()) {
            String jsonString = cursor.getString(cursor.getColumnIndexOrThrow(LevelGameSaveDbEntry.COLUMN_NAME_LEVEL_DATA));
            Gson gson = new Gson();
            db.close();
            levelGameDataObj = gson.fromJson(jsonString, KakuroGameProgress.class);
        }
        cursor.close();

        return levelGameDataObj;
    }

    /**
     * Builds a new LevelData whose level and difficulty come from the arguments and whose text
     * comes from the row, or returns null when no row matches. The text is passed on as stored and
     * is not parsed.
     */
    public LevelData readLevelData(Integer level, String difficulty) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] projection = {
                LevelDataDbEntry.COLUMN_NAME_LEVEL_DATA
        };
        String selection = LevelDataDbEntry.COLUMN_NAME_LEVEL + " = ? and " + LevelDataDbEntry.COLUMN_NAME_DIFFICULTY + " = ? ";
        String[] selectionArgs = {String.valueOf(level), difficulty};
        Cursor cursor = db.query(
                LevelDataDbEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        LevelData levelGameDataObj = null;
        if (cursor.moveToFirst()) {
            String jsonString = cursor.getString(cursor.getColumnIndexOrThrow(LevelDataDbEntry.COLUMN_NAME_LEVEL_DATA));
            levelGameDataObj = new LevelData();
            levelGameDataObj.setDifficulty(difficulty);
            levelGameDataObj.setLevelData(jsonString);
            levelGameDataObj.setLevel(level);
            db.close();
        }
        cursor.close();

        return levelGameDataObj;
    }

    /**
     * Lists every level of one difficulty in ascending level order through the orderBy argument,
     * e.g. rows stored as 3, 1, 2 come back as 1, 2, 3. It returns an empty list, not null, when
     * nothing matches.
     */
    public List<LevelData> readLevelData(String difficulty) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] projection = {
                LevelDataDbEntry.COLUMN_NAME_LEVEL,
                LevelDataDbEntry.COLUMN_NAME_LEVEL_DATA
        };
        String selection = LevelDataDbEntry.COLUMN_NAME_DIFFICULTY + " = ? ";
        String[] selectionArgs = {difficulty};
        Cursor cursor = db.query(
                LevelDataDbEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                LevelDataDbEntry.COLUMN_NAME_LEVEL
        );
        List<LevelData> levelGameDataObjList = new ArrayList<>();

        // The cursor starts before the first row, so this loop visits each row once and does not
        // run on an empty result.
        while (cursor.moveToNext()) {
            String jsonString = cursor.getString(cursor.getColumnIndexOrThrow(LevelDataDbEntry.COLUMN_NAME_LEVEL_DATA));
            Integer level = cursor.getInt(cursor.getColumnIndexOrThrow(LevelDataDbEntry.COLUMN_NAME_LEVEL));
            LevelData levelData = new LevelData();
            levelData.setDifficulty(difficulty);
            levelData.setLevelData(jsonString);
            levelData.setLevel(level);
            levelGameDataObjList.add(levelData);
        }
        cursor.close();
        db.close();

        return levelGameDataObjList;
    }
}
