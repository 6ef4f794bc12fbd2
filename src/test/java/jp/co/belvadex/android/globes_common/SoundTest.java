/*
 * Follows the sounds of one whole run, from the settings through a lost capital quiz and back to
 * the menu. Effects are counted per resource on the SoundPool inside soundPlayer through
 * Robolectric's shadow, and each MediaPlayer is checked for its source resource, whether it plays,
 * and its shadow state once replaced. The println lines only report what was reached; the
 * assertions decide the result.
 */
package jp.co.belvadex.android.globes_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.co.belvadex.android.globes_lite.R;

/**
 * Sound through the started activity: effects play through SoundPlayer only while the sound
 * setting is on, and each screen starts its own music and stops the one before: the menu bgm_02,
 * a quiz bgm_01, the result screen bgm_03.
 */
@RunWith( RobolectricTestRunner.class )
public final class SoundTest
{
	private Host host;

	/** Ends the activity, and with it its game and render threads, so the next test starts alone. */
	@After
	public void endActivity()
	{
		if ( host != null )
			host.close();
	}

	@Test
	public void effectsFollowTheSettingAndEachScreenHasItsMusic()
	{
		host = new Host();
		assertTrue( host.toMenu() );
		final OpenGLActivity activity = host.activity;
		// The private soundPool is read so its shadow can count playbacks by raw resource.
		final SoundPool pool = Host.field( activity.soundPlayer, "soundPool" );
		final MediaPlayer menuMusic = activity.menuBgmPlayer;
		System.out.println( "menu music: " + music( menuMusic ) );
		assertPlaying( R.raw.bgm_02, menuMusic );

		// Settings: the menu choice sounds; with sound off a texture choice is silent, with sound
		// on again the next choice sounds.
		host.tapRect( "menuRects", 3 );
		assertTrue( host.runUntil( () -> host.game().state == 202, 30 ) );
		// touchRects index 5 turns sound off and index 2 chooses the photo texture. Neither may
		// play kettei, so whileOff must be 0. Index 4 turns sound back on, and kettei then counts
		// 1. The runUntil results are ignored; each simply waits up to 5 steps.
		host.tapRect( "touchRects", 5 );
		host.runUntil( () -> host.game().state == 202, 5 );
		host.tapRect( "touchRects", 2 );
		host.runUntil( () -> host.game().state == 202, 5 );
		final int whileOff = played( pool, R.raw.kettei );
		final int photo = activity.gameData.textureMode;
		host.tapRect( "touchRects", 4 );
		host.runUntil( () -> host.game().state == 202, 5 );
		System.out.println( "menu choice kettei2 x" + played( pool, R.raw.kettei2 ) + "; sound off, texture " + photo + ": kettei x" + whileOff
				+ "; sound on: kettei x" + played( pool, R.raw.kettei ) );
		assertEquals( 1, played( pool, R.raw.kettei2 ) );
		assertEquals( 1, photo );
		assertEquals( 0, whileOff );
		assertEquals( 1, played( pool, R.raw.kettei ) );
		host.tapRect( "touchRects", 14 );
		assertTrue( host.toMenu() );

		// A capital quiz: its music replaces the menu's.
		final MediaPlayer menuAgain = activity.menuBgmPlayer;
		host.tapRect( "menuRects", 0 );
		assertTrue( host.runUntil( () -> host.game().state == 1004, 30 ) );
		// The tap at (10, 60), in a corner off the globe, dismisses the start prompt.
		host.tap( 10, 60 );
		assertTrue( host.runUntil( () -> host.game().state == 2010, 30 ) );
		final MediaPlayer quizMusic = activity.bgmPlayer;
		System.out.println( "quiz music: " + music( quizMusic ) + ", menu music now " + shadowOf( menuAgain ).getState() );
		assertPlaying( R.raw.bgm_01, quizMusic );
		assertNotEquals( ShadowMediaPlayer.State.STARTED, shadowOf( menuAgain ).getState() );

		// Three answers on the far side of the globe end the game on the result screen.
		final GlobeRenderer globe = activity.textureAllocator.globeRenderer;
		for ( int question = 0; question < 3; question++ )
		{
			assertTrue( host.runUntil( () -> host.game().state == 2010, 30 ) );
			// Adding 180° of yaw puts the target on the far side of the globe, so every answer is
			// far and costs a life.
			globe.animateTo( 180 - globe.dragOverlay.yaw, -globe.dragOverlay.pitch, 100 );
			host.runUntil( () -> !globe.animating, 10 );
			host.tap( 240, 400 );
			assertTrue( host.runUntil( () -> host.game().state != 2010, 10 ) );
			// Waits for the next question or for the end screens (state 9100 and up).
			tapUntil( host, () -> host.game().state == 2010 || host.game().state >= 9100 );
		}
		// The result is ignored here; assertPlaying below checks it.
		host.runUntil( () -> activity.resultBgmPlayer != null && activity.resultBgmPlayer.isPlaying(), 10 );
		final MediaPlayer resultMusic = activity.resultBgmPlayer;
		System.out.println( "misses tec_se_01_08 x" + played( pool, R.raw.tec_se_01_08 ) + ", game over tec_se_01_07 x" + played( pool, R.raw.tec_se_01_07 )
				+ "; result music: " + music( resultMusic ) + ", quiz music now " + shadowOf( quizMusic ).getState() );
		// One miss sound per answer (3), and the game-over sound once.
		assertEquals( 3, played( pool, R.raw.tec_se_01_08 ) );
		assertEquals( 1, played( pool, R.raw.tec_se_01_07 ) );
		assertPlaying( R.raw.bgm_03, resultMusic );
		assertNotEquals( ShadowMediaPlayer.State.STARTED, shadowOf( quizMusic ).getState() );

		// Back on the menu, its music again.
		tapUntil( host, () -> host.game().state == 104 );
		System.out.println( "menu music: " + music( activity.menuBgmPlayer ) + ", result music now " + shadowOf( resultMusic ).getState() );
		assertPlaying( R.raw.bgm_02, activity.menuBgmPlayer );
		assertNotEquals( ShadowMediaPlayer.State.STARTED, shadowOf( resultMusic ).getState() );
	}

	private static int played( final SoundPool pool, final int resource )
	{
		return shadowOf( pool ).getResourcePlaybacks( resource ).size();
	}

	private static void assertPlaying( final int resource, final MediaPlayer player )
	{
		assertEquals( resource, shadowOf( player ).getSourceResId() );
		assertTrue( player.isPlaying() );
	}

	private static String music( final MediaPlayer player )
	{
		// Used only for the printed lines; "none" covers a player that was never created.
		return player == null ? "none" : player.isPlaying() + " " + shadowOf( player ).getSourceResId();
	}

	/** Taps a corner off the globe, as a player dismissing marks and prompts, until the condition holds. */
	private static void tapUntil( final Host host, final BooleanSupplier condition )
	{
		// At most 30 taps, each followed by 300 steps, then the condition must hold.
		for ( int i = 0; i < 30 && !condition.getAsBoolean(); i++ )
		{
			host.tap( 10, 60 );
			host.run( 300 );
		}
		assertTrue( condition.getAsBoolean() );
	}
}
