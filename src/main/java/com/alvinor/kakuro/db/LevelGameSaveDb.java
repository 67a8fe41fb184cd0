/*
 * Names the table and columns in which LevelGameDbHelper stores saved game JSON, one row per level
 * and difficulty.
 */
package com.alvinor.kakuro.db;

import android.provider.BaseColumns;

public class LevelGameSaveDb {

    public static abstract class LevelGameSaveDbEntry implements BaseColumns {
        public static final String TABLE_NAME = "LevelGameSaveDb";
        public static final String COLUMN_NAME_LEVEL = "level";
        public static final String COLUMN_NAME_DIFFICULTY = "difficulty";
        /**
         * The constant name matches the level table's, but this column is named levelGameSave.
         */
        public static final String COLUMN_NAME_LEVEL_DATA = "levelGameSave";
    }
}
