/*
 * Static helpers for device alerts: checking whether Bluetooth is on and asking the user to enable
 * it, vibrating, and playing the default notification sound. The vibration helpers share one
 * static Vibrator field, which openVibrate sets and stopVibrate cancels and clears. The two
 * Bluetooth checks and startAlarm are independent and keep no state.
 */
package com.alvenix.fiyta.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import java.io.IOException;

public class BluetoothUtils {
  //判断蓝牙是否打开
  public static boolean isBluetoothOpen() {
      BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
      // getDefaultAdapter returns null on hardware without Bluetooth, which counts as not open.
      return mAdapter != null && mAdapter.isEnabled();
  }

    /**
     * The system shows its enable dialog, and the caller's onActivityResult receives the answer
     * under request code 0.
     */
    public static void openBluetooth(Activity mActivity){
        //创建请求打开蓝牙的Intent
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                //调出系统窗口
        mActivity.startActivityForResult(enableBtIntent, 0);
    }

    /**
     * Holds the Vibrator from the latest openVibrate call so that stopVibrate can cancel it; it
     * stays null until openVibrate runs.
     */
    private static Vibrator mVibrator;
    public static void openVibrate(Context context) {
        L.d("openVibrate");
        mVibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
        // The pattern waits 100 ms, vibrates 500 ms, waits 100 ms and vibrates 500 ms; repeat
        // index -1 plays it only once. A plain 3000 ms vibration request is issued right after it.
        mVibrator.vibrate(new long[] { 100, 500, 100, 500}, -1);
        //震动3s
        mVibrator.vibrate(3000);
    }

    /**
     * The null check makes calling this before openVibrate, or twice in a row, do nothing;
     * clearing the field avoids cancelling the same Vibrator again.
     */
    public static void stopVibrate(){
        if(mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    /**
     * Each call creates its own MediaPlayer for the default notification sound and routes it to
     * the alarm stream. The player is prepared only when the alarm stream's volume is above zero.
     */
    public static void startAlarm(Context context) {
        // 播放系统提示音
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        Uri mURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(context, mURI);
            final AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepare();
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Releases this call's player once playback ends, so players from repeated calls do not
        // pile up.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mMediaPlayer.start();
    }
}
