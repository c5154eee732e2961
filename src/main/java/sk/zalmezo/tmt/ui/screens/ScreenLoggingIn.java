/*
 * Transition screen that hides the keyboard, tabs and action bar, loops a bundled video and opens
 * the main screen after 3000 ms. Back finishes the activity.
 */
package sk.zalmezo.tmt.ui.screens;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.VideoView;

import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.R;

public class ScreenLoggingIn extends Screen
{
	@Override
	public void onShowing()
	{
		try
		{
			InputMethodManager inputManager = (InputMethodManager) ActivityTMT.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			View view = ActivityTMT.getActivity().getCurrentFocus();

			if (view != null)
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		super.onShowing();

		hideTopTabs();
		hideBottomTabs();

		ActivityTMT.getActivity().getSupportActionBar().hide();

		ActivityTMT.setContent(R.layout.screen_logging_in);

		VideoView videoView = (VideoView) ActivityTMT.getView(R.id.video);

		// An android.resource URI built from the package name and the raw resource id lets
		// VideoView play the video from the app's own resources.
		Uri videoUri = Uri.parse("android.resource://" + ActivityTMT.getActivity().getPackageName() + "/" + R.raw.slow);
		videoView.setVideoURI(videoUri);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mp.setLooping(true);
				// Looping is set on the player. Playback starts once preparation ends and starts
				// again after any seek completes.
				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
				{
					@Override
					public void onSeekComplete(MediaPlayer mediaPlayer)
					{
						videoView.start();
					}
				});
				videoView.start();
			}
		});

		// The no-argument Handler posts to the calling thread's looper, so ScreenMain is shown on
		// that thread after the delay.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				new ScreenMain().show();
			}
		}, 3000);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		ActivityTMT.getActivity().finish();
	}

}
