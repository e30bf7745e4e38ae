/*
 * Gives the Sound tab its layout through TabFragment, which inflates it once and reuses it.
 */
package com.zalnedex.android.kickstart.fragment;

import com.zalnedex.android.kickstart.R;

/** The Sound tab. */
public class SoundFragment extends TabFragment {

    public SoundFragment() {
        super(R.layout.activity_sound);
    }
}
