/*
 * Speaks a string of digits by mapping each character to a raw sound resource and playing the
 * clips in order. After each clip finishes, the completion listener advances playindex and
 * schedules the next clip 400 ms later on a static Handler; each Play call cancels those pending
 * posts.
 */
package com.example.oldmanphone;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

/**
 * One static player is shared by all callers. A new Play stops and releases the previous one, and
 * drops the rest of its sequence, so only one clip ever sounds.
 */
public class Playsound {
	private static MediaPlayer mPlayer = null;
	/**
	 * Index of the clip now playing; the completion listener advances it, and it is shared by all
	 * callers.
	 */
	static int playindex = 0;
	private static final Handler mHandler = new Handler();

	public static void Play(final Context activity, final int[] soundid,
			int index) {
		// Drops any next-clip post still waiting, so an earlier sequence cannot resume in the
		// middle of this one.
		mHandler.removeCallbacksAndMessages(null);
		playindex = index;
		if (mPlayer != null) {
			try {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}
			} catch (IllegalStateException e) {
			}
			mPlayer.release();
			mPlayer = null;
		}
		mPlayer = MediaPlayer.create(activity, soundid[playindex]);
		mPlayer.setLooping(false);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
				playindex++;
				// For the sounds of "12", clip 0 ends, playindex becomes 1 and clip 1 starts 400
				// ms later; when it ends, index 2 stops the chain.
				if (playindex < soundid.length) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							Play(activity, soundid, playindex);

						}
					}, 400);
				}
			}
		});
		try {
			mPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public static void playnumber(final Context activity, String number) {
		int[] soundindex= new int[number.length()];
		for (int i=0;i<number.length();i++) {
			// "." maps to R.raw.dian; any other character goes through Integer.valueOf, which
			// throws NumberFormatException for non-digits. An empty string plays nothing.
			if (number.substring(i,i+1).equals(".")) {
				soundindex[i] = R.raw.dian;
			} else
				soundindex[i] = getsoundid(Integer.valueOf(number.substring(i,i+1)));
		}
		// The characters are played one after another.
		if (soundindex.length > 0) {
			Play(activity, soundindex,0);
		}
	}
	
	public static int getsoundid(int key) {

		// Key 1 has no case of its own and, like any unmatched key, returns this initial
		// R.raw.sound1.
		int soundid = R.raw.sound1;
		switch (key) {
		case 0:
			soundid = R.raw.sound0;
			break;
		case 2:
			soundid = R.raw.sound2;
			break;
		case 3:
			soundid = R.raw.sound3;
			break;
		case 4:
			soundid = R.raw.sound4;
			break;
		case 5:
			soundid = R.raw.sound5;
			break;
		case 6:
			soundid = R.raw.sound6;
			break;
		case 7:
			soundid = R.raw.sound7;
			break;
		case 8:
			soundid = R.raw.sound8;
			break;
		case 9:
			soundid = R.raw.sound9;
			break;
		case 10:
			soundid = R.raw.sound10;
			break;
		default:
			break;
		}
		return soundid;
	}
}
