/*
 * Loads a fixed list of raw sound resources into a SoundPool and plays them by their position in
 * that list, but only while the global sound setting is on. load() must run before play(), because
 * play() uses the pool and id map that load() creates; release() drops both, so playing again
 * needs another load().
 */
package jp.co.belvadex.android.globes_common;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import jp.co.belvadex.android.GlobalState;
import jp.co.belvadex.android.globes_lite.R;

/*------------------------------------------------------------------------------
 * A wrapper to SoundPool.
 */
public final class SoundPlayer {
	// Raw resources.
	private static final int[] SOUND_RESOURCES = new int[] {
			R.raw.tec_se_01_06, R.raw.kettei, R.raw.kettei2,
			R.raw.cancel, R.raw.tec_se_01_01, R.raw.tec_se_01_02,
			R.raw.tec_se_01_03, R.raw.tec_se_01_04, R.raw.tec_se_01_05,
			R.raw.tec_se_01_07, R.raw.tec_se_01_08
	};

	// The sound pool.
	private SoundPool soundPool;
	/**
	 * Maps each index into SOUND_RESOURCES to the sample id that SoundPool.load returned for it.
	 */
	private HashMap soundIds;

	private Context context;

	/*--------------------------------------------------------------------------
	 * Constructor.
	 */
	public SoundPlayer(
			Context context
	) {
		this.context = context;
	}

	/*--------------------------------------------------------------------------
	 * Load raw resources.
	 */
	public void load() {
		// Allows as many simultaneous streams as there are resources.
		soundPool = new SoundPool(SOUND_RESOURCES.length, AudioManager.STREAM_MUSIC, 100);
		soundIds = new HashMap();
		for (int i = 0; i < SOUND_RESOURCES.length; i++) {
			// Keys are boxed indexes, so play(1) plays the second resource in the array.
			soundIds.put(i, soundPool.load(context, SOUND_RESOURCES[i], 1));
		}
	}

	/*--------------------------------------------------------------------------
	 * Play an effect.
	 */
	public void play(
			int order
	) {
		// Play only when the sound is enabled.
		if (GlobalState.activity.gameData.soundEnabled == true) {
			// Plays at full volume on both channels, with priority 1, no loop and normal rate.
			soundPool.play(
					(Integer)soundIds.get(order),
					1.0f,
					1.0f,
					1,
					0,
					1.0f
			);
		}
	}

	/*--------------------------------------------------------------------------
	 * Release the sound pool.
	 */
	public void release() {
		// Release resources.
		if (soundPool != null) {
			soundPool.release();
			// Nulling the fields lets release() run again without releasing the pool twice.
			soundPool = null;
		}
		if (soundIds != null) {
			soundIds.clear();
			soundIds = null;
		}
	}
}
