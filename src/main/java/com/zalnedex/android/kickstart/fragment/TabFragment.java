package com.zalnedex.android.kickstart.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnedex.android.kickstart.HomeActivity;

/**
 * One action bar tab's screen. HomeActivity looks a screen's views up and wires their listeners
 * only once, so the layout is inflated once and the same view is handed back each time the tab
 * is attached again. Each time the tab is shown, the view becomes HomeActivity.currentView and
 * the activity refreshes it.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class TabFragment extends Fragment {

    private final int layout;
    private View view;

    protected TabFragment(int layout) {
        this.layout = layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(layout, container, false);
        } else if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        HomeActivity.currentView = view;
        ((HomeActivity) getActivity()).initializeView();
    }
}
