/*
 * Names the table and columns in which LevelGameDbHelper stores each puzzle level's data, one row
 * per level and difficulty pair.
 */
package com.alvinor.kakuro.db;

import android.provider.BaseColumns;

public class LevelGameDataDb {

    public static abstract class LevelDataDbEntry implements BaseColumns {
        public static final String TABLE_NAME = "LevelGameDataDb";
        public static final String COLUMN_NAME_LEVEL = "level";
        public static final String COLUMN_NAME_DIFFICULTY = "difficulty";
        public static final String COLUMN_NAME_LEVEL_DATA = "levelData";
    }
}
