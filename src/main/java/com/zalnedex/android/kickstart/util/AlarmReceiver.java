package com.zalnedex.android.kickstart.util;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.util.Log;

import com.zalnedex.android.kickstart.model.Alarm;

import java.io.IOException;
import java.util.Random;

/**
 * Plays an alarm's tone when its system alarm goes off: the audio item whose id is the tone, or
 * a random one of the device's audio items for "-1".
 */
public class AlarmReceiver extends BroadcastReceiver {

    /** Kept so that the playing tone is not collected while it plays. */
    static MediaPlayer player;

    @Override
    public void onReceive(Context context, Intent intent) {
        long toneId = Long.parseLong(intent.getStringExtra(Alarm.TONE));
        if (toneId == -1) {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { "_id" }, null, null, null);
            if (cursor != null && cursor.moveToPosition(new Random().nextInt(Math.max(cursor.getCount(), 1)))) {
                toneId = cursor.getLong(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        try {
            player.setDataSource(context,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, toneId));
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("AlarmReceiver:", "Unable to play alarm tone " + toneId, e);
        }
    }
}
