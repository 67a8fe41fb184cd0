/*
 * Shows the level picker as five swipeable pages under a tab strip: four difficulty sections and a
 * daily section, each page a grid of level cells. The activity builds a FragmentStateAdapter whose
 * pages are PlaceholderFragment instances numbered 1 to 5, and TabLayoutMediator labels the tabs
 * from the same 0-based positions. Each fragment loads the current User's unlocked level and solve
 * records for its section into a MyAdapter and reloads them on every resume. Tapping a cell either
 * starts GameActivity with the difficulty and level as extras or, past the unlocked level, shows a
 * dialog. Best times come from the solve records and are formatted by timerString.
 */
package com.alvinor.kakuro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.alvinor.kakuro.model.LevelData;
import com.alvinor.kakuro.model.LevelSolveRecord;
import com.alvinor.kakuro.model.User;
import com.alvinor.kakuro.util.ApplicationUtil;
import com.alvinor.kakuro.util.Constants;
import com.alvinor.kakuro.view.SquareButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Hosts only the pager and tab strip; all progress data is read by the page fragments, not kept
 * here.
 */
public class LevelSelectionActivity extends AppCompatActivity {

    SectionsFragmentStateAdapter mSectionsPagerAdapter;

    ViewPager2 mViewPager;
    
    private TabLayout mSlidingTabLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_selection);

        mSectionsPagerAdapter = new SectionsFragmentStateAdapter(this);

        mViewPager = findViewById(R.id.pager);
        // The adapter is set before the mediator below calls attach, because TabLayoutMediator
        // needs the ViewPager2 to already have an adapter at that point.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mSlidingTabLayout = findViewById(R.id.sliding_tabs);

        // Tab titles
        new TabLayoutMediator(mSlidingTabLayout, mViewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        // Positions 0 to 4 match the five pages counted by getItemCount; any other
                        // position would leave its tab without text.
                        switch (position) {
                            case 0:
                                tab.setText(R.string.title_section1);
                                break;
                            case 1:
                                tab.setText(R.string.title_section2);
                                break;
                            case 2:
                                tab.setText(R.string.title_section3);
                                break;
                            case 3:
                                tab.setText(R.string.title_section4);
                                break;
                            case 4:
                                tab.setText(R.string.title_section5);
                                break;
                        }
                    }
                }
        ).attach();
	}

    /**
     * Pages are created on demand from their position, and position p becomes section number p +
     * 1, so tab 0 is section 1.
     */
    public class SectionsFragmentStateAdapter extends FragmentStateAdapter {

        public SectionsFragmentStateAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getItemCount() {
            // Fixed at five: the four difficulty sections plus the daily section, matching the
            // five tab titles.
            return 5;
        }
    }

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * The bundle passed to GameActivity stores the level and difficulty under these two keys.
         */
        private static final String ARG_LEVEL = "level";
        private static final String ARG_DIFFICULTY = "difficulty";
        public RecyclerView mRecyclerView;
        private MyAdapter mAdapter;
        private RecyclerView.LayoutManager mLayoutManager;
        /**
         * Sections 1 to 4 are EASY, NORMAL, HARD and EXTREME; section 5 is the daily list.
         */
        int sectionNumber;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args); 
            // Section number is also stored in a field for direct access. onCreateView reads it
            // back from the arguments for a fragment that the system recreates.
            fragment.sectionNumber = sectionNumber;
            return fragment;
        }

        @Override
        public void onResume() {
            // Reloads the records and unlocked level on every resume, so a level solved in
            // GameActivity shows its tick and time on return. It relies on onCreateView having
            // already built mAdapter, which the fragment lifecycle runs before onResume.
            super.onResume();
            User user = ApplicationUtil.getUser(getActivity());
            switch (sectionNumber) {
                case 1:
                    mAdapter.mSolveRecord = user.getEasyRecord();
                    mAdapter.maxLevel = user.getEasyLevel();
                    break;
                case 2:
                    mAdapter.mSolveRecord = user.getNormalRecord();
                    mAdapter.maxLevel = user.getNormalLevel();
                    break;
                case 3:
                    mAdapter.mSolveRecord = user.getHardRecord();
                    mAdapter.maxLevel = user.getHardLevel();
                    break;
                case 4:
                    mAdapter.mSolveRecord = user.getExtremeRecord();
                    mAdapter.maxLevel = user.getExtremeLevel();
                    break;
                case 5:
                    mAdapter.mSolveRecord = user.getDailyRecord();
                    // A daily cell is never blocked by openGame as long as its level number stays
                    // at or below this cap.
                    mAdapter.maxLevel = 50000;
                    break;
            }
            // When the user has no level for this section the host activity is closed; the refresh
            // below still runs, and getItemCount then reports no cells.
            if (mAdapter.maxLevel == null) {
                getActivity().finish();
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_level_selection, container, false);
            // Taken from the arguments because a fragment rebuilt by the system has only its
            // arguments, not the field set in newInstance.
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

            mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);
            // Column count comes from a resource, so it can differ by screen configuration.
            int spanCount = getResources().getInteger(R.integer.level_span_count);
            // use a grid layout manager
            mLayoutManager = new GridLayoutManager(getActivity(), spanCount);
            mRecyclerView.setLayoutManager(mLayoutManager);

            User user = ApplicationUtil.getUser(getActivity());
            Log.d("com.alvinor.kakuro", user.toString());
            // specify an adapter
            Integer level = 0;
            String difficulty = null;
            // Each section picks its unlocked level and the difficulty name handed on to
            // GameActivity; the daily section uses the fixed cap instead of a stored level.
            switch (sectionNumber) {
                case 1:
                    level = user.getEasyLevel();
                    difficulty = "EASY";
                    break;
                case 2:
                    level = user.getNormalLevel();
                    difficulty = "NORMAL";
                    break;
                case 3:
                    level = user.getHardLevel();
                    difficulty = "HARD";
                    break;
                case 4:
                    level = user.getExtremeLevel();
                    difficulty = "EXTREME";
                    break;
                case 5:
                    level = 50000;
                    difficulty = "DAILY";
                    break;
            }
            // Only section 5 builds a daily adapter; an unexpected section number falls back to
            // the easy records.
            if (sectionNumber == 5) {
                mAdapter = new MyAdapter(null, user.getDailyRecord(), level, difficulty, true, getActivity());
            } else if (sectionNumber == 4) {
                mAdapter = new MyAdapter(null, user.getExtremeRecord(), level, difficulty, false, getActivity());
            } else if (sectionNumber == 3) {
                mAdapter = new MyAdapter(null, user.getHardRecord(), level, difficulty, false, getActivity());
            } else if (sectionNumber == 2) {
                mAdapter = new MyAdapter(null, user.getNormalRecord(), level, difficulty, false, getActivity());
            } else if (sectionNumber == 1) {
                mAdapter = new MyAdapter(null, user.getEasyRecord(), level, difficulty, false, getActivity());
            } else {
                mAdapter = new MyAdapter(null, user.getEasyRecord(), level, difficulty, false, getActivity());
            }

            mRecyclerView.setAdapter(mAdapter);

            return rootView;
        }

        /**
         * Non-static inner class of the fragment, so getResources and startActivity below are the
         * fragment's own. Non-daily cells run from the highest level down, with a "get more" cell
         * first; daily cells run from today back to the start date.
         */
        public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
            public List<LevelSolveRecord> mSolveRecord;
            private boolean isDaily;
            private String difficulty;
            private Context context;
            /**
             * Highest level the user may open; openGame refuses any level above it.
             */
            public Integer maxLevel;

            // Provide a suitable constructor (depends on the kind of dataset)
            public MyAdapter(List<LevelData> myDataset, List<LevelSolveRecord> rec, Integer max, String difficulty, boolean isDaily, Context context) {
                mSolveRecord = rec;
                maxLevel = max;
                this.isDaily = isDaily;
                this.difficulty = difficulty;
                this.context = context;
            }

            // Provide a reference to the views for each data item
            // Complex data items may need more than one view per item, and
            // you provide access to all the views for a data item in a view holder
            public class ViewHolder extends RecyclerView.ViewHolder {

                SquareButton levelButton;
                ImageView doneIcon;
                TextView finishTime;

                public ViewHolder(View v) {
                    super(v);
                    levelButton = v.findViewById(R.id.leaderButton);
                    doneIcon = v.findViewById(R.id.imageView);
                    finishTime = v.findViewById(R.id.finishTimeView);
                }
            }

            // Create new views (invoked by the layout manager)
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // create a new view
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.level_cardview, parent, false);
                ViewHolder vh = new ViewHolder(v);
                return vh;
            }

            private void openGame(final String difficulty, final Integer level) {
                // The "get more" cell always carries maxLevel + 1, so tapping it lands in this
                // branch.
                if (level > maxLevel) {
                    Log.d("com.alvinor.kakuro", "cannot open game");
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The message receives level - 1, which for the "get more" cell equals
                    // maxLevel; with maxLevel 10 the cell carries 11 and the message shows 10.
                    builder.setMessage(String.format(getResources().getString(R.string.get_more_message), level-1));
                    builder.create().show();
                } else {
                    Intent intent = new Intent(context, GameActivity.class);
                    Bundle bun = new Bundle();
                    bun.putString(ARG_DIFFICULTY, difficulty);
                    bun.putInt(ARG_LEVEL, level);
                    intent.putExtras(bun);
                    startActivity(intent);
                    Log.d("com.alvinor.kakuro", "open game");
                }
            }
            // Replace the contents of a view (invoked by the layout manager)
            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                Integer level;
                // Daily cells show a date and map it to a level counted in days from
                // Constants.START_DATE_STRING, while other cells show level numbers counting down.
                if (isDaily) {
                    // The newline puts the year on the first line of the button and month/day on
                    // the second.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy\nMM/dd");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // 86400000 ms is one day, so position 0 is now, position 1 is 24 hours
                    // earlier, and so on.
                    Date date = new Date(System.currentTimeMillis() - 86400000L * position);
                    String dateStr = sdf.format(date);
                    holder.levelButton.setText(dateStr);
                    holder.levelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    // today is based on UTC time
                    SimpleDateFormat startFormat= new SimpleDateFormat(Constants.START_DATE_FORMAT);
                    Date startDate = null;
                    try {
                        startDate = startFormat.parse(Constants.START_DATE_STRING);// begin with 1
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Whole days since the start date, truncated, plus one, so the start date
                    // itself is level 1. Example: a date 3.5 days after the start gives 3 + 1 = 4.
                    level = (int) ((date.getTime() - startDate.getTime()) / 86400000L) + 1;
                } else {
                    // Example with maxLevel 10: position 0 gives 11 (the "get more" cell),
                    // position 1 gives 10, and position 10 gives level 1.
                    level = maxLevel - position + 1;
                    if (position == 0) {
                        holder.levelButton.setText(R.string.get_more);
                    } else {
                        holder.levelButton.setText("" + level);
                    }
                    holder.levelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }
                // Copied into a final local so the anonymous click listener can capture it.
                final Integer levelId = level;
                holder.levelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGame(difficulty, levelId);
                    }
                });
                boolean solved = false;
                int finishedTime = 0;
                if (mSolveRecord != null) {
                    // Linear scan over all records; if two records share a level, the last one's
                    // time is shown.
                    for (LevelSolveRecord rec : mSolveRecord) {
                        if ((rec.getLevel().equals(level))) {
                            finishedTime = rec.finishedTime;
                            solved = true;
                        }
                    }
                }
                // The view holder is reused across positions, so both branches set the text and
                // icon to avoid leaving a previous cell's values behind.
                if (solved) {
                    holder.finishTime.setText(String.format(getResources().getString(R.string.best_time_x_short), timerString(finishedTime)));
                    holder.doneIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.finishTime.setText("");
                    holder.doneIcon.setVisibility(View.INVISIBLE);
                }
            }

            // Return the size of your dataset (invoked by the layout manager)
            @Override
            public int getItemCount() {
                // One cell per day from the start date through today, so the last position maps
                // back to level 1.
                if (isDaily) {
                    //today is based on UTC time
                    SimpleDateFormat startFormat= new SimpleDateFormat(Constants.START_DATE_FORMAT);
                    Date startDate = null;
                    Integer gap = null;
                    try {
                        startDate = startFormat.parse(Constants.START_DATE_STRING);
                        // Same truncated day count as in onBindViewHolder: 3.5 days after the
                        // start gives 3 + 1 = 4 cells, positions 0 to 3 holding levels 4 down to
                        // 1.
                        gap = (int) ((System.currentTimeMillis() - startDate.getTime()) / 86400000L) + 1;
                        Log.d("com.alvinor.kakuro", "" + gap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed parse or computation yields an empty daily page instead of
                        // propagating the exception.
                        return 0;
                    }
                    return gap;
                }
                // Without a level (the activity is then closing) the page has no cells.
                return maxLevel == null ? 0 : maxLevel + 1;
            }
        }
    }

    private static String timerString(Integer elapsedSeconds) {
        // Minutes are not wrapped into hours, so 3725 seconds gives "62:05".
        int minute = elapsedSeconds / 60;
        // For example, 125 seconds formats as "02:05".
        int second = elapsedSeconds % 60;
        return String.format("%02d:%02d", minute, second);
    }
}
