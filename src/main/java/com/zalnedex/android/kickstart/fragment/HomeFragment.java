/*
 * Gives the Home tab its layout through TabFragment, which inflates it once and reuses it.
 */
package com.zalnedex.android.kickstart.fragment;

import com.zalnedex.android.kickstart.R;

/** The Home tab. */
public class HomeFragment extends TabFragment {

    public HomeFragment() {
        super(R.layout.activity_home);
    }
}
