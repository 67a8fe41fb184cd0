/*
 * Keeps the app's local state in SharedPreferences and answers digit-combination lookups for
 * Kakuro runs. The theme lives in its own preference file. Pending solve records, the single saved
 * game progress, the user and the rate-prompt flag share the file named by DATA_FILE_KEY, and each
 * object is stored as one JSON string under its key from Constants. The JSON getters treat a
 * missing or empty string as absent and return null, and every write goes through commit.
 * getTodayId counts days from a fixed start, and two lookup tables give, for a run length and clue
 * sum, the possible digit sets and their union as a bit mask.
 */
package com.alvinor.kakuro.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.alvinor.kakuro.model.LevelGameRecord;
import com.alvinor.kakuro.model.User;
import com.alvinor.kakuro.model.kakuro.KakuroGameProgress;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static com.alvinor.kakuro.util.Constants.DATA_FILE_KEY;
import static com.alvinor.kakuro.util.Constants.GAME_DATA_KEY;
import static com.alvinor.kakuro.util.Constants.PENDING_SUBMISSION_KEY;
import static com.alvinor.kakuro.util.Constants.RATE_KEY;
import static com.alvinor.kakuro.util.Constants.START_DATE_FORMAT;
import static com.alvinor.kakuro.util.Constants.START_DATE_STRING;
import static com.alvinor.kakuro.util.Constants.USER_DATA_KEY;

/**
 * Holds no state of its own. Each storage method reads or writes through the Activity it is given,
 * so a caller needs an Activity rather than a bare Context.
 */
public class ApplicationUtil {
    /**
     * Reads the theme name from a preference file kept apart from DATA_FILE_KEY, whose file name
     * and key are both theme_key_v2. It returns AppTheme when nothing has been saved.
     */
    public static String getPreferedTheme(Activity activity) {
        SharedPreferences dataFile = activity.getSharedPreferences("theme_key_v2", Context.MODE_PRIVATE);
        String theme = dataFile.getString("theme_key_v2", "AppTheme");
        return theme;
    }

    /**
     * Writes under the same file and key that getPreferedTheme reads, and returns the argument
     * unchanged.
     */
    public static String savePreferedTheme(Activity activity, String theme) {
        SharedPreferences dataFile = activity.getSharedPreferences("theme_key_v2", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = dataFile.edit();
        spEditor.putString("theme_key_v2", theme);
        // commit writes on the calling thread before returning, so if the write succeeds the theme
        // is stored by the time this method returns.
        spEditor.commit();
        return theme;
    }

    /**
     * Decodes the queued solve records from the JSON list under PENDING_SUBMISSION_KEY. It returns
     * null when nothing was ever written, so callers must check for null rather than expect an
     * empty list.
     */
    public static List<LevelGameRecord> getPendingSubmission(Activity activity) {
        SharedPreferences dataFile = activity.getSharedPreferences(DATA_FILE_KEY, Context.MODE_PRIVATE);
        String strPending = dataFile.getString(PENDING_SUBMISSION_KEY, "");
        // An absent key yields the empty default, so a key never written takes this path without
        // invoking Gson.
        if (strPending.isEmpty())
            return null;
        Gson gson = new Gson();
        // The TypeToken keeps the element type at runtime; with a plain List class Gson would
        // build maps instead of LevelGameRecord objects.
        Type type = new TypeToken<List<LevelGameRecord>>(){}.getType();
        List<LevelGameRecord> records = gson.fromJson(strPending,type);
        return records;
    }

    /**
     * Replaces the whole stored list with the given one, so adding or removing one record means
     * saving the complete updated list. An empty list is stored as [] and reads back as an empty
     * list, not null.
     */
    public static List<LevelGameRecord> savePendingSubmission(Activity activity, List<LevelGameRecord> records) {
        //save data to Shared preferences
        Gson gson = new Gson();
        // A null argument serializes to the JSON literal null. That text is not empty, and Gson
        // decodes it back to null on read.
        String strPending = gson.toJson(records);
        SharedPreferences dataFile = activity.getSharedPreferences(DATA_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = dataFile.edit();
        spEditor.putString(PENDING_SUBMISSION_KEY, strPending);
        spEditor.commit();
        return records;
    }

    /**
     * Loads the one saved game-progress snapshot. Only one is kept under GAME_DATA_KEY, so it
     * holds whatever was saved last, and null means nothing has been saved.
     */
    public static KakuroGameProgress getGameProgress(Activity activity) {
        SharedPreferences dataFile = activity.getSharedPreferences(DATA_FILE_KEY, Context.MODE_PRIVATE);
        String strProgress = dataFile.getString(GAME_DATA_KEY, "");
        if (strProgress.isEmpty())
            return null;
        Gson gson = new Gson();
        KakuroGameProgress progress = gson.fromJson(strProgress, KakuroGameProgress.class);
        return progress;
    }

    /**
     * Serializes the progress and overwrites the previous snapshot. The same object is returned,
     * so changes made to it after this call are not stored until it is saved again.
     */
    public static KakuroGameProgress saveGameProgress(Activity activity, KakuroGameProgress progress) {
        //save data to Shared preferences
        Gson gson = new Gson();
        String strProgress = gson.toJson(progress);

        SharedPreferences dataFile = activity.getSharedPreferences(DATA_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = dataFile.edit();
        spEditor.putString(GAME_DATA_KEY, strProgress);
        spEditor.commit();
        return progress;
    }

    /**
     * Returns the stored user or null. After clearUser the key holds an empty string, which takes
     * the same null path as a key never written.
     */
    public static User getUser(Activity activity) {
        SharedPreferences dataFile = activity.getSharedPreferences(DATA_FILE_KEY, Context.MODE_PRIVATE);
        String strUser = dataFile.getString(USER_DATA_KEY, "");
        if (strUser.isEmpty())
            return null;
        Gson gson = new Gson();
        User user = gson.fromJson(strUser, User.class);
        return user;
    }

    /**
     * Blanks the user entry instead of removing the key. getUser's isEmpty check is what makes
     * this read as no user, so that check must stay if storage changes.
     */
    public static void clearUser(Activity activity) {
        SharedPreferences dataFile = activity.getSharedPreferences(DATA_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = dataFile.edit();
        spEditor.putString(USER_DATA_KEY, "");
        spEditor.commit();
    }

    /**
     * Overwrites the stored user with its JSON form and returns the argument itself. A null user
     * is written as the text null, which getUser decodes back to null.
     */
    public static User saveUser(Activity activity, User user) {
        //save data to Shared preferences
        Gson gson = new Gson();
        String strUser = gson.toJson(user);

        SharedPreferences dataFile = activity.getSharedPreferences(DATA_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = dataFile.edit();
        spEditor.putString(USER_DATA_KEY, strUser);
        spEditor.commit();
        return user;
    }

    /**
     * Reports whether markShownRateUs has run; the default of false covers the case where the key
     * has never been written.
     */
    public static boolean haveEverShowRateUs(Activity activity) {
        SharedPreferences dataFile = activity.getSharedPreferences(DATA_FILE_KEY, Context.MODE_PRIVATE);
        Boolean haveEverShownRated = dataFile.getBoolean(RATE_KEY, false);
        return haveEverShownRated;
    }

    /**
     * Sets the flag to true. Nothing in this class sets it back to false, so once marked it stays
     * marked as long as the preference data exists.
     */
    public static void markShownRateUs(Activity activity) {
        SharedPreferences dataFile = activity.getSharedPreferences(DATA_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = dataFile.edit();
        spEditor.putBoolean(RATE_KEY, true);
        spEditor.commit();
    }

    /**
     * Numbers days from the start in Constants, counting the first day as 1. The elapsed
     * milliseconds are divided by 86,400,000 and truncated, then 1 is added. For example, 36 hours
     * after the start gives 129,600,000 / 86,400,000 = 1, so the id is 2, and it becomes 3 at
     * exactly 48 hours. The device clock is used, so changing the system time changes the result.
     */
    public static Integer getTodayId() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, so a
        // shared instance would need synchronization.
        SimpleDateFormat sdf = new SimpleDateFormat(START_DATE_FORMAT);
        Date startDate = null;
        try {
            // The Z in the pattern reads the +0000 offset, so the start is midnight UTC and the
            // count does not depend on the device's time zone.
            startDate = sdf.parse(START_DATE_STRING);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The division is done on longs and only its quotient is cast to int. A clock set before
        // the start truncates toward zero, giving a day number of 1 or less, for example 0 at 25
        // hours before.
        return (int)((new Date().getTime() - startDate.getTime())/(1000*60*60*24))+1;
    }

    /**
     * For a run of numberOfCells cells with clue value, lists every set of distinct digits 1 to 9
     * that adds up to value. Each set is written as its digits in ascending order, and the sets
     * are listed in ascending order; for example, (2, 5) gives 14 and 23. An empty string is
     * returned for lengths outside 1 to 9, and for lengths 1 to 8 when the sum lies outside the
     * range from 1+2+…+n up to the n largest digits.
     */
    public static String getContraintTip(int numberOfCells, int value) {
        // With two cells the smallest sum is 1+2=3 and the largest 8+9=17, so cases 3 to 17 cover
        // every reachable clue. Repeats such as 4+4 for 8 are never listed.
        if (numberOfCells == 2) {
            switch (value) {
                case 3:
                    return "12";
                case 4:
                    return "13";
                case 5:
                    return "14  23";
                case 6:
                    return "15  24";
                case 7:
                    return "16  25  34";
                case 8:
                    return "17  26  35";
                case 9:
                    return "18  27  36  45";
                case 10:
                    return "19  28  37  46";
                case 11:
                    return "29  38  47  56";
                case 12:
                    return "39  48  57";
                case 13:
                    return "49  58  67";
                case 14:
                    return "59  68";
                case 15:
                    return "69  78";
                case 16:
                    return "79";
                case 17:
                    return "89";
                default:
                    return "";
            }

        }
        // Three cells span 1+2+3=6 to 7+8+9=24. Each longer run follows the same pattern, with
        // n(n+1)/2 as its lowest case, for example 10 for four cells.
        if (numberOfCells == 3) {
            switch (value) {
                case 6:
                    return "123";
                case 7:
                    return "124";
                case 8:
                    return "125  134";
                case 9:
                    return "126  135  234";
                case 10:
                    return "127  136  145  235";
                case 11:
                    return "128  137  146  236  245";
                case 12:
                    return "129  138  147  156  237  246  345";
                case 13:
                    return "139  148  157  238  247  256  346";
                case 14:
                    return "149  158  167  239  248  257  347  356";
                case 15:
                    return "159  168  249  258  267  348  357  456";
                case 16:
                    return "169  178  259  268  349  358  367  457";
                case 17:
                    return "179  269  278  359  368  458  467";
                case 18:
                    return "189  279  369  378  459  468  567";
                case 19:
                    return "289  379  469  478  568";
                case 20:
                    return "389  479  569  578";
                case 21:
                    return "489  579  678";
                case 22:
                    return "589  679";
                case 23:
                    return "689";
                case 24:
                    return "789";
                default:
                    return "";
            }

        }
        if (numberOfCells == 4) {
            switch (value) {
                case 10:
                    return "1234";
                case 11:
                    return "1235";
                case 12:
                    return "1236  1245";
                case 13:
                    return "1237  1246  1345";
                case 14:
                    return "1238  1247  1256  1346  2345";
                case 15:
                    return "1239  1248  1257  1347  1356  2346";
                case 16:
                    return "1249  1258  1267  1348  1357  1456  2347,2356";
                case 17:
                    return "1259  1268  1349  1358  1367  1457  2348,2357  2456";
                case 18:
                    return "1269  1278  1359  1368  1458  1467  2349,2358  2367  2457  3456";
                case 19:
                    return "1279  1369  1378  1459  1468  1567  2359,2368  2458  2467  3457";
                case 20:
                    return "1289  1379  1469  1478  1568  2369  2378,2459  2468  2567  3458  3467";
                case 21:
                    return "1389  1479  1569  1578  2379  2469  2478,2568  3459  3468  3567";
                case 22:
                    return "1489  1579  1678  2389  2479  2569  2578,3469  3478  3568  4567";
                case 23:
                    return "1589  1679  2489  2579  2678  3479  3569,3578  4568";
                case 24:
                    return "1689  2589  2679  3489  3579  3678  4569,4578";
                case 25:
                    return "1789  2689  3589  3679  4579  4678";
                case 26:
                    return "2789  3689  4589  4679  5678";
                case 27:
                    return "3789  4689  5679";
                case 28:
                    return "4789  5689";
                case 29:
                    return "5789";
                case 30:
                    return "6789";
                default:
                    return "";
            }

        }
        if (numberOfCells == 5) {
            switch (value) {
                case 15:
                    return "12345";
                case 16:
                    return "12346";
                case 17:
                    return "12347  12356";
                case 18:
                    return "12348  12357  12456";
                case 19:
                    return "12349  12358  12367  12457  13456";
                case 20:
                    return "12359  12368  12458  12467  13457  23456";
                case 21:
                    return "12369  12378  12459  12468  12567  13458,13467  23457";
                case 22:
                    return "12379  12469  12478  12568  13459  13468,13567  23458  23467";
                case 23:
                    return "12389  12479  12569  12578  13469  13478,13568  14567  23459  23468  23567";
                case 24:
                    return "12489  12579  12678  13479  13569  13578,14568  23469  23478  23568  24567";
                case 25:
                    return "12589  12679  13489  13579  13678  14569,14578  23479  23569  23578  24568  34567";
                case 26:
                    return "12689  13589  13679  14579  14678  23489,23579  23678  24569  24578  34568";
                case 27:
                    return "12789  13689  14589  14679  15678  23589,23679  24579  24678  34569  34578";
                case 28:
                    return "13789  14689  15679  23689  24589  24679,25678  34579  34678";
                case 29:
                    return "14789  15689  23789  24689  25679  34589,34679  35678";
                case 30:
                    return "15789  24789  25689  34689  35679  45678";
                case 31:
                    return "16789  25789  34789  35689  45679";
                case 32:
                    return "26789  35789  45689";
                case 33:
                    return "36789  45789";
                case 34:
                    return "46789";
                case 35:
                    return "56789";
                default:
                    return "";
            }

        }
        if (numberOfCells == 6) {
            switch (value) {
                case 21:
                    return "123456";
                case 22:
                    return "123457";
                case 23:
                    return "123458  123467";
                case 24:
                    return "123459  123468  123567";
                case 25:
                    return "123469  123478  123568  124567";
                case 26:
                    return "123479  123569  123578  124568  134567";
                case 27:
                    return "123489  123579  123678  124569  124578,134568  234567";
                case 28:
                    return "123589  123679  124579  124678  134569,134578  234568";
                case 29:
                    return "123689  124589  124679  125678  134579,134678  234569  234578";
                case 30:
                    return "123789  124689  125679  134589  134679,135678  234579  234678";
                case 31:
                    return "124789  125689  134689  135679  145678,234589  234679  235678";
                case 32:
                    return "125789  134789  135689  145679  234689,235679  245678";
                case 33:
                    return "126789  135789  145689  234789  235689,245679  345678";
                case 34:
                    return "136789  145789  235789  245689  345679";
                case 35:
                    return "146789  236789  245789  345689";
                case 36:
                    return "156789  246789  345789";
                case 37:
                    return "256789  346789";
                case 38:
                    return "356789";
                case 39:
                    return "456789";
                default:
                    return "";
            }

        }
        if (numberOfCells == 7) {
            switch (value) {
                case 28:
                    return "1234567";
                case 29:
                    return "1234568";
                case 30:
                    return "1234569  1234578";
                case 31:
                    return "1234579  1234678";
                case 32:
                    return "1234589  1234679  1235678";
                case 33:
                    return "1234689  1235679  1245678";
                case 34:
                    return "1234789  1235689  1245679  1345678";
                case 35:
                    return "1235789  1245689  1345679  2345678";
                case 36:
                    return "1236789  1245789  1345689  2345679";
                case 37:
                    return "1246789  1345789  2345689";
                case 38:
                    return "1256789  1346789  2345789";
                case 39:
                    return "1356789  2346789";
                case 40:
                    return "1456789  2356789";
                case 41:
                    return "2456789";
                case 42:
                    return "3456789";
                default:
                    return "";
            }

        }
        // Eight cells leave out exactly one digit, so each sum from 36 to 44 has a single set:
        // every digit except 45 − value. For example, 40 omits 5.
        if (numberOfCells == 8) {
            switch (value) {
                case 36:
                    return "12345678";
                case 37:
                    return "12345679";
                case 38:
                    return "12345689";
                case 39:
                    return "12345789";
                case 40:
                    return "12346789";
                case 41:
                    return "12356789";
                case 42:
                    return "12456789";
                case 43:
                    return "13456789";
                case 44:
                    return "23456789";
                default:
                    return "";
            }

        }
        // Nine cells must use each digit once, so the one set is returned without checking value;
        // a valid nine-cell run always sums to 45.
        if (numberOfCells == 9) {
            return "123456789";
        }
        // A single cell's only option is the clue itself. Values outside 1 to 9 fall past this
        // switch to the empty result below.
        if (numberOfCells == 1) {
            switch (value) {
                case 1:
                    return "1";
                case 2:
                    return "2";
                case 3:
                    return "3";
                case 4:
                    return "4";
                case 5:
                    return "5";
                case 6:
                    return "6";
                case 7:
                    return "7";
                case 8:
                    return "8";
                case 9:
                    return "9";
            }
        }
        // Reached for lengths outside 1 to 9, including zero and negative counts, and for one-cell
        // clues out of range.
        return "";
    }

    /**
     * Gives the same information as getContraintTip as a 9-bit mask: bit k−1 is set when digit k
     * appears in at least one set for this length and sum, as the one-cell table below shows
     * directly. Zero means no set exists, and 511, with all nine bits set, means the clue rules
     * out no digit. Two masks can be combined with & to get the digits allowed by both.
     */
    public static int getContraintValuesb(int numberOfCells, int value) {
        // Worked example: two cells summing to 8 allow 1+7, 2+6 and 3+5, so the bits for 1, 2, 3,
        // 5, 6 and 7 are set, giving binary 1110111 = 119. Bit 4 stays clear because 4+4 repeats a
        // digit. This block uses decimal literals while the others use binary ones, but the bits
        // mean the same.
        if (numberOfCells == 2) {
            switch (value) {
                case 3:
                    return 3;
                case 4:
                    return 5;
                case 5:
                    return 15;
                case 6:
                    return 27;
                case 7:
                    return 63;
                case 8:
                    return 119;
                case 9:
                    return 255;
                case 10:
                    return 495;
                case 11:
                    return 510;
                case 12:
                    return 476;
                case 13:
                    return 504;
                case 14:
                    return 432;
                case 15:
                    return 480;
                case 16:
                    return 320;
                case 17:
                    return 384;
                default:
                    return 0b000000000;
            }

        }
        if (numberOfCells == 3) {
            switch (value) {
                case 6:
                    return 0b000000111;
                case 7:
                    return 0b000001011;
                case 8:
                    return 0b000011111;
                case 9:
                    return 0b000111111;
                case 10:
                    return 0b001111111;
                case 11:
                    return 0b011111111;
                // Clues from 12 to 18 leave every digit possible, so they share the full mask; 12
                // alone already uses 1 to 9 across 129, 156, 345 and the rest.
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    return 0b111111111;
                case 19:
                    return 0b111111110;
                case 20:
                    return 0b111111100;
                case 21:
                    return 0b111111000;
                case 22:
                    return 0b111110000;
                // Only 689 sums to 23 in three cells, so just the bits for 6, 8 and 9 are set.
                case 23:
                    return 0b110100000;
                case 24:
                    return 0b111000000;
                default:
                    return 0b000000000;
            }

        }
        if (numberOfCells == 4) {
            switch (value) {
                case 10:
                    return 0b000001111;
                case 11:
                    return 0b000010111;
                case 12:
                    return 0b000111111;
                case 13:
                    return 0b001111111;
                case 14:
                    return 0b011111111;
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    return 0b111111111;
                case 26:
                    return 0b111111110;
                case 27:
                    return 0b111111100;
                case 28:
                    return 0b111111000;
                case 29:
                    return 0b111010000;
                case 30:
                    return 0b111100000;
                default:
                    return 0b000000000;
            }

        }
        if (numberOfCells == 5) {
            switch (value) {
                case 15:
                    return 0b000011111;
                case 16:
                    return 0b000101111;
                case 17:
                    return 0b001111111;
                case 18:
                    return 0b011111111;
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                    return 0b111111111;
                case 32:
                    return 0b111111110;
                case 33:
                    return 0b111111100;
                case 34:
                    return 0b111101000;
                case 35:
                    return 0b111110000;
                default:
                    return 0b000000000;
            }

        }
        if (numberOfCells == 6) {
            switch (value) {
                case 21:
                    return 0b000111111;
                case 22:
                    return 0b001011111;
                case 23:
                    return 0b011111111;
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    return 0b111111111;
                case 37:
                    return 0b111111110;
                case 38:
                    return 0b111110100;
                case 39:
                    return 0b111111000;
                default:
                    return 0b000000000;
            }

        }
        if (numberOfCells == 7) {
            switch (value) {
                case 28:
                    return 0b001111111;
                case 29:
                    return 0b010111111;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                    return 0b111111111;
                case 41:
                    return 0b111111010;
                case 42:
                    return 0b111111100;
                default:
                    return 0b000000000;
            }

        }
        // Each eight-cell mask has exactly one clear bit, for the single digit left out, which is
        // 45 − value. So 36 clears the bit for 9, and 44 clears the bit for 1.
        if (numberOfCells == 8) {
            switch (value) {
                case 36:
                    return 0b011111111;
                case 37:
                    return 0b101111111;
                case 38:
                    return 0b110111111;
                case 39:
                    return 0b111011111;
                case 40:
                    return 0b111101111;
                case 41:
                    return 0b111110111;
                case 42:
                    return 0b111111011;
                case 43:
                    return 0b111111101;
                case 44:
                    return 0b111111110;
                default:
                    return 0b000000000;
            }

        }
        // All nine digits are always present, so the full mask is returned for any value, matching
        // the nine-cell tip.
        if (numberOfCells == 9) {
            return 0b111111111;
        }
        // Here the mapping is plain: value k sets only bit k−1, so 5 gives binary 10000. Values
        // outside 1 to 9 fall through to the zero mask.
        if (numberOfCells == 1) {
            switch (value) {
                case 1:
                    return 0b000000001;
                case 2:
                    return 0b000000010;
                case 3:
                    return 0b000000100;
                case 4:
                    return 0b000001000;
                case 5:
                    return 0b000010000;
                case 6:
                    return 0b000100000;
                case 7:
                    return 0b001000000;
                case 8:
                    return 0b010000000;
                case 9:
                    return 0b100000000;
            }
        }
        // Zero, meaning no digit fits, for lengths outside 1 to 9 and for one-cell values outside
        // 1 to 9.
        return 0b000000000;
    }
}
