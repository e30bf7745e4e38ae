/*
 * Drives the Facebook posting flow through Robolectric. A music metadata broadcast reaches the
 * home screen, and its post button opens FacebookActivity with the song text. Posting hands that
 * text to the Facebook app through a send intent. The other tests check that cancelling starts
 * nothing, and that with no active network the home screen shows an alert instead of opening
 * anything.
 */
package com.zalnedex.android.kickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class FacebookTest extends AppTest {

    @Test
    public void postsThePlayingSongAsEditedToTheFacebookApp() {
        startWithoutDock();
        // The track and artist extras of this broadcast become the prefilled text, joined as
        // "track by artist".
        home.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Hey Jude")
                .putExtra("artist", "The Beatles"));
        idle();
        click("Post song to Facebook");
        FacebookActivity post = open(FacebookActivity.class);
        EditText song = post.findViewById(R.id.et_song_information);
        assertEquals("Hey Jude by The Beatles", song.getText().toString());

        // Appending proves the post sends what the text field holds after editing, not the text
        // the activity first filled in.
        song.append(", on repeat");
        post.postPressed(null);
        Intent share = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(FacebookActivity.FACEBOOK_PACKAGE, share.getPackage());
        assertEquals("Hey Jude by The Beatles, on repeat", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
    }

    @Test
    public void cancelSharesNothing() {
        // Built straight from an empty intent, without going through the home screen.
        FacebookActivity post = Robolectric.buildActivity(FacebookActivity.class, new Intent()).setup().get();
        post.cancelPressed(null);
        assertNull(shadowOf(post).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(post).getResultCode());
    }

    @Test
    public void withNoNetworkItSaysSoAndOpensNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline case the home screen must refuse to post in.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startWithoutDock();
        click("Post song to Facebook");
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.no_network_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
