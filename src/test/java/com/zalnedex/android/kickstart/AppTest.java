package com.zalnedex.android.kickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.zalnedex.android.kickstart.stubs.StandInDock;
import com.zalnedex.android.kickstart.stubs.StandInMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does, with or without the stand-in dock, and drives it as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final int HOME_TAB = 0, SOUND_TAB = 1, ALARM_TAB = 2, BLUETOOTH_TAB = 3, SETTINGS_TAB = 4;

    protected ActivityController<HomeActivity> app;
    protected HomeActivity home;

    @Before
    public void installHost() {
        HomeActivity.MODEL_PREFERENCE = "";
        StandInDock.reset();
        StandInMediaStore.install();
    }

    @After
    public void stopApp() {
        if (app != null) {
            home.finish();
            app.pause().stop().destroy();
        }
    }

    /** Starts with the dock paired and waits for the start-up exchange to end with the EQ upload. */
    protected void startDocked() {
        StandInDock.pair();
        start();
        await(() -> StandInDock.received.contains(0x0B));
        settle();
        StandInDock.received.clear();
    }

    /** Lets the dock's last answers reach the app. */
    protected static void settle() {
        StandInDock.runUntil(() -> false, 300);
    }

    /** Starts as a user whose dock was not connected when the app last ran. */
    protected void startWithoutDock() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(HomeActivity.CONNECTED_PREFERENCE, false).commit();
        start();
    }

    protected void start() {
        app = Robolectric.buildActivity(HomeActivity.class).setup();
        home = app.get();
    }

    protected static void await(BooleanSupplier condition) {
        assertTrue("timed out", StandInDock.runUntil(condition, 10000));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void selectTab(int tab) {
        home.getActionBar().setSelectedNavigationItem(tab);
        settle();
    }

    protected <T extends View> T view(int id) {
        return home.findViewById(id);
    }

    /** Clicks the shown view that carries this text, as a user taps it. */
    protected void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        HomeActivity.currentView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !view.isShown());
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
        idle();
    }

    /** Touches the view at a fraction of its width and height, and lets go there. */
    protected static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0));
        }
        idle();
    }

    /** Starts the activity that the app last started for a result, as Android would. */
    protected <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Picks the preset at this place in the list that Load opened, and hands the choice back. */
    protected void pickPreset(int position) {
        PresetListDialog list = open(PresetListDialog.class);
        list.getListView().performItemClick(null, position, list.getListView().getItemIdAtPosition(position));
        returnResult(list);
    }

    /** Hands the finished activity's result back to the app. */
    protected void returnResult(Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(home).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }
}
