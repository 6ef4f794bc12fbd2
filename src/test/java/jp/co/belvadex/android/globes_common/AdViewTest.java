/*
 * Drives the lite build from launch to the title menu, into the gallery and back. At each stop it
 * counts the ad views among contentLayout's children. All four counts are printed before they are
 * asserted, so a failing run still shows every one of them.
 */
package jp.co.belvadex.android.globes_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.nobot.libAdMaker.libAdMaker;

/**
 * The lite build's ad view through the started activity: in the layout while the title menu is
 * open, out of it once a menu item is chosen, back when the menu returns.
 */
@RunWith( RobolectricTestRunner.class )
public final class AdViewTest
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
	public void adViewComesAndGoesWithTheTitleMenu()
	{
		host = new Host();
		// Counted right after startup, before the title menu is ready, when no ad is expected.
		final int beforeMenu = ads( host );
		assertTrue( host.toMenu() );
		final int menu = ads( host );
		// Menu rectangle 2 opens the gallery, which the game marks with state 302.
		host.tapRect( "menuRects", 2 );
		assertTrue( host.runUntil( () -> host.game().state == 302, 30 ) );
		final int gallery = ads( host );
		// Touch area 14 steps back out of the gallery; the test then waits for the title menu
		// again.
		host.tapRect( "touchRects", 14 );
		assertTrue( host.toMenu() );
		final int menuAgain = ads( host );
		System.out.println( "ad views in the layout: before the menu " + beforeMenu + ", title menu " + menu + ", gallery " + gallery
				+ ", title menu again " + menuAgain );
		assertEquals( 0, beforeMenu );
		assertEquals( 1, menu );
		assertEquals( 0, gallery );
		assertEquals( 1, menuAgain );
	}

	private static int ads( final Host host )
	{
		int count = 0;
		for ( int i = 0; i < host.activity.contentLayout.getChildCount(); i++ )
			if ( host.activity.contentLayout.getChildAt( i ) instanceof libAdMaker )
				count++;
		return count;
	}
}
