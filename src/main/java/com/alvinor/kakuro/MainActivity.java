/*
 * Shows a splash screen while it brings the local player and level store up to date with the game
 * server, then swaps in the main menu. prepareInit first resends queued solve records on a
 * background task. Only when that task ends does tryInit create or download the user, choose which
 * level batch to request, store the received levels and inflate the menu. Any network or layout
 * failure shows an error dialog whose dismissal calls tryInit again, so startup repeats from the
 * user request. The chosen theme name is held in a field, read when the menu is built and flipped
 * by the toolbar's theme item.
 */
package com.alvinor.kakuro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.alvinor.kakuro.db.LevelGameDbHelper;
import com.alvinor.kakuro.model.LevelData;
import com.alvinor.kakuro.model.LevelDataResponse;
import com.alvinor.kakuro.model.LevelGameRecord;
import com.alvinor.kakuro.model.User;
import com.alvinor.kakuro.model.UserResponse;
import com.alvinor.kakuro.service.GameApiService;
import com.alvinor.kakuro.service.GameApiServiceUtil;
import com.alvinor.kakuro.util.ApplicationUtil;
import com.alvinor.kakuro.util.Constants;
import com.alvinor.kakuro.util.GsonUtil;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main activity
 *
 */
public class MainActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener{

    private final int SPLASH_DISPLAY_LENGTH = 200;
    /**
     * Theme name loaded in onCreate: "AppTheme" means light, and any other value is treated as
     * dark. It is read again in success to label the toolbar item and switched in onMenuItemClick.
     */
    private String theme;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The night mode is chosen before the splash layout is inflated. Any stored name other
        // than "AppTheme" selects dark.
        theme = ApplicationUtil.getPreferedTheme(this);
        if(theme.equals("AppTheme")){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        setContentView(R.layout.activity_splash);
        // Starts the chain of network work. The splash layout stays on screen until success
        // replaces it with the menu.
        prepareInit();

        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    //Upload pending submissions to the game server, then init game.
    public void prepareInit(){
        // Kept for the inner task, which reads and writes the pending queue through
        // ApplicationUtil with this context.
        final Activity activity = this;
        // First upload any pending submission
        class SubmissionOperation extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // A null queue ends the task early, and tryInit still runs.
                    List<LevelGameRecord> pendingSubmissions = ApplicationUtil.getPendingSubmission(activity);
                    if (pendingSubmissions == null) return null;
                    // Each record is sent with a blocking execute, which is possible here because
                    // doInBackground runs off the main thread.
                    GameApiService gameApiService = GameApiServiceUtil.getGameApiService();
                    List<LevelGameRecord> refused = new ArrayList<>();
                    for (LevelGameRecord levelGameRecord: pendingSubmissions) {
                        UserResponse userResponse = gameApiService.saveSolveRecord(
                                levelGameRecord.userId,
                                levelGameRecord.difficulty,
                                levelGameRecord.level,
                                levelGameRecord.finishedTime,
                                Constants.GAME_ID).execute().body();
                        // An error status gives no body: the server has not saved this record.
                        if (userResponse == null) refused.add(levelGameRecord);
                    }
                    // After the loop only the refused records stay queued and saved. If any record
                    // throws, nothing is removed, and the whole queue is sent again on the next
                    // attempt.
                    pendingSubmissions.retainAll(refused);
                    // Writes back the shortened list, so a record the server accepted is not sent
                    // again unless a later record threw before this point.
                    ApplicationUtil.savePendingSubmission(activity, pendingSubmissions);
                } catch (Exception e) {
                    // The server cannot be reached: the queue stays saved for the next start, and
                    // tryInit shows the network error dialog, whose dismissal tries again.
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // onPostExecute runs on the main thread after doInBackground has ended, whether it
                // returned early, finished or caught an exception. tryInit therefore always
                // follows the upload attempt.
                tryInit();
            }
        }

        // Runs asynchronously: prepareInit returns at once and onCreate goes on to initialize ads
        // while the upload proceeds.
        new SubmissionOperation().execute();

    }

    /**
     * Builds both callbacks first and starts the user request only at the end. The user callback
     * then starts the level request, so the two calls always run in that order. This method is
     * entered again from every retry dialog and from userNotFound.
     */
    public void tryInit(){
        GameApiService gameApiService = GameApiServiceUtil.getGameApiService();
        final MainActivity mainActivity = this;
        // Shared by both level requests in the user callback. It stores the levels and builds the
        // menu, or shows the retry dialog.
        final Callback<LevelDataResponse> levelDataListCallback = new Callback<LevelDataResponse>() {
            @Override
            public void onResponse(Call<LevelDataResponse> call, Response<LevelDataResponse> response) {
                if (response.isSuccessful()) {
                    success(response.body().getLevelData());
                } else failure();
            }

            @Override
            public void onFailure(Call<LevelDataResponse> call, Throwable t) {
                failure();
            }

            public void success(List<LevelData> levelDataList) {
                // Levels are written to the database before the finishing check, so they are kept
                // even if the menu is never shown.
                LevelGameDbHelper levelGameDbHelper = new LevelGameDbHelper(mainActivity);
                for (LevelData levelData : levelDataList) {
                    levelGameDbHelper.insertLevelData(levelData);
                }
                LayoutInflater inflater = getLayoutInflater();
                if (!mainActivity.isFinishing()) {
                    View myLayout;
                    // fragment_main is tried first and activity_main_menu is the fallback. If both
                    // fail to inflate, the retry dialog is shown instead of the menu.
                    try {
                        myLayout = inflater.inflate(R.layout.fragment_main, null, false);
                    } catch (Exception ex) {
                        try {
                            myLayout = inflater.inflate(R.layout.activity_main_menu, null, false);
                        } catch (Exception e) {
                            failure();
                            return;
                        }
                    }
                    try {
                        myLayout.startAnimation(AnimationUtils.loadAnimation(mainActivity, android.R.anim.fade_in));
                        setContentView(myLayout);
                        // The toolbar belongs to the layout just set, so it can only be found
                        // after setContentView. Its second menu item is the theme toggle, labeled
                        // with the theme the user would switch to.
                        MaterialToolbar toolbar = findViewById(R.id.topAppBar);
                        toolbar.setOnMenuItemClickListener(mainActivity);
                        // For example, the light "AppTheme" labels the item with
                        // action_dark_theme.
                        if (theme.equals("AppTheme")) {
                            toolbar.getMenu().getItem(1).setTitle(R.string.action_dark_theme);
                        } else {
                            toolbar.getMenu().getItem(1).setTitle(R.string.action_light_theme);
                        }
                    } catch (Exception e) {
                        failure();
                        return;
                    }
                    User user = ApplicationUtil.getUser(mainActivity);
                    boolean haveEverShowedRateUs = ApplicationUtil.haveEverShowRateUs(mainActivity);
                    // Sum of the four difficulty counts. For example, 20 + 15 + 10 + 6 = 51 shows
                    // the prompt, while a total of exactly 50 does not.
                    int totalSolved = user.getEasyLevel() + user.getHardLevel() + user.getExtremeLevel() + user.getNormalLevel();
                    // Ask for a rating once, after more than 50 levels
                    if (totalSolved > 50 && !haveEverShowedRateUs) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setMessage(R.string.rate_us_message)
                                .setTitle(R.string.rate_us_title);
                        AlertDialog dialog = builder.create();
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.rate_us), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    // The market URI is tried first. If no installed app can open
                                    // it, the web URI is opened in its place.
                                    Intent rateApp = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MARTKET_APP_LINK + Constants.PACKAGE_ID));
                                    startActivity(rateApp);
                                } catch (ActivityNotFoundException e) {
                                    Intent rateApp = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MARTKET_WEB_LINK + Constants.PACKAGE_ID));
                                    startActivity(rateApp);
                                }
                            }
                        });
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        if (!mainActivity.isFinishing()) {
                            dialog.show();
                        }
                        // Marked as shown even when the dialog was skipped because the activity is
                        // finishing, so the prompt is not offered again.
                        ApplicationUtil.markShownRateUs(mainActivity);
                    }
                }
            }

            // Shows the network error dialog. Dismissing it starts tryInit again from the user
            // request, not only the level download.
            public void failure() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage(R.string.network_error_message)
                        .setTitle(R.string.network_error);
                AlertDialog dialog = builder.create();
                if (!mainActivity.isFinishing()) {
                    dialog.show();
                }
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        tryInit();
                    }
                });
            }
        };


        // Handles both the createUser and the downloadUser reply, so a new or an existing user
        // goes through the same save and level-selection path.
        Callback<UserResponse> userResponseCallback = new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                if (response.isSuccessful()) {
                    // A success status with no body is treated as a network failure rather than as
                    // an unknown user.
                    if (response.body() == null) {
                        failure();
                        return;
                    }
                    User user = response.body().getUser();
                    // A body without a user means the server does not know this id.
                    if (user == null) userNotFound();
                    else success(user);
                } else {
                    Gson gson = GsonUtil.getGson();
                    try {
                        // On an error status, the server's error body is parsed as a UserResponse.
                        // A status of "-1" means the user is unknown, and any other status or an
                        // empty or unreadable body counts as a network failure.
                        UserResponse errorResponse = gson.fromJson(response.errorBody().string(), UserResponse.class);
                        if (errorResponse != null && "-1".equals(errorResponse.getStatus())) {
                            userNotFound();
                        } else {
                            failure();
                        }
                    } catch (IOException | JsonSyntaxException e) {
                        failure();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                failure();
            }

            public void success(User user) {
                // Found user at server, store it locally
                ApplicationUtil.saveUser(mainActivity, user);
                LevelGameDbHelper levelGameDbHelper = new LevelGameDbHelper(mainActivity);
                // Each call asks the local database for a count for one difficulty, given the
                // user's level in it.
                Integer easy = levelGameDbHelper.readLevelDataCount(user.getEasyLevel(), "EASY");
                Integer normal = levelGameDbHelper.readLevelDataCount(user.getNormalLevel(), "NORMAL");
                Integer hard = levelGameDbHelper.readLevelDataCount(user.getHardLevel(), "HARD");
                Integer extreme = levelGameDbHelper.readLevelDataCount(user.getExtremeLevel(), "EXTREME");
                Log.d("com.alvinor.kakuro", "" + easy);
                Log.d("com.alvinor.kakuro", "" + normal);
                Log.d("com.alvinor.kakuro", "" + hard);
                Log.d("com.alvinor.kakuro", "" + extreme);

                // When each of the user's four levels is at most its local count, only today's
                // daily levels are fetched. If any one exceeds its count, the per-user list is
                // requested instead: for example, a hard level of 30 against 25 local hard levels.
                if (user.getEasyLevel() <= easy && user.getNormalLevel() <= normal
                        && user.getHardLevel() <= hard && user.getExtremeLevel() <= extreme) {
                    // Default download
                    Call<LevelDataResponse> levelResponse = gameApiService.getDailyLevelData(Constants.GAME_ID, ApplicationUtil.getTodayId());
                    levelResponse.enqueue(levelDataListCallback);
                } else {
                    // Load all level from point of view of user
                    Call<LevelDataResponse> levelResponse = gameApiService.getListLevelData(user.getUserId(), Constants.GAME_ID, ApplicationUtil.getTodayId());
                    levelResponse.enqueue(levelDataListCallback);
                }
            }

            // Drops the stored user and restarts. With no user saved, tryInit calls createUser, so
            // an id the server does not know is replaced by a new account.
            public void userNotFound() {
                ApplicationUtil.clearUser(mainActivity);
                tryInit();
            }

            // Same retry dialog as the level callback's failure. Dismissing it repeats the whole
            // user request.
            public void failure() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage(R.string.network_error_message)
                        .setTitle(R.string.network_error);
                AlertDialog dialog = builder.create();
                if (!mainActivity.isFinishing()) {
                    dialog.show();
                }
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        tryInit();
                    }
                });
            }
        };

        User user = ApplicationUtil.getUser(this);
        // A saved user without an id is handled like no user at all, and a new one is created.
        if (user == null || user.getUserId() == null) {
            // No user found, create one
            Call<UserResponse> userResponseCall = gameApiService.createUser(Constants.GAME_ID);
            userResponseCall.enqueue(userResponseCallback);
        } else {
            // Known local user, check it at server
            Call<UserResponse> userResponseCall = gameApiService.downloadUser(user.getUserId(), Constants.GAME_ID);
            userResponseCall.enqueue(userResponseCallback);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options-menu path for the profile item. The toolbar listener in onMenuItemClick handles
        // the same id separately.
        int id = item.getItemId();
        if (id == R.id.action_profile) {
            Log.d("com.alvinor.kakuro", "profile");
            Intent i = new Intent(this, ProfileActivity.class);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This method and the four after it are public and take a View, the form a layout's click
     * handlers need. Each opens another screen or link.
     */
    public void leaderboard(View view) {
        Log.d("com.alvinor.kakuro", "leaderboard");
        Intent i = new Intent(this, LeaderboardActivity.class);
        startActivity(i);
    }

    public void newGame(View view) {
        Log.d("com.alvinor.kakuro", "newGame");
        Intent i = new Intent(this, LevelSelectionActivity.class);
        startActivity(i);
    }

    public void moreGame(View view) {
        try {
            // The market URI is tried first. When no app can handle it, the web URL is opened
            // instead.
            Intent moreGames = new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=8502978780061886137"));
            startActivity(moreGames);
        } catch (ActivityNotFoundException e) {
            Intent moreGames = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=8502978780061886137"));
            startActivity(moreGames);
        }
    }
    public void tutorial(View view) {
        Intent wikiPage = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.WIKI_WEB_LINK));
        startActivity(wikiPage);
    }

    public void dailyChallenge(View view) {
        // The daily puzzle is passed as today's id in the level argument, with "DAILY" in place of
        // a difficulty name. GameActivity receives the same two arguments as for a regular level.
        int todayId = ApplicationUtil.getTodayId();
        Log.d("com.alvinor.kakuro", "dailyChallenge");
        Intent i = new Intent(this, GameActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.ARG_DIFFICULTY, "DAILY");
        bundle.putInt(Constants.ARG_LEVEL, todayId);
        i.putExtras(bundle);
        startActivity(i);
        Log.d("com.alvinor.kakuro", "open game");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_profile) {
            Log.d("com.alvinor.kakuro", "profile");
            Intent i = new Intent(this, ProfileActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.action_change_theme) {
            Log.d("com.alvinor.kakuro", "change theme");
            // Toggles between the two theme names. After saving, recreate() rebuilds the activity,
            // so onCreate reads the new name, sets the night mode again and repeats the splash and
            // server steps.
            if (theme.equals("AppTheme")) {
                theme = "AppThemeDark";
            } else {
                theme = "AppTheme";
            }
            ApplicationUtil.savePreferedTheme(this, theme);
            recreate();
            return true;
        }
        // Any other item returns false, leaving it unhandled here.
        return false;
    }
}
