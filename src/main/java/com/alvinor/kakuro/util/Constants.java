/*
 * Collects fixed strings shared across the app: the game and package ids, and the preference file
 * and key names under which ApplicationUtil stores its JSON and flags. It also holds the start
 * date and pattern used to number days, ad unit identifiers, argument key names, and store and
 * reference links. The two store details links end at the id query parameter, left open for a
 * package id to be appended.
 */
package com.alvinor.kakuro.util;

public class Constants {
    public static final String GAME_ID = "kakuro";
    public static final String PACKAGE_ID = "com.alvinor.kakuro";

    public static final String DATA_FILE_KEY = "data_file_key";
    public static final String GAME_DATA_KEY = "game_data_key";
    public static final String USER_DATA_KEY = "user_data_key";
    public static final String PENDING_SUBMISSION_KEY = "pending_submission_key";
    public static final String RATE_KEY = "rated_key";

    /**
     * START_DATE_FORMAT matches this field by field, with date fields followed by a zone offset,
     * so changing either string requires changing the other.
     */
    public static final String START_DATE_STRING = "20200710+0000";
    public static final String START_DATE_FORMAT = "yyyyMMddZ";

    public static final String AD_APPLICATION_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String INTERSTITIAL_AD_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String REWARD_AD_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String BANNER_AD_ID = "ca-app-pub-0000000000000000/0000000000";

    public static final String ARG_DIFFICULTY = "difficulty";
    public static final String ARG_LEVEL = "level";

    public static final String MARTKET_DEVELOPER_APP_LINK = "market://dev?id=0000000000000000000";
    public static final String MARTKET_DEVELOPER_WEB_LINK = "https://play.google.com/store/apps/dev?id=0000000000000000000";
    public static final String MARTKET_APP_LINK = "market://details?id=";
    public static final String MARTKET_WEB_LINK = "https://play.google.com/store/apps/details?id=";
    public static final String WIKI_WEB_LINK = "https://en.wikipedia.org/wiki/Kakuro";
}
