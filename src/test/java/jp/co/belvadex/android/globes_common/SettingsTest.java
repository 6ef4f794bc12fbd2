/*
 * Drives the settings screen (state 202) through taps on the running app. It checks that texture,
 * sound and rotation choices land in CountryData, that Back with a changed rotation requests a new
 * orientation, and that the Erase Data dialogs clear or keep the collections and best scores.
 * start stores the Host in the field as well as returning it, so the @After close ends it even
 * though each test keeps a local of the same name.
 */
package jp.co.belvadex.android.globes_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings (title menu item 4): globe texture, sound, rotation and erasing the saved data. */
@RunWith( RobolectricTestRunner.class )
public final class SettingsTest
{
	private Host host;

	@After
	public void close()
	{
		if ( host != null )
			host.close();
	}

	@Test
	public void settings()
	{
		final Host host = start();
		final CountryData data = host.activity.gameData;
		openSettings( host );
		// Each choose waits for stageOneDone, so the next tap comes only once the screen can take
		// another choice.
		choose( host, 2 ); // Photo
		choose( host, 5 ); // Sound Off
		choose( host, 8 ); // Landscape
		assertEquals( 1, data.textureMode );
		assertFalse( data.soundEnabled );
		assertEquals( 2, data.screenRotation );

		// Back with the rotation changed asks for landscape; the device then turns the surface.
		host.tapRect( "touchRects", 14 );
		assertTrue( host.runUntil( () -> host.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 20 ) );
		// Robolectric does not rotate by itself. The test switches to landscape qualifiers, sends
		// the configuration change and calls surfaceChanged with width and height swapped, as a
		// device would.
		RuntimeEnvironment.setQualifiers( "+land" );
		host.controller.configurationChange();
		final GlobeSurfaceView view = host.activity.touchHandler;
		view.surfaceChanged( view.getHolder(), PixelFormat.RGBA_8888, Host.HEIGHT, Host.WIDTH );
		assertTrue( host.toMenu() );
		// Sound was turned off, so the menu music is either absent or not playing.
		assertTrue( host.activity.menuBgmPlayer == null || !host.activity.menuBgmPlayer.isPlaying() );

		// The menu has its own globe (2); the next quiz turns the photo globe (1).
		assertEquals( 2, host.activity.textureAllocator.globeRenderer.textureIndex );
		host.tapRect( "menuRects", 0 );
		assertTrue( host.runUntil( () -> host.game().state >= 1000, 20 ) );
		host.run( 200 );
		assertEquals( 1, host.activity.textureAllocator.globeRenderer.textureIndex );
	}

	@Test
	public void eraseYesAndNo()
	{
		final Host host = start();
		final CountryData data = host.activity.gameData;
		data.addUn( (short) 392 );
		data.addHeritage( (short) 438 );
		data.capitalBest = 1200;
		data.heritageBest = 800;
		openSettings( host );

		// null as previous accepts the first erase dialog shown.
		final AlertDialog ask = erase( host, null );
		assertEquals( "Erase all saved data (collected flags, World Heritage Sites and best scores)?", shadowOf( ask ).getMessage() );
		click( ask, DialogInterface.BUTTON_NEGATIVE );
		// No returns to the settings screen and leaves every collection and best score as it was.
		assertTrue( host.runUntil( () -> host.game().state == 202, 10 ) );
		assertTrue( data.isFlagAvailable( (short) 392 ) && data.isHeritageAvailable( (short) 438 ) );
		assertEquals( 1200, data.capitalBest );
		assertEquals( 800, data.heritageBest );

		// Passing ask as previous makes both waits skip it. For done, the isShowing check also
		// skips the second erase dialog, which was dismissed by its click.
		click( erase( host, ask ), DialogInterface.BUTTON_POSITIVE );
		final AlertDialog done = dialogAfter( host, ask );
		assertEquals( "All saved data has been erased.", shadowOf( done ).getMessage() );
		// A 0 in the first slot means the zero-terminated lists are empty.
		assertEquals( 0, data.flagCollected[ 0 ] );
		assertEquals( 0, data.heritageCollected[ 0 ] );
		assertEquals( 0, data.capitalBest );
		assertEquals( 0, data.heritageBest );
		click( done, DialogInterface.BUTTON_NEUTRAL );
		assertTrue( host.runUntil( () -> host.game().state == 202, 10 ) );

		// Back with the rotation unchanged goes straight to the menu.
		host.tapRect( "touchRects", 14 );
		assertTrue( host.toMenu() );
		// The rotation was never changed here, so the request stays portrait.
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation() );
	}

	/** Starts the app at the title menu. */
	private Host start()
	{
		host = new Host();
		assertTrue( host.toMenu() );
		return host;
	}

	private static void openSettings( final Host host )
	{
		host.tapRect( "menuRects", 3 );
		assertTrue( host.runUntil( () -> host.game().state == 202, 20 ) );
	}

	/** Taps an option and waits for the screen to take the next choice. */
	private static void choose( final Host host, final int option )
	{
		host.tapRect( "touchRects", option );
		assertTrue( host.runUntil( () -> host.game().state == 202 && host.game().stageOneDone, 10 ) );
	}

	/** Taps Erase Data and returns the dialog it shows, a newer one than previous. */
	private static AlertDialog erase( final Host host, final AlertDialog previous )
	{
		host.tapRect( "touchRects", 15 );
		return dialogAfter( host, previous );
	}

	private static AlertDialog dialogAfter( final Host host, final AlertDialog previous )
	{
		// Holds only when there is a dialog, it is not previous, and it is still showing.
		assertTrue( host.runUntil( () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10 ) );
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click( final AlertDialog dialog, final int button )
	{
		dialog.getButton( button ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
	}
}
