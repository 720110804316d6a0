package com.gardemex.jambite;

import android.app.Fragment;

/**
 * Base of the top-level screens reached from the drawer. IndexActivity shows the drawer indicator
 * for these and the up arrow for every other fragment.
 */
public class TopNavigationFragment extends Fragment {
}
