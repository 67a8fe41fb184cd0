/*
 * Shows an online leaderboard in six swipeable tabs: four difficulty rankings, today's daily
 * challenge and the daily challenge history. onCreate builds a ViewPager2 whose adapter creates
 * one PlaceholderFragment per tab, then fetches the leaderboard for today's id through Retrofit.
 * On success it stores the result in the adapter and refreshes the fragments that exist. Each
 * fragment's refresh picks its list and display mode from its section number and hands them to a
 * new RecyclerView adapter. Long-pressing the current user's own row opens changeName, which sends
 * a new name to the server, patches every list in the stored leaderboard and refreshes the visible
 * tab again.
 */
package com.alvinor.kakuro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.alvinor.kakuro.model.Leaderboard;
import com.alvinor.kakuro.model.LeaderboardResponse;
import com.alvinor.kakuro.model.LevelSolveRecordDetails;
import com.alvinor.kakuro.model.User;
import com.alvinor.kakuro.model.UserResponse;
import com.alvinor.kakuro.service.GameApiService;
import com.alvinor.kakuro.service.GameApiServiceUtil;
import com.alvinor.kakuro.util.ApplicationUtil;
import com.alvinor.kakuro.util.Constants;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the pager, adapter and fragment manager as fields so the network callbacks and changeName
 * can later reach the shared leaderboard and the fragment on screen.
 */
public class LeaderboardActivity extends AppCompatActivity {
    private TabLayout mSlidingTabLayout;

    /**
     * Used to find the visible page's fragment by the tag ViewPager2 gives it, so fetched or
     * edited data can be pushed into it.
     */
    FragmentManager fragmentManager;

    /**
     * Sole holder of the fetched leaderboard. Its leaderboard field starts null and is set when
     * the request succeeds, and changeName edits that same object in place.
     */
    SectionsFragmentStateAdapter mSectionsFragmentStateAdapter;

    ViewPager2 mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain both the pager and the sliding_tabs view looked up below.
        setContentView(R.layout.activity_level_selection);

        // The adapter starts with a null leaderboard, so the first fragments show their empty view
        // until the request below completes.
        fragmentManager = getSupportFragmentManager();
        // Create the adapter that will return a fragment for each of the six
        // primary sections of the activity.
        mSectionsFragmentStateAdapter = new SectionsFragmentStateAdapter(this, null);

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.pager);
        // The adapter has to be set before the TabLayoutMediator attaches, because attach reads
        // the adapter to build the tabs and fails without one.
        mViewPager.setAdapter(mSectionsFragmentStateAdapter);

        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        // Held as an Activity so the anonymous callback can build dialogs, since this inside the
        // callback would mean the callback object.
        final Activity mainActive = this;
        // Labels each tab by pager position. Positions 0 to 4 use the section title strings and 5
        // uses the daily challenge history title, matching the six pages getItemCount reports.
        new TabLayoutMediator(mSlidingTabLayout, mViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                switch (position) {
                    case 0: {
                        tab.setText(R.string.title_section1);
                        break;
                    }
                    case 1: {
                        tab.setText(R.string.title_section2);
                        break;
                    }
                    case 2: {
                        tab.setText(R.string.title_section3);
                        break;
                    }
                    case 3: {
                        tab.setText(R.string.title_section4);
                        break;
                    }
                    case 4: {
                        tab.setText(R.string.title_section5);
                        break;
                    }
                    case 5: {
                        tab.setText(R.string.daily_challenge_history);
                        break;
                    }
                }
            }
        }).attach();

        // The progress dialog stays up until success or failure dismisses it. Every path through
        // the callback below reaches one of the two.
        final ProgressDialog pd = ProgressDialog.show(LeaderboardActivity.this, getResources().getString(R.string.load_title),
                getResources().getString(R.string.load_message));
        GameApiService gameApiService = GameApiServiceUtil.getGameApiService();
        // Asks for the leaderboard of the game key and today's id from ApplicationUtil. Retrofit
        // on Android delivers enqueue callbacks on the main thread, so they may touch views and
        // dialogs directly.
        Call<LeaderboardResponse> call = gameApiService.getLeaderboard(Constants.GAME_ID, ApplicationUtil.getTodayId());

        call.enqueue(new Callback<LeaderboardResponse>() {
            @Override
            public void onResponse(Call<LeaderboardResponse> call, Response<LeaderboardResponse> response) {
                // A non-2xx status is handled exactly like a transport failure; only a successful
                // response reaches success.
                if (!response.isSuccessful()) {
                    failure();
                } else {
                    success(response.body().getLeaderboard());
                }
            }

            @Override
            public void onFailure(Call<LeaderboardResponse> call, Throwable t) {
                failure();
            }

            // Stores the result in the adapter first, so fragments created later by createFragment
            // receive it. The fragments that already exist are then refreshed explicitly, because
            // notifyDataSetChanged on a FragmentStateAdapter keeps fragments whose item ids are
            // unchanged instead of recreating them.
            public void success(Leaderboard leaderboard) {
                pd.dismiss();
                mSectionsFragmentStateAdapter.leaderboard = leaderboard;
                // Besides the visible tab, ViewPager2 keeps the tabs next to it and those the user
                // has just left.
                mSectionsFragmentStateAdapter.notifyDataSetChanged();
                for (Fragment fragment : fragmentManager.getFragments()) {
                    ((PlaceholderFragment) fragment).refresh(leaderboard);
                }
            }

            // Shared by HTTP errors and transport failures. It shows a generic network error,
            // skipped when the activity is already finishing so no dialog is attached to a closing
            // window.
            public void failure() {
                pd.dismiss();

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(mainActive);
                builder.setMessage(R.string.network_error_message)
                        .setTitle(R.string.network_error);

                AlertDialog dialog = builder.create();
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * The action-bar home arrow finishes the activity; any other item falls through to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fixed six-page adapter. Fragments number their sections from one, so pager position 0
     * becomes section 1.
     */
    public class SectionsFragmentStateAdapter extends FragmentStateAdapter {

        /**
         * Read by createFragment and rewritten by the load callback; changeName edits its lists in
         * place. Null until the first successful fetch.
         */
        public Leaderboard leaderboard;

        public SectionsFragmentStateAdapter(FragmentActivity fa, Leaderboard leaderboard) {
            super(fa);
            this.leaderboard = leaderboard;
        }

        @Override
        public Fragment createFragment(int position) {
            // Passes the current leaderboard, possibly null, into the new fragment. Example:
            // position 3 gives section 4, which shows the EXTREME list.
            return PlaceholderFragment.newInstance(position + 1, leaderboard);
        }

        @Override
        public int getItemCount() {
            // Must stay in step with the six tab labels and the six cases in
            // PlaceholderFragment.refresh.
            return 6;
        }


    }

    /**
     * A fragment showing the leaderboard entries of one section.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * The {@link RecyclerView} used to display the leaderboard entries.
         */
        private RecyclerView mRecyclerView;
        /**
         * The layout manager for the {@link RecyclerView}.
         */
        private RecyclerView.LayoutManager mLayoutManager;
        /**
         * The adapter providing the leaderboard entries.
         */
        private MyAdapter mAdapter;

        private TextView headlineTextView;

        private View emptyView;

        /**
         * Chooses which of the six cases refresh runs, from 1 to 6.
         */
        int sectionNumber;

        /**
         * Null until the activity's request succeeds; refresh treats null as having no entries.
         */
        Leaderboard leaderboard;

        /**
         * Section label passed to MyAdapter. refresh writes EASY, NORMAL, HARD, EXTREME or DAILY.
         */
        private String difficult;

        /**
         * These three flags pick the row format in onBindViewHolder, which tests numberOfCompleted
         * first, then dailyChallengeToday, then dailyChallengeHistory. refresh sets exactly one of
         * them true per section.
         */
        private boolean dailyChallengeToday;

        private boolean dailyChallengeHistory;

        private boolean numberOfCompleted;

        /**
         * Rows for the current section. Each case resets it to null before taking it from the
         * leaderboard, so a missing leaderboard never leaves rows from an earlier refresh.
         */
        private List<LevelSolveRecordDetails> listDetail;

        /**
         * Entry point used by the activity: it replaces the stored leaderboard, then rebuilds the
         * list.
         */
        public void refresh(Leaderboard leaderboard) {
            this.leaderboard = leaderboard;
            refresh();
        }

        /**
         * Rebuilds the headline, the adapter and the list/empty visibility from sectionNumber and
         * leaderboard. It writes to the views found in onCreateView, so it must run after that,
         * while the fragment is attached for getResources and getActivity.
         */
        public void refresh() {
            // The stored user's id is handed to MyAdapter so that user's own rows get the rename
            // long-press and the "you" suffix.
            User user = ApplicationUtil.getUser(getActivity());
            Log.d("com.alvinor.kakuro", user.toString());
            String headline = "";
            // Sections 1 to 4 share the highest-level headline and differ only in the list taken.
            // Example: section 2 takes getNormal.
            switch (sectionNumber) {
                case 1: {
                    headline = getResources().getString(R.string.leaderboard_message_highest_level);
                    difficult = "EASY";
                    dailyChallengeToday = false;
                    dailyChallengeHistory = false;
                    numberOfCompleted = true;
                    listDetail = null;
                    if (leaderboard != null) {
                        listDetail = leaderboard.getEasy();
                    }
                    break;
                }
                case 2: {
                    headline = getResources().getString(R.string.leaderboard_message_highest_level);
                    difficult = "NORMAL";
                    dailyChallengeToday = false;
                    dailyChallengeHistory = false;
                    numberOfCompleted = true;
                    listDetail = null;
                    if (leaderboard != null) {
                        listDetail = leaderboard.getNormal();
                    }
                    break;
                }
                case 3: {
                    headline = getResources().getString(R.string.leaderboard_message_highest_level);
                    difficult = "HARD";
                    dailyChallengeToday = false;
                    dailyChallengeHistory = false;
                    numberOfCompleted = true;
                    listDetail = null;
                    if (leaderboard != null) {
                        listDetail = leaderboard.getHard();
                    }
                    break;
                }
                case 4: {
                    headline = getResources().getString(R.string.leaderboard_message_highest_level);
                    difficult = "EXTREME";
                    dailyChallengeToday = false;
                    dailyChallengeHistory = false;
                    numberOfCompleted = true;
                    listDetail = null;
                    if (leaderboard != null) {
                        listDetail = leaderboard.getExtreme();
                    }
                    break;
                }
                case 5: {
                    // Today's date is formatted in UTC, so the headline names the same calendar
                    // day on every device; SimpleDateFormat would otherwise use the default zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    // this is returning UTC time
                    long reference = System.currentTimeMillis();
                    final String todayString = sdf.format(new Date(reference));

                    // When a leaderboard is loaded but today's list is empty, the alternate
                    // headline string is used. A null leaderboard, before loading, takes the
                    // regular one. Both strings are filled with todayString.
                    if (leaderboard != null && leaderboard.getDailyChallenge().size() == 0) {

                        headline = String.format(getResources().getString(R.string.leaderboard_message_today_dc_b), todayString);
                    } else {
                        headline = String.format(getResources().getString(R.string.leaderboard_message_today_dc), todayString);
                    }
                    difficult = "DAILY";
                    dailyChallengeToday = true;
                    dailyChallengeHistory = false;
                    numberOfCompleted = false;
                    listDetail = null;
                    if (leaderboard != null) {
                        listDetail = leaderboard.getDailyChallenge();
                    }
                    break;
                }
                case 6: {
                    headline = getResources().getString(R.string.leaderboard_message_history_dc);
                    difficult = "DAILY";
                    dailyChallengeToday = false;
                    dailyChallengeHistory = true;
                    numberOfCompleted = false;
                    listDetail = null;
                    if (leaderboard != null) {
                        listDetail = leaderboard.getDailyChallengeHistory();
                    }
                    break;
                }
            }
            // A new adapter is built on every refresh instead of updating the old one, so binding
            // always uses the current list and flags.
            headlineTextView.setText(headline);
            mAdapter = new MyAdapter(user.getUserId(), difficult, dailyChallengeToday, dailyChallengeHistory, numberOfCompleted, listDetail, getActivity());
            mRecyclerView.setAdapter(mAdapter);

            // A null list and an empty list both hide the RecyclerView and show the empty view.
            // Example: before the first fetch listDetail is null, so the empty view shows.
            if (listDetail == null || listDetail.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }

        /**
         * The public no-argument constructor lets the fragment framework recreate the fragment.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, Leaderboard leaderboard) {
            // The section number goes both into the arguments bundle and onto the field that
            // refresh reads. The leaderboard is only set on the field.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            fragment.sectionNumber = sectionNumber;
            fragment.leaderboard = leaderboard;
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // All three views are looked up before refresh runs, because refresh writes to each of
            // them.
            View rootView = inflater.inflate(R.layout.fragment_leaderboard, container, false);
            // A fragment that the framework recreates gets its section back from the arguments.
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

            mRecyclerView = rootView.findViewById(R.id.my_recycler_view);

            headlineTextView = rootView.findViewById(R.id.headline_text);

            emptyView = rootView.findViewById(R.id.empty_view);

            // Use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);

            // Use a linear layout manager
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            // Fills the list right away with whatever leaderboard the fragment already holds,
            // which may be null.
            refresh();

            return rootView;
        }

        /**
         * Binds one card per LevelSolveRecordDetails. Its settings are fixed at construction;
         * refresh replaces the whole adapter whenever they change.
         */
        public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

            String userId;
            String difficulty;
            boolean dailyChallengeToday;
            boolean dailyChallengeHistory;
            boolean numberOfCompleted;
            List<LevelSolveRecordDetails> listDetail;
            /**
             * Must be the LeaderboardActivity, because the long-press handler casts it to call
             * changeName. It is also used for colours and the "you" string.
             */
            Context context;

            /**
             * Caches the card and its two text views so binding does not repeat the lookups.
             */
            public class ViewHolder extends RecyclerView.ViewHolder {
                CardView cardView;
                TextView nameTextView;
                TextView resultTextView;

                public ViewHolder(View v) {
                    super(v);
                    cardView = v.findViewById(R.id.record_cardview);
                    nameTextView = v.findViewById(R.id.name_textview);
                    resultTextView = v.findViewById(R.id.result_textview);
                }
            }

            public MyAdapter(String userId, String difficulty, boolean dailyChallengeToday, boolean dailyChallengeHistory,
                             boolean numberOfCompleted, List<LevelSolveRecordDetails> listDetail, Context context) {
                this.userId = userId;
                this.difficulty = difficulty;
                this.dailyChallengeToday = dailyChallengeToday;
                this.dailyChallengeHistory = dailyChallengeHistory;
                this.numberOfCompleted = numberOfCompleted;
                this.listDetail = listDetail;
                this.context = context;
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflated without attaching to the parent, because RecyclerView attaches the row
                // itself.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_cardview, parent, false);
                ViewHolder vh = new ViewHolder(v);
                return vh;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, final int position) {

                String username = listDetail.get(position).getUsername();

                // Only rows whose userId matches the stored user get the rename long-press and the
                // "you" suffix. The else branch clears the listener because holders are recycled;
                // a holder last bound to the user's row would otherwise keep it.
                if (userId.equals(listDetail.get(position).getUserId())) {
                    holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.md_theme_primary));
                    holder.nameTextView.setTextColor(context.getResources().getColor(R.color.md_theme_onPrimary));
                    holder.resultTextView.setTextColor(context.getResources().getColor(R.color.md_theme_onPrimary));
                    holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ((LeaderboardActivity) context).changeName();
                            // Returning false reports the long click as not consumed.
                            return false;
                        }
                    });
                    username = username + " " + context.getResources().getString(R.string.you);
                } else {
                    holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.md_theme_secondaryContainer));
                    holder.nameTextView.setTextColor(context.getResources().getColor(R.color.md_theme_onSecondaryContainer));
                    holder.resultTextView.setTextColor(context.getResources().getColor(R.color.md_theme_onSecondaryContainer));

                    holder.cardView.setOnLongClickListener(null);
                }

                // Difficulty sections show the rank and the level minus one. Example: at position
                // 0, level 8 shows "1. name" and "7".
                if (numberOfCompleted) {
                    holder.nameTextView.setText((1 + position) + ". " + username);
                    holder.resultTextView.setText(String.valueOf(listDetail.get(position).getLevel() - 1));
                    holder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                    holder.resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                } else if (dailyChallengeToday) {
                    holder.nameTextView.setText((1 + position) + ". " + username);
                    holder.resultTextView.setText(timerString(listDetail.get(position).getFinishedTime()));
                    holder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                    holder.resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                } else if (dailyChallengeHistory) {
                    // date string conversion
                    SimpleDateFormat formatter = new SimpleDateFormat(Constants.START_DATE_FORMAT);
                    // The row date is a fixed UTC base day plus (level − 1) whole days, formatted
                    // in UTC, followed by the name. Example: level 3 adds 2 × 86400000 = 172800000
                    // ms.
                    try {
                        Date date = formatter.parse(Constants.START_DATE_STRING);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                        // The millisecond constant is a long, so (level − 1) is widened before
                        // multiplying. An int product would overflow past about 24 days, since 25
                        // × 86400000 exceeds the int maximum.
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                        // level 1 is the first daily challenge day, each further level is one day later
                        Date dateRelated = new Date(date.getTime() + (listDetail.get(position).getLevel() - 1) * (24 * 60 * 60 * 1000L));
                        holder.nameTextView.setText(sdf.format(dateRelated) + ": " + username);
                        holder.resultTextView.setText(timerString(listDetail.get(position).getFinishedTime()));

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    // History rows are set to 14sp against 16sp in the other formats. The size is
                    // applied even if the parse throws.
                    holder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                    holder.resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                }


            }

            @Override
            public int getItemCount() {
                // A null list, as before loading, yields zero rows, so onBindViewHolder never
                // indexes into it.
                if (listDetail == null) {
                    return 0;
                }
                return listDetail.size();
            }
        }
    }

    /**
     * Opens a dialog prefilled with the stored user name. On OK, a name longer than 16 characters
     * is rejected locally. Otherwise it is sent to the server; on success the returned user is
     * saved and its name is copied into every matching row of the shared leaderboard.
     */
    public void changeName() {
        User user = ApplicationUtil.getUser(LeaderboardActivity.this);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder =
                new AlertDialog.Builder(LeaderboardActivity.this);

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialog = inflater.inflate(R.layout.change_name_dialog, null);

        final EditText editText = dialog.findViewById(R.id.edit_usernameview);
        editText.setText(user.getUserName());

        // Captured for the nested listeners, where this would mean the listener objects.
        final Activity mainActive = LeaderboardActivity.this;

        builder.setView(dialog)
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        GameApiService gameApiService = GameApiServiceUtil.getGameApiService();

                        // Length counts UTF-16 chars: a 16-character name is sent, while a
                        // 17-character one only shows the too-long dialog and makes no request.
                        if (editText.getText().toString().length() > 16) {
                            // Use the Builder class for convenient dialog construction
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(mainActive);

                            builder.setMessage(R.string.name_too_long_message)
                                    .setTitle(R.string.name_too_long);

                            AlertDialog tooLongDialog = builder.create();
                            if (!mainActive.isFinishing()) {
                                tooLongDialog.show();
                            }
                        } else {
                            final ProgressDialog pd = ProgressDialog.show(mainActive, getResources().getString(R.string.load_title),
                                    getResources().getString(R.string.load_message));

                            // Sends the user id, the new name and the game key. The reply carries
                            // the user as the server stored it, and that is what success saves.
                            Call<UserResponse> call = gameApiService.updateUsername(user.getUserId(), editText.getText().toString(), Constants.GAME_ID);
                            call.enqueue(new Callback<UserResponse>() {
                                @Override
                                public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                                    // An error status and a body without a user both end in
                                    // failure.
                                    if (!response.isSuccessful()) {
                                        failure();
                                    } else {
                                        User u = response.body().getUser();
                                        if (u == null) {
                                            failure();
                                        } else {
                                            success(u);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<UserResponse> call, Throwable t) {
                                    failure();
                                }

                                // Saves the returned user locally, then rewrites the username in
                                // each of the six lists wherever the record's userId matches. The
                                // visible tab shows the new name without a refetch. It reads the
                                // adapter's leaderboard, which the long-press path only reaches
                                // after a load has filled the lists.
                                public void success(User u) {
                                    pd.dismiss();
                                    ApplicationUtil.saveUser(mainActive, u);
                                    for (LevelSolveRecordDetails d : mSectionsFragmentStateAdapter.leaderboard.getDailyChallenge()) {
                                        if (d.getUserId().equals(u.getUserId())) {
                                            d.setUsername(u.getUserName());
                                        }
                                    }
                                    for (LevelSolveRecordDetails d : mSectionsFragmentStateAdapter.leaderboard.getDailyChallengeHistory()) {
                                        if (d.getUserId().equals(u.getUserId())) {
                                            d.setUsername(u.getUserName());
                                        }
                                    }
                                    for (LevelSolveRecordDetails d : mSectionsFragmentStateAdapter.leaderboard.getEasy()) {
                                        if (d.getUserId().equals(u.getUserId())) {
                                            d.setUsername(u.getUserName());
                                        }
                                    }
                                    for (LevelSolveRecordDetails d : mSectionsFragmentStateAdapter.leaderboard.getHard()) {
                                        if (d.getUserId().equals(u.getUserId())) {
                                            d.setUsername(u.getUserName());
                                        }
                                    }
                                    for (LevelSolveRecordDetails d : mSectionsFragmentStateAdapter.leaderboard.getNormal()) {
                                        if (d.getUserId().equals(u.getUserId())) {
                                            d.setUsername(u.getUserName());
                                        }
                                    }
                                    for (LevelSolveRecordDetails d : mSectionsFragmentStateAdapter.leaderboard.getExtreme()) {
                                        if (d.getUserId().equals(u.getUserId())) {
                                            d.setUsername(u.getUserName());
                                        }
                                    }
                                    // notifyDataSetChanged alone keeps existing fragments, so the
                                    // visible one is refreshed directly with the edited
                                    // leaderboard.
                                    mSectionsFragmentStateAdapter.notifyDataSetChanged();
                                    ((PlaceholderFragment) fragmentManager.findFragmentByTag("f" + mViewPager.getCurrentItem())).refresh(mSectionsFragmentStateAdapter.leaderboard);
                                }

                                // Same handling as the load failure: dismiss the progress dialog
                                // and show the network error unless the activity is finishing.
                                public void failure() {
                                    pd.dismiss();

                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(mainActive);
                                    builder.setMessage(R.string.network_error_message)
                                            .setTitle(R.string.network_error);

                                    AlertDialog dialog = builder.create();
                                    if (!mainActive.isFinishing()) {
                                        dialog.show();
                                    }
                                }
                            });
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Empty on purpose; an AlertDialog button press already closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Title and message are set after the buttons and the custom view. The builder keeps all
        // of them until create is called.
        builder.setMessage(R.string.change_name_message)
                .setTitle(R.string.change_name);

        AlertDialog d = builder.create();
        // Skips showing when the activity is finishing, as with the other dialogs here.
        if (!isFinishing()) {
            d.show();
        }
    }

    /**
     * Formats a count of seconds as minutes and seconds, each at least two digits. Example: 125
     * gives "02:05" and 3725 gives "62:05", since minutes are not folded into hours.
     */
    private static String timerString(Integer n) {
        return String.format("%02d:%02d", n / 60, n % 60);
    }
}
