/*
 * Shows the stored player's profile and lets the player get a passcode, restore a profile from a
 * passcode, or rename it through a game server. onCreate binds the eleven text views and then
 * calls displayData. displayData reads the user saved by ApplicationUtil and fills in the
 * completed count and average time for each category, or closes the screen when no user is stored.
 * Each of the three click handlers shows a progress dialog, enqueues one GameApiService call, and
 * sends every outcome through a local success or failure method that first dismisses that dialog.
 * Restore and rename save the returned user and call displayData again so the labels refresh.
 */
package com.alvinor.kakuro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvinor.kakuro.model.LevelSolveRecord;
import com.alvinor.kakuro.model.User;
import com.alvinor.kakuro.model.UserResponse;
import com.alvinor.kakuro.service.GameApiService;
import com.alvinor.kakuro.service.GameApiServiceUtil;
import com.alvinor.kakuro.util.ApplicationUtil;
import com.alvinor.kakuro.util.Constants;
import com.alvinor.kakuro.util.GsonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Shows the stored user name; displayData rewrites it after each restore or rename.
     */
    TextView usernameView;
    /**
     * Completed-level counters: views 1 to 5 hold the easy, normal, hard, extreme and daily record
     * counts, in that order, as set in displayData.
     */
    TextView completedLevelsView1;
    TextView completedLevelsView2;
    TextView completedLevelsView3;
    TextView completedLevelsView4;
    TextView completedLevelsView5;
    /**
     * Time labels for the same five categories, in the same order as the counters, each filled
     * through timerString.
     */
    TextView averageTimeView1;
    TextView averageTimeView2;
    TextView averageTimeView3;
    TextView averageTimeView4;
    TextView averageTimeView5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById, otherwise every lookup below returns
        // null.
        setContentView(R.layout.activity_profile);
        usernameView = findViewById(R.id.username_textview);
        completedLevelsView1 = findViewById(R.id.completeLevelstext1);
        completedLevelsView2 = findViewById(R.id.completeLevelstext2);
        completedLevelsView3 = findViewById(R.id.completeLevelstext3);
        completedLevelsView4 = findViewById(R.id.completeLevelstext4);
        completedLevelsView5 = findViewById(R.id.completeLevelstext5);
        averageTimeView1 = findViewById(R.id.besttimetext1);
        averageTimeView2 = findViewById(R.id.besttimetext2);
        averageTimeView3 = findViewById(R.id.besttimetext3);
        averageTimeView4 = findViewById(R.id.besttimetext4);
        averageTimeView5 = findViewById(R.id.besttimetext5);

        // Runs only after all views are bound, because displayData writes to each of them; it may
        // call finish, so code placed after it cannot assume the activity stays open.
        displayData();
    }

    /**
     * Reads the user from ApplicationUtil again on every call, so it also serves as the refresh
     * after inputPasscode and changeName save a new user.
     */
    private void displayData() {
        User user = ApplicationUtil.getUser(this);
        if (user == null) {
            // With no stored profile there is nothing to show, so the screen closes instead of
            // filling the labels.
            finish();
        } else {
            usernameView.setText(user.getUserName());
            // Each counter is the size of that category's record list, formatted into the
            // complete_x_levels string; for example, three easy records put 3 into that string.
            completedLevelsView1.setText(String.format(getResources().getString(R.string.complete_x_levels), user.getEasyRecord().size()));
            completedLevelsView2.setText(String.format(getResources().getString(R.string.complete_x_levels), user.getNormalRecord().size()));
            completedLevelsView3.setText(String.format(getResources().getString(R.string.complete_x_levels), user.getHardRecord().size()));
            completedLevelsView4.setText(String.format(getResources().getString(R.string.complete_x_levels), user.getExtremeRecord().size()));
            completedLevelsView5.setText(String.format(getResources().getString(R.string.complete_x_levels), user.getDailyRecord().size()));
            // The time labels show averageTime of each record list, not a minimum. An empty list
            // shows "00:00".
            averageTimeView1.setText(String.format(getResources().getString(R.string.best_time_x), timerString(averageTime(user.getEasyRecord()))));
            averageTimeView2.setText(String.format(getResources().getString(R.string.best_time_x), timerString(averageTime(user.getNormalRecord()))));
            averageTimeView3.setText(String.format(getResources().getString(R.string.best_time_x), timerString(averageTime(user.getHardRecord()))));
            averageTimeView4.setText(String.format(getResources().getString(R.string.best_time_x), timerString(averageTime(user.getExtremeRecord()))));
            averageTimeView5.setText(String.format(getResources().getString(R.string.best_time_x), timerString(averageTime(user.getDailyRecord()))));
        }
    }

    /**
     * Asks the server to create a passcode for the current user id and shows it in an editable
     * field so the player can copy it; the stored user is not changed here.
     */
    public void createPasscode(View view) {
        final User user = ApplicationUtil.getUser(this);
        GameApiService service = GameApiServiceUtil.getGameApiService();
        // Shown before the request is sent; success and failure both dismiss it first, so every
        // callback path has to end in one of them.
        final ProgressDialog pd = ProgressDialog.show(this,
                getResources().getString(R.string.load_title),
                getResources().getString(R.string.load_message));
        // Inside the anonymous callbacks, this refers to the callback, so the activity is captured
        // here for building dialogs and checking isFinishing.
        final Activity mainActive = this;

        // Every request passes the game id as its last argument.
        service.createPasscode(user.getUserId(), Constants.GAME_ID).enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                // An HTTP error status and a reply without a user both lead to the same network
                // error dialog.
                if (!response.isSuccessful()) {
                    failure();
                    return;
                }
                User newUser = response.body().getUser();
                if (newUser == null) {
                    failure();
                } else {
                    success(newUser);
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                failure();
            }

            public void success(User newUser) {
                pd.dismiss();
                LayoutInflater factory = getLayoutInflater();
                // Inflated with a null parent because the AlertDialog supplies its own container
                // through setView.
                View generateView = factory.inflate(R.layout.generate_passcode_dialog, null);

                EditText passcodeInput = generateView.findViewById(R.id.edit_passcodeview);
                passcodeInput.setText(newUser.getPasscode());

                AlertDialog.Builder builder = new AlertDialog.Builder(mainActive);

                builder.setView(generateView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.setMessage(R.string.passcode_message)
                        .setTitle(R.string.passcode_title);

                AlertDialog dialog = builder.create();
                // The reply can arrive after the player has left the screen, so showing a dialog
                // on a finishing activity is skipped.
                if (!mainActive.isFinishing()) {
                    dialog.show();
                }
            }

            public void failure() {
                pd.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActive);
                builder.setMessage(R.string.network_error_message)
                        .setTitle(R.string.network_error);

                AlertDialog dialog = builder.create();
                if (!mainActive.isFinishing()) {
                    dialog.show();
                }
            }


        });
    }

    /**
     * Asks for a passcode and, once confirmed, loads the matching user from the server, saves it
     * in place of the stored profile and refreshes the labels.
     */
    public void inputPasscode(View view) {
        ApplicationUtil.getUser(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();
        View generateView = factory.inflate(R.layout.input_passcode_dialog, null);

        final EditText input = generateView.findViewById(R.id.edit_passcodeview);
        final Activity mainActive = this;
        builder.setView(generateView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Created inside the OK handler, so the progress dialog appears only after
                        // a passcode is confirmed; an empty field is still sent as it is.
                        final ProgressDialog pd = ProgressDialog.show(mainActive,
                                getResources().getString(R.string.load_title),
                                getResources().getString(R.string.load_message));
                        GameApiService service = GameApiServiceUtil.getGameApiService();
                        String passcode = input.getText().toString();
                        service.loadUserByPassword(passcode, Constants.GAME_ID).enqueue(new Callback<UserResponse>() {
                            @Override
                            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                                // On an error status, the body is parsed as a UserResponse to tell
                                // a wrong passcode apart from any other server error.
                                if (!response.isSuccessful()) {
                                    Gson gson = GsonUtil.getGson();
                                    UserResponse errorResponse = null;
                                    try {
                                        // Reading the error body can throw IOException, and a
                                        // body that is not JSON throws JsonSyntaxException. Both
                                        // are reported as a network failure and nothing more is
                                        // done.
                                        String error = response.errorBody().string();
                                        errorResponse = gson.fromJson(error, UserResponse.class);
                                    } catch (IOException | JsonSyntaxException e) {
                                        failure();
                                        return;
                                    }
                                    // status "-1" means no user matches the passcode
                                    if (errorResponse != null && "-1".equals(errorResponse.getStatus())) {
                                        // success(null) means the passcode matched no user, so the
                                        // invalid-passcode dialog is shown rather than the network
                                        // error.
                                        success(null);
                                    } else {
                                        failure();
                                    }
                                    return;
                                }
                                User user = response.body().getUser();
                                if (user == null) {
                                    // A successful reply with no user is also treated as a wrong
                                    // passcode, not as a network fault.
                                    success(null);
                                } else {
                                    success(user);
                                }
                            }

                            @Override
                            public void onFailure(Call<UserResponse> call, Throwable t) {
                                failure();
                            }

                            public void success(User newUser) {
                                pd.dismiss();
                                if (newUser == null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActive);
                                    builder.setMessage(R.string.invalid_passcode_message)
                                            .setTitle(R.string.invalid_passcode);

                                    AlertDialog dialog = builder.create();
                                    if (!mainActive.isFinishing()) {
                                        dialog.show();
                                    }
                                } else {
                                    // Saved before displayData, because displayData reads the user
                                    // back through ApplicationUtil.
                                    ApplicationUtil.saveUser(mainActive, newUser);
                                    displayData();
                                }
                            }

                            public void failure() {
                                pd.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(mainActive);
                                builder.setMessage(R.string.network_error_message)
                                        .setTitle(R.string.network_error);

                                AlertDialog dialog = builder.create();
                                if (!mainActive.isFinishing()) {
                                    dialog.show();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.setMessage(R.string.load_passcode_message)
                .setTitle(R.string.passcode_title);

        AlertDialog dialog = builder.create();
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Fills in the current name, checks the new one locally and sends it to the server; only the
     * user the server returns is saved.
     */
    public void changeName(View view) {
        final User user = ApplicationUtil.getUser(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();
        View generateView = factory.inflate(R.layout.change_name_dialog, null);

        final EditText input = generateView.findViewById(R.id.edit_usernameview);
        input.setText(user.getUserName());
        final Activity mainActive = this;
        builder.setView(generateView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final GameApiService service = GameApiServiceUtil.getGameApiService();
                        // Names longer than 16 characters are rejected before any request: a
                        // 17-character name shows the too-long dialog and returns, while exactly
                        // 16 characters, or an empty name, passes.
                        if (input.getText().toString().length() > 16) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mainActive);
                            builder.setMessage(R.string.name_too_long_message)
                                    .setTitle(R.string.name_too_long);

                            AlertDialog errorDialog = builder.create();
                            if (!mainActive.isFinishing()) {
                                errorDialog.show();
                            }
                            return;
                        }
                        final ProgressDialog pd = ProgressDialog.show(mainActive,
                                getResources().getString(R.string.load_title),
                                getResources().getString(R.string.load_message));
                        // The new name is set on the in-memory user so the request below can read
                        // it back; on failure, nothing is saved through ApplicationUtil.
                        user.setUserName(input.getText().toString());
                        service.updateUsername(user.getUserId(), user.getUserName(), Constants.GAME_ID).enqueue(new Callback<UserResponse>() {
                            @Override
                            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                                if (!response.isSuccessful()) {
                                    failure();
                                    return;
                                }
                                User newUser = response.body().getUser();
                                if (newUser == null) {
                                    failure();
                                } else {
                                    success(newUser);
                                }
                            }

                            @Override
                            public void onFailure(Call<UserResponse> call, Throwable t) {
                                failure();
                            }

                            public void success(User newUser) {
                                pd.dismiss();
                                // The returned user is stored rather than the locally edited one,
                                // so the labels show the name the server accepted.
                                ApplicationUtil.saveUser(mainActive, newUser);
                                displayData();
                            }

                            public void failure() {
                                pd.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(mainActive);
                                builder.setMessage(R.string.network_error_message)
                                        .setTitle(R.string.network_error);

                                AlertDialog dialog = builder.create();
                                if (!mainActive.isFinishing()) {
                                    dialog.show();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.setMessage(R.string.change_name_message)
                .setTitle(R.string.change_name);

        AlertDialog dialog = builder.create();
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Splits the value into minutes and seconds by dividing by 60, each padded to two digits; for
     * example, 125 gives 02:05, and minutes have no cap, so 6000 gives 100:00.
     */
    private String timerString(Integer time){
        return String.format("%02d:%02d", time / 60, time % 60);
    }

    private int averageTime(List<LevelSolveRecord> records) {
        // An empty list returns 0 here, before the division below would divide by zero.
        if (records.size() == 0) {
            return 0;
        }
        int total = 0;
        for (LevelSolveRecord record:
                records) {
            total += record.getFinishedTime();
        }
        // Integer division truncates: times of 30 and 45 total 75, and 75 / 2 gives 37.
        return total / records.size();
    }
}
