/*
 * Starts the app under Robolectric through Host, runs it to the title menu, prints the screen
 * mode, game state, the four menu labels and whether an ad view sits in the layout, and passes
 * only if the menu came up.
 */
package jp.co.belvadex.android.globes_common;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.nobot.libAdMaker.libAdMaker;

/**
 * The start: launches the app under Robolectric with the host's part played by {@link Host},
 * runs its real render and game threads until the title menu is up, prints what it reached and
 * ends. Run it with the README's start command.
 */
@RunWith( RobolectricTestRunner.class )
public final class StartApp
{
	@Test
	public void start()
	{
		final Host host = new Host();
		final boolean menu = host.toMenu();
		final GameController controller = host.controller();
		boolean adView = false;
		// Only direct children of contentLayout are checked for a libAdMaker.
		for ( int i = 0; i < host.activity.contentLayout.getChildCount(); i++ )
			adView |= host.activity.contentLayout.getChildAt( i ) instanceof libAdMaker;
		System.out.println( "title menu up: " + menu );
		System.out.println( "screen mode: " + controller.screenMode + ", game state: " + host.game().state );
		for ( int i = 0; i < 4; i++ )
			System.out.println( "menu label " + ( i + 1 ) + ": " + controller.menuLabels[ i ].text );
		System.out.println( "ad view in the layout: " + adView );
		// Closes the Host before the assertion, so the app's threads end even when the menu never
		// came up.
		host.close();
		assertTrue( menu );
	}
}
