/*
 * Plays one media file with MediaPlayer and attaches the player to the surface only once the
 * surface exists. Any preparation or playback error, and any pause, releases the player and closes
 * the screen.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.zaltevo.R;
import com.zaltevo.utils.WriteDebug;

/**
 * Plays the audio or video file in the extra "fileNamePath"; a video is shown on the surface.
 * A file that can't be played shows err_media_no_play and closes the screen.
 */
public class MediaPlayerActivity extends Activity implements SurfaceHolder.Callback,
		MediaPlayer.OnErrorListener {

	private MediaPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mediaplayer);

		String path = getIntent().getStringExtra("fileNamePath");
		WriteDebug.log("MediaPlayer: " + path);
		mPlayer = new MediaPlayer();
		// Set before prepare, so errors reported later during playback also go through noPlay.
		mPlayer.setOnErrorListener(this);
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepare();
		} catch (Exception e) {
			WriteDebug.log("MediaPlayer exception: " + e.getMessage());
			noPlay();
			return;
		}
		((SurfaceView) findViewById(R.id.surface)).getHolder().addCallback(this);
		mPlayer.start();
	}

	private void noPlay() {
		Toast.makeText(this, R.string.err_media_no_play, Toast.LENGTH_LONG).show();
		release();
		finish();
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			// Nulling the field turns later calls into no-ops, since onPause and onDestroy both
			// release, and it keeps the surface callbacks off a released player.
			mPlayer = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		WriteDebug.log("MediaPlayer error: " + what + ", " + extra);
		noPlay();
		// Returning true marks the error as handled, so MediaPlayer does not go on to report
		// completion.
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mPlayer != null)
			mPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mPlayer != null)
			mPlayer.setDisplay(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		release();
		// The player is gone, so the screen is left rather than shown empty
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		release();
	}
}
