/*
 * Gives the Alarm tab its layout through TabFragment, which inflates it once and reuses it.
 */
package com.zalnedex.android.kickstart.fragment;

import com.zalnedex.android.kickstart.R;

/** The Alarm tab. */
public class AlarmFragment extends TabFragment {

    public AlarmFragment() {
        super(R.layout.activity_alarm);
    }
}
