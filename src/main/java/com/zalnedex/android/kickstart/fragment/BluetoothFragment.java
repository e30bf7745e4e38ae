/*
 * Gives the Bluetooth tab its layout through TabFragment, which inflates it once and reuses it.
 */
package com.zalnedex.android.kickstart.fragment;

import com.zalnedex.android.kickstart.R;

/** The Bluetooth tab. */
public class BluetoothFragment extends TabFragment {

    public BluetoothFragment() {
        super(R.layout.activity_bluetooth);
    }
}
