/*
 * Runs one Kakuro level. It restores a saved game, or builds one from stored or downloaded level
 * data. It sizes the board and the digit keypad to the screen, and passes keypad, undo, clear,
 * auto-note, reset and hint actions to the GameView. The shared gameProgress holds all game state,
 * and while it is null every handler returns early. A handler ticks elapsed time once a second
 * between onResume and onPause, and onPause saves progress to the local database. A win updates
 * the user's unlocked level and best time, queues the result for background upload and shows a
 * restart-or-leave dialog, while hints are given only after a rewarded ad pays out.
 */
package com.alvinor.kakuro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alvinor.kakuro.db.LevelGameDbHelper;
import com.alvinor.kakuro.model.LevelData;
import com.alvinor.kakuro.model.LevelDataResponse;
import com.alvinor.kakuro.model.LevelGameRecord;
import com.alvinor.kakuro.model.LevelSolveRecord;
import com.alvinor.kakuro.model.User;
import com.alvinor.kakuro.model.UserResponse;
import com.alvinor.kakuro.model.kakuro.KakuroBoard;
import com.alvinor.kakuro.model.kakuro.KakuroBoardPlay;
import com.alvinor.kakuro.model.kakuro.KakuroCellPlay;
import com.alvinor.kakuro.model.kakuro.KakuroConstraint;
import com.alvinor.kakuro.model.kakuro.KakuroGameProgress;
import com.alvinor.kakuro.model.kakuro.KakuroPosition;
import com.alvinor.kakuro.service.GameApiService;
import com.alvinor.kakuro.service.GameApiServiceUtil;
import com.alvinor.kakuro.util.ApplicationUtil;
import com.alvinor.kakuro.util.Constants;
import com.alvinor.kakuro.view.GameView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Expects two intent extras: "difficulty", a string compared in showWin against EASY, NORMAL,
 * HARD, EXTREME and DAILY, and "level", an int. Every load, reset and restart path reads both
 * extras again from the intent instead of caching them.
 */
public class GameActivity extends AppCompatActivity {

    private static final String TAG = "com.alvinor.kakuro";

    /**
     * Draws the board and reports the watched cell through getWatchedPosition. Every keypad action
     * goes through this view and is followed by displayKeyboard, so the keys match the new cell
     * state.
     */
    private GameView gameView;

    /**
     * The one game state shared by the board, the timer and every handler. On reset and restart it
     * is replaced with a new object rather than emptied, so each replacement must also be passed
     * to gameView.setGameProgress.
     */
    private KakuroGameProgress gameProgress;

    /**
     * Index i holds the button for digit i + 1. displayKeyboard and the sizing loop both depend on
     * exactly nine entries in this order.
     */
    private List<Button> numberButtons;

    private MaterialSwitch pencilSwitch;
    private Button clearButton;
    private TextView timerTextview;

    /**
     * Created on the main thread, so the timer runnable runs there and can touch views and
     * gameProgress without locking.
     */
    private Handler mHandlerTime = new Handler();

    /**
     * Rebuilt on each onResume and removed in onPause. Because the lifecycle pairs these calls,
     * one tick chain stays alive while the activity is in the foreground.
     */
    private Runnable mTimerRunnable;

    private Button resetButton;

    /**
     * Kept so that anonymous listeners can use the activity as a Context without writing
     * GameActivity.this.
     */
    private Activity activity;

    /**
     * Null until the interstitial load succeeds, and null again after a load failure. The win
     * dialog shows it only when it is non-null.
     */
    InterstitialAd interstitial;

    /**
     * Null whenever no rewarded ad is ready: before loading finishes, after a failed load, and as
     * soon as an ad starts showing. This makes each loaded ad single-use.
     */
    private RewardedAd mAd;

    /**
     * The cell the hint was asked for. It is set just before the rewarded ad is shown, because the
     * reward callback runs later and showAnswer reads the position from here.
     */
    private KakuroPosition requestedHintKakuroPosition;

    /**
     * Called from onCreate before any progress is loaded, so the view first receives null; every
     * load path later hands it the real progress. The three listeners connect board events back to
     * this activity. A finished board triggers showWin, a change of watched cell refreshes the
     * keypad, and a hint request from the board opens the same ad dialog as the hint button.
     */
    private void initGameView() {
        gameView = findViewById(R.id.game_view);
        gameView.setGameProgress(gameProgress);
        gameView.setGameOverListener(new GameView.GameOverListener() {
            @Override
            public void onGameOver() {
                showWin();
            }
        });
        gameView.setChangeWatchListener(new GameView.ChangeWatchListener() {
            @Override
            public void onChangeWatch() {
                displayKeyboard();
            }
        });
        gameView.setRequestHintsListener(new GameView.RequestHintsListener() {
            @Override
            public void onRequestHints(KakuroPosition kakuroPosition) {
                showHintDialog(kakuroPosition);
            }
        });
    }

    /**
     * Offers a hint in exchange for watching a rewarded ad. The positive button works only when
     * mAd is loaded; otherwise a toast says the video is not ready and nothing else happens. When
     * the reward is earned, showAnswer fills in the cell and a fresh ad is requested for the next
     * hint.
     */
    private void showHintDialog(KakuroPosition kakuroPosition) {
        AlertDialog helpDialogBuilder = new AlertDialog.Builder(activity).create();
        helpDialogBuilder.setTitle(R.string.need_help);
        helpDialogBuilder.setMessage(getResources().getString(R.string.need_help_message));
        helpDialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mAd != null) {
                    requestedHintKakuroPosition = kakuroPosition;
                    mAd.show(GameActivity.this, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            Log.d(TAG, "The user earned the reward.");
                            showAnswer();
                            // The reload is needed because the callback set in loadRewardAd nulls
                            // mAd once the ad shows. Without it, no further hint could be bought
                            // in this session.
                            loadRewardAd();
                        }
                    });
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.video_not_ready), Toast.LENGTH_SHORT).show();
                }
            }

        });
        helpDialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                helpDialogBuilder.dismiss();
            }

        });
        helpDialogBuilder.show();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Each tick adds one second only while the game is unfinished, so after a win the display
        // freezes at the solving time. The runnable then reposts itself one second later; after
        // 125 counted ticks the label reads 02:05.
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // While the level is still downloading there is no progress to count. The label
                // holds a placeholder and the loop keeps polling until gameProgress appears.
                if(gameProgress == null) {
                    timerTextview.setText("0:0");
                    mHandlerTime.postDelayed(this, 1000);
                    return;
                }

                if(!gameProgress.isFinished()) {
                    gameProgress.mTimeUsed++;
                }

                timerTextview.setText(timerString(gameProgress.mTimeUsed));
                mHandlerTime.postDelayed(this, 1000);
            }
        };
        // The first tick fires one second after resume, so time while the activity is paused is
        // not counted.
        mHandlerTime.postDelayed(mTimerRunnable, 1000);

    }

    /**
     * Splits seconds into minutes and seconds with integer division and pads each to two digits.
     * For example, 59 gives 00:59, 61 gives 01:01, and 3725 gives 62:05, because minutes are not
     * folded into hours.
     */
    private String timerString(Integer mTimeUsed) {
        Integer sec = mTimeUsed % 60;
        Integer min = mTimeUsed / 60;
        return String.format("%02d:%02d", min, sec);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the tick chain first, so time does not accrue while the activity is in the
        // background.
        mHandlerTime.removeCallbacks(mTimerRunnable);

        // Nothing is saved while the level is still being fetched.
        if (gameProgress == null) {
            return;
        }

        // Progress is written on every pause. This lets onCreate resume the same level later
        // through readLevelSaveData.
        LevelGameDbHelper levelGameDbHelper = new LevelGameDbHelper(this);
        levelGameDbHelper.insertLevelSaveData(gameProgress);
    }

    private Button autoNoteButton;
    private Button hintButton;

    private Button undoButton;

    AdRequest adRequest;

    /**
     * The order of steps matters. The layout must be inflated before any findViewById, and
     * adRequest must exist before loadRewardAd uses it. All buttons are wired before progress is
     * loaded, because a loaded game may immediately show the win dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        setContentView(R.layout.activity_game);

        final LevelGameDbHelper levelGameDbHelper = new LevelGameDbHelper(this);

        AdView mAdView = findViewById(R.id.adView);
        // Shared by the banner, the interstitial and every rewarded load. loadRewardAd reuses it
        // later, so it must be set before that method is first called.
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Loaded once per activity. The win dialog's buttons show it if it has loaded.
        InterstitialAd.load(this, Constants.INTERSTITIAL_AD_ID, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The interstitial reference stays null until
                        // an ad is loaded.
                        interstitial = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.getMessage());
                        interstitial = null;
                    }
                });

        // The first rewarded ad is requested up front, so a hint can be bought soon after the
        // level opens.
        loadRewardAd();

        initGameView();

        numberButtons = new ArrayList<>();

        numberButtons.add(findViewById(R.id.toggleButton_1));
        numberButtons.add(findViewById(R.id.toggleButton_2));
        numberButtons.add(findViewById(R.id.toggleButton_3));
        numberButtons.add(findViewById(R.id.toggleButton_4));
        numberButtons.add(findViewById(R.id.toggleButton_5));
        numberButtons.add(findViewById(R.id.toggleButton_6));
        numberButtons.add(findViewById(R.id.toggleButton_7));
        numberButtons.add(findViewById(R.id.toggleButton_8));
        numberButtons.add(findViewById(R.id.toggleButton_9));

        pencilSwitch = findViewById(R.id.note_switch);
        clearButton = findViewById(R.id.clear_button);
        resetButton = findViewById(R.id.reset_button);
        autoNoteButton = findViewById(R.id.autoNoteButton);
        hintButton = findViewById(R.id.hint_button);
        timerTextview = findViewById(R.id.timer_textview);
        undoButton = findViewById(R.id.undo_button);

        // buttonNumber is a fresh local in each iteration. Each listener therefore captures its
        // own digit string, "1" to "9", rather than the changing loop index.
        for(int i = 0; i < 9; i++) {
            Button button = numberButtons.get(i);
            String buttonNumber = "" + (i + 1);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, buttonNumber + " is clicked");
                    if ((gameProgress == null)) {
                        return;
                    }
                    // The note switch decides the first argument. The last argument is false here,
                    // whereas showAnswer passes the result of clearWrongSolution.
                    gameView.fillAnwser(pencilSwitch.isChecked(), buttonNumber, false);
                    displayKeyboard();
                }
            });
        }

        Resources resources = getResources();
        // Looks up the system navigation bar dimension by name. If the platform has no such
        // resource, the id is 0 and the bar is treated as zero height.
        int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
        float navigationBarHeight = 0;
        if(resourceId > 0){
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float screenWidth = metrics.widthPixels;
        float screenHeight = metrics.heightPixels;
        float padding = 32 * metrics.density;
        // Keypad and ad heights come from integer resources in dp and are converted to pixels with
        // the display density.
        float keyboardHeight = getResources().getInteger(R.integer.game_button_area_size) * metrics.density;
        float adHeight = getResources().getInteger(R.integer.ad_height) * metrics.density;

        // Fit the board into the space left by padding, keypad, ad and navigation bar,
        // keeping its height at most 1.3 times its width
        float realWidth = screenWidth - padding;
        // Example: a 1080 x 2200 screen at density 2.75, with an 800 px keypad, a 150 px ad and a
        // 130 px bar. Padding is 88, so the width is 992 and the height is 2200 - 88 - 800 - 150 -
        // 130 = 1032. The cap 992 x 1.3 = 1289.6 is not reached, so the width shrinks to 1032 /
        // 1.3, about 793.
        float realHeight = screenHeight - padding - keyboardHeight - adHeight - navigationBarHeight;
        float maxHeight = realWidth * 1.3f;
        if (realHeight >= maxHeight) {
            realHeight = maxHeight;
        } else {
            realWidth = realHeight / 1.3f;
        }
        // The view spans the full screen width, but setFitInWidth receives the board width. That
        // width is narrower than the screen when the height limit applied.
        gameView.getLayoutParams().height = (int) realHeight;
        gameView.getLayoutParams().width = (int) screenWidth;
        gameView.setFitInWidth(realWidth);

        // The keypad is laid out in five columns
        float keypadWidth = screenWidth - metrics.density * 32;
        // Heights are fractions of the keypad area: the switch gets a sixth, each key and the
        // timer a quarter, and the clear button a fifth. Widths are multiples of columnWidth: one
        // column per key, two for the timer and three for clear. With keypadWidth 992 px, a key is
        // 198 px wide, the timer 396 px and clear 595 px.
        pencilSwitch.getLayoutParams().height = (int) (keyboardHeight / 6f);
        int buttonHeight = (int) (keyboardHeight / 4f);
        float columnWidth = keypadWidth / 5f;
        int buttonWidth = (int) columnWidth;
        resetButton.getLayoutParams().height = buttonHeight;
        resetButton.getLayoutParams().width = buttonWidth;
        hintButton.getLayoutParams().height = buttonHeight;
        hintButton.getLayoutParams().width = buttonWidth;
        autoNoteButton.getLayoutParams().height = buttonHeight;
        autoNoteButton.getLayoutParams().width = buttonWidth;
        timerTextview.getLayoutParams().height = buttonHeight;
        timerTextview.getLayoutParams().width = (int) (columnWidth * 2f);
        undoButton.getLayoutParams().height = buttonHeight;
        undoButton.getLayoutParams().width = buttonWidth;
        clearButton.getLayoutParams().height = (int) (keyboardHeight / 5f);
        clearButton.getLayoutParams().width = (int) (keypadWidth * 3f / 5f);
        for (int i = 0; i < 9; i++) {
            Button button = numberButtons.get(i);
            button.getLayoutParams().height = buttonHeight;
            button.getLayoutParams().width = buttonWidth;
        }

        // Toggling only relabels the switch and refreshes the key highlights; it changes no cell.
        pencilSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                displayKeyboard();
            }
        });

        autoNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((gameProgress == null)) {
                    return;
                }
                // The keypad is refreshed afterwards because the notes on the watched cell may
                // have changed.
                gameView.createAutoNote();
                displayKeyboard();
            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((gameProgress == null)) {
                    return;
                }
                gameView.undo();
                displayKeyboard();
            }
        });

        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((gameProgress == null)) {
                    return;
                }
                // The hint button needs a selected cell. The board's own hint request supplies its
                // position directly instead.
                if(gameView.getWatchedPosition() != null) {
                    showHintDialog(gameView.getWatchedPosition());
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.hint_reminder), Toast.LENGTH_SHORT).show();
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((gameProgress == null)) {
                    return;
                }
                gameView.clearCell();

                displayKeyboard();
            }
        });

        // Built once here and reused on every reset click. The positive button starts the level
        // over from the stored level data, dropping time, steps and notes. The negative button
        // keeps the game and only clears entries through gameView.clearAll.
        final AlertDialog resetDialogBuilder = new AlertDialog.Builder(this).create();
        resetDialogBuilder.setTitle(R.string.reset);
        resetDialogBuilder.setMessage(getResources().getString(R.string.reset_message));
        resetDialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.start_new), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (gameProgress == null) {
                    return;
                }
                // A new progress object is built rather than clearing the old one.
                // createGameFromData then resets the time and the steps list from the database
                // copy of the level.
                gameProgress = new KakuroGameProgress();
                gameProgress.difficulty = getIntent().getExtras().getString(Constants.ARG_DIFFICULTY);
                gameProgress.level = getIntent().getExtras().getInt(Constants.ARG_LEVEL);

                LevelData levelDataINDB = levelGameDbHelper.readLevelData(gameProgress.level,
                        gameProgress.difficulty);
                createGameFromData(levelDataINDB);

                // The view must receive the new object, because it still references the replaced
                // one.
                gameView.setGameProgress(gameProgress);
                gameView.invalidate();
                displayKeyboard();
            }
        });
        resetDialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.clear_all), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (gameProgress == null) {
                    return;
                }
                gameView.clearAll();
                displayKeyboard();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((gameProgress == null)) {
                    return;
                }

                resetDialogBuilder.show();
            }
        });


        Log.d(TAG, "play game difficulty " + getIntent().getExtras().getString(Constants.ARG_DIFFICULTY) + " level " + getIntent().getExtras().getInt(Constants.ARG_LEVEL));

        // Any exception while reading the saved game is treated the same as having no saved game,
        // so the level starts fresh.
        try {
            gameProgress = levelGameDbHelper.readLevelSaveData(getIntent().getExtras().getInt(Constants.ARG_LEVEL), getIntent().getExtras().getString(Constants.ARG_DIFFICULTY));
        } catch (Exception e) {
            gameProgress = null;
        }
        if(gameProgress == null) {
            // With no saved game, the locally stored level definition is tried first. The server
            // is asked only when that copy is missing.
            LevelData levelData = levelGameDbHelper.readLevelData(getIntent().getExtras().getInt(Constants.ARG_LEVEL), getIntent().getExtras().getString(Constants.ARG_DIFFICULTY));
            if(levelData == null) {


                // Retrofit's enqueue delivers these callbacks on the main thread, so they can
                // touch views directly. An unsuccessful HTTP status, an empty list and a transport
                // failure all lead to failure().
                Callback callback = new Callback<LevelDataResponse>(){

                    @Override
                    public void onResponse(Call<LevelDataResponse> call, Response<LevelDataResponse> response) {
                        if (!response.isSuccessful()) {
                            failure();
                        } else {
                            // Only the first element of the returned list is used.
                            List<LevelData> levelDataList = response.body().getLevelData();
                            if(levelDataList.size() == 0) {
                                failure();
                            }else {
                                success(levelDataList.get(0));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LevelDataResponse> call, Throwable t) {
                        failure();
                    }

                    // A level missing its difficulty or level number is ignored without a message.
                    // gameProgress stays null, so every button stays inert.
                    public void success(LevelData levelData){
                        if(levelData == null
                                || levelData.getDifficulty() == null
                                || levelData.getLevel() == null) {
                            return;
                        }
                        LevelGameDbHelper levelGameDbHelper = new LevelGameDbHelper(activity);
                        // The download is stored first and then read back. The game is therefore
                        // built from the same database copy that later resets and restarts read.
                        levelGameDbHelper.insertLevelData(levelData);

                        gameProgress = new KakuroGameProgress();
                        gameProgress.difficulty = getIntent().getExtras().getString(Constants.ARG_DIFFICULTY);
                        gameProgress.level = getIntent().getExtras().getInt(Constants.ARG_LEVEL);

                        LevelData levelDataINDB = levelGameDbHelper.readLevelData(getIntent().getExtras().getInt(Constants.ARG_LEVEL),
                                getIntent().getExtras().getString(Constants.ARG_DIFFICULTY));
                        createGameFromData(levelDataINDB);

                        gameView.setGameProgress(gameProgress);
                        gameView.invalidate();


                    }

                    public void failure(){
                        // Avoids showing a dialog on an activity that is already closing.
                        if (!activity.isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.network_error_message_download)
                                    .setTitle(R.string.network_error);

                            AlertDialog dialog = builder.create();
                            dialog.show();
                            // Any dismissal of the error dialog closes the game screen, since
                            // there is no level to play.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    activity.finish();
                                }
                            });
                        }
                    }
                };
                // Asks for the level by difficulty and level number, with the game id.
                GameApiServiceUtil.getGameApiService()
                        .getLevelData(
                                getIntent().getExtras().getString(Constants.ARG_DIFFICULTY),
                                getIntent().getExtras().getInt(Constants.ARG_LEVEL),
                                Constants.GAME_ID)
                        .enqueue(callback);
            } else {
                // Local level data exists, so a fresh game is built synchronously and starts at
                // zero seconds.
                gameProgress = new KakuroGameProgress();
                gameProgress.difficulty = getIntent().getExtras().getString(Constants.ARG_DIFFICULTY);
                gameProgress.level = getIntent().getExtras().getInt(Constants.ARG_LEVEL);

                createGameFromData(levelData);

                gameView.setGameProgress(gameProgress);
                gameView.invalidate();
            }
        } else {
            gameView.setGameProgress(gameProgress);
            // A saved game that was already solved reopens straight into the win dialog, without
            // recording the win again.
            if(gameProgress.finished) {
                showWinDialog();
            }
            gameView.invalidate();
        }

        gameView.invalidate();

    }

    /**
     * Recolours the keypad for the watched cell. A digit's text turns red if another cell in a run
     * containing the watched cell already holds it. Backgrounds highlight the cell's notes in
     * pencil mode, or its entered value otherwise. With no watched cell, all keys are reset. Last,
     * the switch text becomes the pen label when checked and the pencil label otherwise.
     */
    private void displayKeyboard() {
        if(gameView.getWatchedPosition() == null) {
            for(int indexNo = 0; indexNo < 9; indexNo++ ) {
                numberButtons.get(indexNo).setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            for (int indexNo = 0; indexNo < 9; indexNo++) {
                numberButtons.get(indexNo).setTextColor(getResources().getColor(R.color.md_theme_primary));
            }
        } else {
            for (int indexNo = 0; indexNo < 9; indexNo++) {
                String number = String.valueOf(indexNo + 1);
                try {
                    Integer value = (Integer.parseInt(number) - 1);
                    boolean duplicate = false;
                    // Scans every constraint whose range includes the watched cell, then every
                    // other position in that range, compared by object identity. Example: if
                    // another cell in the watched cell's run holds "7", the 7 key turns red. The
                    // watched cell's own value never marks itself.
                    for (KakuroConstraint kakuroConstraint : gameProgress.getKakuroBoard().getKakuroConstraints()) {
                        for (KakuroPosition kakuroPosition : kakuroConstraint.getRange()) {
                            if (kakuroPosition.getX() == gameView.getWatchedPosition().getX()
                                    && kakuroPosition.getY() == gameView.getWatchedPosition().getY()) {
                                for (KakuroPosition kakuroPosition2 : kakuroConstraint.getRange()) {
                                    if (kakuroPosition2 != kakuroPosition &&
                                            gameProgress.getKakuroBoardPlay().getValue().get(kakuroPosition2.getY()).get(kakuroPosition2.getX()).getValue().equals(number)) {
                                        duplicate = true;
                                    }
                                }
                            }
                        }
                    }

                    if (duplicate) {
                        numberButtons.get(indexNo).setTextColor(getResources().getColor(R.color.red));
                    } else {
                        numberButtons.get(indexNo).setTextColor(getResources().getColor(R.color.md_theme_primary));
                    }
                } catch (Exception e) {
                }

            }

            // A pencil cell shows its notes, which can light several keys at once. A pen cell
            // lights at most the one key matching its value, and none when the value is empty.
            if (gameProgress.getKakuroBoardPlay().getValue().get(gameView.getWatchedPosition().getY()).get(gameView.getWatchedPosition().getX()).isPencil()) {
                for (int indexNo = 0; indexNo < 9; indexNo++) {
                    if (gameProgress.getKakuroBoardPlay().getValue().get(gameView.getWatchedPosition().getY()).get(gameView.getWatchedPosition().getX()).getNotes().contains(String.valueOf(indexNo + 1))) {
                        numberButtons.get(indexNo).setBackgroundColor(getResources().getColor(R.color.md_theme_secondaryContainer));
                    } else {
                        numberButtons.get(indexNo).setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                }
            } else {
                for (int indexNo = 0; indexNo < 9; indexNo++) {
                    if (String.valueOf(indexNo + 1).equals(gameProgress.getKakuroBoardPlay().getValue().get(gameView.getWatchedPosition().getY()).get(gameView.getWatchedPosition().getX()).getValue())) {
                        numberButtons.get(indexNo).setBackgroundColor(getResources().getColor(R.color.md_theme_secondaryContainer));
                    } else {
                        numberButtons.get(indexNo).setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                }
            }
        }
        if(pencilSwitch.isChecked()) {
            pencilSwitch.setText(getResources().getString(R.string.pen));
        } else {
            pencilSwitch.setText(getResources().getString(R.string.pencil));
        }
    }


    /**
     * Records a win for the current difficulty. For EASY, NORMAL, HARD and EXTREME, it raises the
     * unlocked level to level + 1 when lower and keeps the best time per level; DAILY keeps only
     * best times. Any other difficulty string changes nothing, but the user is still saved.
     * Example: solving EASY level 4 in 300 s sets the easy level to at least 5, and an existing
     * 320 s record drops to 300; a 280 s record is kept.
     */
    private void showWin() {
        User user = ApplicationUtil.getUser(this);
        if("EASY".equals(gameProgress.getDifficulty())) {
            if(user.getEasyLevel() < gameProgress.getLevel() + 1) {
                user.setEasyLevel(gameProgress.getLevel() + 1);
            }
            // Records are matched by level number, and every matching record is checked. A match
            // only ever has its time lowered, and a new record is appended only when nothing
            // matched.
            boolean newLevelSolveRecord = true;
            for(LevelSolveRecord levelSolveRecord : user.getEasyRecord()) {
                if(levelSolveRecord.getLevel().equals(gameProgress.getLevel())) {
                    if(levelSolveRecord.getFinishedTime() > gameProgress.getmTimeUsed()) {
                        levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                    }
                    newLevelSolveRecord = false;
                }
            }
            if(newLevelSolveRecord) {
                LevelSolveRecord levelSolveRecord = new LevelSolveRecord();
                levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                levelSolveRecord.setLevel(gameProgress.getLevel());
                user.getEasyRecord().add(levelSolveRecord);
            }
        } else if("NORMAL".equals(gameProgress.getDifficulty())) {
            // Same rule as the easy branch, applied to the normal fields. The HARD and EXTREME
            // branches below repeat it with their own fields.
            if(user.getNormalLevel() < gameProgress.getLevel() + 1) {
                user.setNormalLevel(gameProgress.getLevel() + 1);
            }
            boolean newLevelSolveRecord = true;
            for(LevelSolveRecord levelSolveRecord : user.getNormalRecord()) {
                if(levelSolveRecord.getLevel().equals(gameProgress.getLevel())) {
                    if(levelSolveRecord.getFinishedTime() > gameProgress.getmTimeUsed()) {
                        levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                    }
                    newLevelSolveRecord = false;
                }
            }
            if(newLevelSolveRecord) {
                LevelSolveRecord levelSolveRecord = new LevelSolveRecord();
                levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                levelSolveRecord.setLevel(gameProgress.getLevel());
                user.getNormalRecord().add(levelSolveRecord);
            }
        } else if("HARD".equals(gameProgress.getDifficulty())) {
            if(user.getHardLevel() < gameProgress.getLevel() + 1) {
                user.setHardLevel(gameProgress.getLevel() + 1);
            }
            boolean newLevelSolveRecord = true;
            for(LevelSolveRecord levelSolveRecord : user.getHardRecord()) {
                if(levelSolveRecord.getLevel().equals(gameProgress.getLevel())) {
                    if(levelSolveRecord.getFinishedTime() > gameProgress.getmTimeUsed()) {
                        levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                    }
                    newLevelSolveRecord = false;
                }
            }
            if(newLevelSolveRecord) {
                LevelSolveRecord levelSolveRecord = new LevelSolveRecord();
                levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                levelSolveRecord.setLevel(gameProgress.getLevel());
                user.getHardRecord().add(levelSolveRecord);
            }
        } else if("EXTREME".equals(gameProgress.getDifficulty())) {
            if(user.getExtremeLevel() < gameProgress.getLevel() + 1) {
                user.setExtremeLevel(gameProgress.getLevel() + 1);
            }
            boolean newLevelSolveRecord = true;
            for(LevelSolveRecord levelSolveRecord : user.getExtremeRecord()) {
                if(levelSolveRecord.getLevel().equals(gameProgress.getLevel())) {
                    if(levelSolveRecord.getFinishedTime() > gameProgress.getmTimeUsed()) {
                        levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                    }
                    newLevelSolveRecord = false;
                }
            }
            if(newLevelSolveRecord) {
                LevelSolveRecord levelSolveRecord = new LevelSolveRecord();
                levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                levelSolveRecord.setLevel(gameProgress.getLevel());
                user.getExtremeRecord().add(levelSolveRecord);
            }
        } else if("DAILY".equals(gameProgress.getDifficulty())) {
            // Daily puzzles unlock nothing, so only the best-time record is kept.
            boolean newLevelSolveRecord = true;
            for(LevelSolveRecord levelSolveRecord : user.getDailyRecord()) {
                if(levelSolveRecord.getLevel().equals(gameProgress.getLevel())) {
                    if(levelSolveRecord.getFinishedTime() > gameProgress.getmTimeUsed()) {
                        levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                    }
                    newLevelSolveRecord = false;
                }
            }
            if(newLevelSolveRecord) {
                LevelSolveRecord levelSolveRecord = new LevelSolveRecord();
                levelSolveRecord.setFinishedTime(gameProgress.getmTimeUsed());
                levelSolveRecord.setLevel(gameProgress.getLevel());
                user.getDailyRecord().add(levelSolveRecord);
            }
        }
        // Saved before the upload is attempted, so local progress stands even if the network step
        // fails.
        ApplicationUtil.saveUser(this, user);

        // Each win is first appended to a persisted queue. A result that fails to upload therefore
        // stays stored and is sent along with the next win.
        List<LevelGameRecord> levelGameRecords = ApplicationUtil.getPendingSubmission(this);
        if(levelGameRecords == null) {
            levelGameRecords = new ArrayList<>();
        }
        LevelGameRecord levelGameRecord = new LevelGameRecord();
        levelGameRecord.setLevel(gameProgress.getLevel());
        levelGameRecord.setFinishedTime(gameProgress.getmTimeUsed());
        levelGameRecord.setDifficulty(gameProgress.getDifficulty());
        levelGameRecord.setUserId(user.getUserId());
        levelGameRecords.add(levelGameRecord);
        ApplicationUtil.savePendingSubmission(this, levelGameRecords);
        // Runs off the main thread because call.execute blocks. It reads the queue again, sends
        // each record in order, and after the loop keeps only the records the server refused with
        // an error status. If any call throws, the catch skips the saving, so the whole queue stays
        // saved and is sent again on the next win.
        class SubmissionOperation extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... voids) {
                try{
                    List<LevelGameRecord> levelGameRecords = ApplicationUtil.getPendingSubmission(activity);
                    if(levelGameRecords == null) {
                        return null;
                    }
                    GameApiService gameApiService = GameApiServiceUtil.getGameApiService();
                    List<LevelGameRecord> refused = new ArrayList<>();
                    for(LevelGameRecord record: levelGameRecords) {
                        Call<UserResponse> call = gameApiService.saveSolveRecord(
                                record.getUserId(),
                                record.getDifficulty(),
                                record.getLevel(),
                                record.getFinishedTime(),
                                Constants.GAME_ID);

                        Response<UserResponse> userResponse = call.execute();
                        if (!userResponse.isSuccessful()) {
                            refused.add(record);
                        }
                    }
                    levelGameRecords.retainAll(refused);
                    ApplicationUtil.savePendingSubmission(activity, levelGameRecords);
                } catch (Exception e) {
                }
                return null;
            }
        }
        new SubmissionOperation().execute();

        // The dialog appears right away; the upload runs independently of it.
        showWinDialog();

    }

    /**
     * Created lazily by showWinDialog and then reused, so at most one win dialog exists per
     * activity.
     */
    AlertDialog finishedDialogBuilder;

    /**
     * Builds the dialog on first use and shows it unless it is already showing. The message is set
     * again before each show, so the time reflects the current mTimeUsed rather than the value at
     * creation. Cancelling and outside touches are disabled, so the player must choose restart or
     * leave.
     */
    private void showWinDialog() {
        if(finishedDialogBuilder == null) {

            finishedDialogBuilder = new AlertDialog.Builder(this).create();
            finishedDialogBuilder.setTitle(R.string.you_win);
            finishedDialogBuilder.setMessage(
                    String.format(getResources().getString(R.string.win_message), timerString(gameProgress.mTimeUsed)));
            finishedDialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.restart), new DialogInterface.OnClickListener() {
                // Restart shows the interstitial if one loaded, then rebuilds the same level from
                // the stored level data. createGameFromData resets the time to zero, and gameView
                // receives the new progress object.
                public void onClick(DialogInterface dialog, int which) {
                    if (interstitial != null) {
                        interstitial.show(GameActivity.this);
                    }

                    LevelGameDbHelper levelGameDbHelper = new LevelGameDbHelper(activity);
                    gameProgress = new KakuroGameProgress();
                    gameProgress.difficulty = getIntent().getExtras().getString(Constants.ARG_DIFFICULTY);
                    gameProgress.level = getIntent().getExtras().getInt(Constants.ARG_LEVEL);

                    LevelData levelDataINDB = levelGameDbHelper.readLevelData(
                            gameProgress.level,
                            gameProgress.difficulty);

                    createGameFromData(levelDataINDB);

                    gameView.setGameProgress(gameProgress);
                    gameView.invalidate();
                }

            });
            finishedDialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.play_other), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (interstitial != null) {
                        interstitial.show(GameActivity.this);
                    }
                    activity.finish();
                }
            });
            finishedDialogBuilder.setCanceledOnTouchOutside(false);
            finishedDialogBuilder.setCancelable(false);
        }
        if (!finishedDialogBuilder.isShowing()) {
            finishedDialogBuilder.setMessage(
                    String.format(getResources().getString(R.string.win_message), timerString(gameProgress.mTimeUsed)));
            finishedDialogBuilder.show();
        }

    }



    /**
     * Cross-fades a view's background to a drawable over 100 ms. If the background is already a
     * TransitionDrawable, its second layer becomes the new starting drawable. That layer is the
     * one it last faded to, so repeated calls do not nest transitions inside one another.
     */
    private void setBackgroundColorNice(View view, int resource) {
        if(view.getBackground() instanceof TransitionDrawable) {
            view.setBackground(new TransitionDrawable(
                    new Drawable[]{((TransitionDrawable) view.getBackground()).getDrawable(1),
                            getResources().getDrawable(resource)}));
        } else {
            view.setBackground(new TransitionDrawable(new Drawable[]{view.getBackground(), getResources().getDrawable(resource)}));
        }
        ((TransitionDrawable) view.getBackground()).startTransition(100);
    }

    /**
     * Builds a fresh game from level JSON. It requires a non-null levelData whose JSON parses to a
     * KakuroBoard with at least 9 x 9 values, and a new KakuroBoardPlay that already holds 9 x 9
     * cells. The time is zeroed and the steps list emptied, which is how reset and restart discard
     * earlier moves.
     */
    private void createGameFromData(LevelData levelData) {

        gameProgress.mTimeUsed = 0;
        Gson gson = new Gson();
        gameProgress.kakuroBoard = gson.fromJson(levelData.getLevelData(), KakuroBoard.class);

        gameProgress.setKakuroBoardPlay(new KakuroBoardPlay());
        gameProgress.steps = new LinkedList<>();

        Log.i(TAG, "kakuro constraint count" + gameProgress.kakuroBoard.getKakuroConstraints().size());

        for (int row = 0; row < 9; row++) {
            List<Integer> solutionRow = gameProgress.kakuroBoard.getValues().get(row);
            for (int column = 0; column < 9; column++) {
                Integer solution = solutionRow.get(column);
                // A solution of 0 marks a cell with no answer to enter: it gets the value "0" and
                // is marked fixed. Every other cell starts blank and not fixed, with its solution
                // stored as text. For example, a solution of 7 becomes solution "7" and value "".
                if(solution == 0){
                    gameProgress.kakuroBoardPlay.getValue().get(row).get(column).setValue("0");
                    gameProgress.kakuroBoardPlay.getValue().get(row).get(column).setSolution(solution.toString());
                    gameProgress.kakuroBoardPlay.getValue().get(row).get(column).getNotes().clear();
                    gameProgress.kakuroBoardPlay.getValue().get(row).get(column).setPencil(false);
                    gameProgress.kakuroBoardPlay.getValue().get(row).get(column).setFixed(true);
                } else {
                    gameProgress.kakuroBoardPlay.getValue().get(row).get(column).setValue("");
                    gameProgress.kakuroBoardPlay.getValue().get(row).get(column).setSolution(solution.toString());
                    gameProgress.kakuroBoardPlay.getValue().get(row).get(column).getNotes().clear();
                    gameProgress.kakuroBoardPlay.getValue().get(row).get(column).setPencil(false);
                    gameProgress.kakuroBoardPlay.getValue().get(row).get(column).setFixed(false);
                }
            }
        }

    }

    /**
     * Requests one rewarded ad into mAd. The full-screen callback is attached on load and clears
     * mAd when the ad shows or fails to show, so mAd is non-null only while an unused ad is ready.
     * A load failure also leaves mAd null. Here a new load follows only an earned reward, with the
     * first load made in onCreate.
     */
    private void loadRewardAd() {
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d(TAG, "Ad was clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "Ad showed fullscreen content.");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e(TAG, "Ad failed to show fullscreen content.");
                mAd = null;
            }

            @Override
            public void onAdImpression() {
                Log.d(TAG, "Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(TAG, "Ad dismissed fullscreen content.");
                mAd = null;
            }
        };
        Log.d(TAG, "fullScreenContentCallback: " + fullScreenContentCallback);
        RewardedAd.load(this, Constants.REWARD_AD_ID,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d(TAG, loadAdError.getMessage());
                        mAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        mAd = ad;
                        Log.d(TAG, "Ad was loaded.");
                        Log.d(TAG, "mAd: " + mAd);


                        mAd.setFullScreenContentCallback(fullScreenContentCallback);
                    }
                });
    }

    /**
     * Applies a bought hint to requestedHintKakuroPosition. Wrong entries on the board are cleared
     * first, and that result is passed on to fillAnwser. If the cell already holds its solution as
     * a pen value, only a "correct" toast appears. Otherwise the solution is filled in with true
     * as the first argument, and the keypad is refreshed.
     */
    private void showAnswer() {
        Log.d(TAG, "Help is clicked");
        if ((gameProgress == null) || (requestedHintKakuroPosition == null)) {
            return;
        }
        KakuroCellPlay watchingSquare = gameProgress.getKakuroBoardPlay().getValue().get(requestedHintKakuroPosition.getY()).get(requestedHintKakuroPosition.getX());

        boolean cleared = gameView.clearWrongSolution();

        if(watchingSquare.getValue().equals(watchingSquare.getSolution())
                && !watchingSquare.isPencil()) {
            Toast.makeText(activity, getResources().getString(R.string.correct), Toast.LENGTH_SHORT).show();
        } else {
            gameView.fillAnwser(true, watchingSquare.getSolution(), cleared);
            displayKeyboard();
        }
    }
}
