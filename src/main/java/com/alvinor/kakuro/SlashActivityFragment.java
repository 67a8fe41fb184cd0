/*
 * Supplies the splash screen's view by inflating its layout without attaching it to the container.
 */
package com.alvinor.kakuro;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SlashActivityFragment extends Fragment {

    /**
     * The empty public constructor lets the framework recreate the fragment.
     */
    public SlashActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }
}
