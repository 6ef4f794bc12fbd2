/*
 * End-to-end gallery tests driven through Host. Each test starts the app at the title menu and
 * edits the shared CountryData directly: collecting flags and sites, rewriting texts or emptying
 * regions. It then taps overlay rectangles and swipes, polling private fields of the controller
 * and globe renderer until the expected screen and labels appear. Waits are bounded in seconds and
 * every step is asserted, so a test stops at the first screen that fails to appear. Helpers read
 * labels by field name and look up country names by code.
 */
package jp.co.belvadex.android.globes_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.text.StaticLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gallery (title menu item 3): flag carousel, flag list, heritage carousel and details. */
@RunWith( RobolectricTestRunner.class )
public final class GalleryTest
{
	/**
	 * Kept in a field so that close can end the activity even when a test fails midway.
	 */
	private Host host;

	@After
	public void close()
	{
		if ( host != null )
			host.close();
	}

	@Test
	public void gallery()
	{
		final Host host = start();
		final GameController c = host.controller();
		final CountryData data = host.activity.gameData;
		final GlobeRenderer globe = host.activity.textureAllocator.globeRenderer;
		data.addUn( (short) 156 ); // China, the first flag of the carousel
		data.addUn( (short) 392 ); // Japan, the second
		data.addHeritage( (short) 438 ); // The Great Wall, the first site
		// Comments that outgrow the box scroll; the stored ones all fit, so China gets a long one.
		data.countryList.get( 0 ).description = new String( new char[ 100 ] ).replace( "\0", "A long comment. " );
		data.heritages.get( 0 ).subtitle = "A. Photographer";

		host.tapRect( "menuRects", 2 );
		assertTrue( host.runUntil( () -> host.game().state == 302, 20 ) );
		// Touch area 9 opens the flag carousel (state 402), which here starts on China.
		host.tapRect( "touchRects", 9 );
		assertTrue( host.runUntil( () -> host.game().state == 402 && "China".equals( label( c, "countryNameLabel" ) ), 20 ) );
		// 2 of 193 flags collected is 1.04%, shown as 1%.
		assertEquals( "Complete  1%", label( c, "completeRateLabel" ) );
		// Area 11 steps the carousel forward one flag and area 12 steps it back.
		host.tapRect( "touchRects", 11 );
		assertTrue( host.runUntil( () -> "Japan".equals( label( c, "countryNameLabel" ) ), 10 ) );
		final MapMarker japan = data.countryList.get( 1 ).detail;
		// The globe turns to the centre flag's country: pitch reaches detail.x and yaw reaches
		// minus detail.y, within 0.01.
		assertTrue( host.runUntil( () -> Math.abs( Host.<Float>field( globe, "yaw" ) + japan.y ) < 0.01f
				&& Math.abs( Host.<Float>field( globe, "pitch" ) - japan.x ) < 0.01f, 10 ) );
		host.tapRect( "touchRects", 12 );
		assertTrue( host.runUntil( () -> "China".equals( label( c, "countryNameLabel" ) ), 10 ) );
		// A slow drag to the left, too slow for a fling, moves on from the first item.
		host.swipe( 300, 500, 270, 500, 40 );
		assertTrue( host.runUntil( () -> "Japan".equals( label( c, "countryNameLabel" ) ), 20 ) );
		host.tapRect( "touchRects", 12 );
		assertTrue( host.runUntil( () -> "China".equals( label( c, "countryNameLabel" ) ), 10 ) );
		// A fling below the top speed, so that the full-speed fling back surely reaches the first item.
		host.swipe( 400, 500, 100, 500, 10 );
		// Waits until the carousel settles past index 1 with zero velocity, then checks that the
		// label names the flag at that index in flagCodes.
		assertTrue( host.runUntil( () -> Host.<Integer>field( c, "carouselIndex" ) > 1 && Host.<Float>field( c, "carouselVelocity" ) == 0.0f, 30 ) );
		assertEquals( name( data, data.flagCodes.get( Host.<Integer>field( c, "carouselIndex" ) ) ), label( c, "countryNameLabel" ) );
		host.swipe( 100, 500, 400, 500, 5 );
		assertTrue( host.runUntil( () -> "China".equals( label( c, "countryNameLabel" ) ) && Host.<Float>field( c, "carouselVelocity" ) == 0.0f, 10 ) );

		// The centre flag's detail, whose comment starts scrolling after 3 s.
		host.tapRect( "touchRects", 13 );
		final ScrollTextTexture comment = Host.field( c, "commentText" );
		assertTrue( host.runUntil( () -> c.screenMode == 5 && comment.scrollY > 0.0f, 20 ) );
		assertEquals( "China", label( c, "countryNameLabel" ) );
		// Area 14 goes back one level per tap: detail to carousel or list, carousel to gallery,
		// gallery to title menu.
		host.tapRect( "touchRects", 14 );
		assertTrue( host.runUntil( () -> c.screenMode == 4, 10 ) );

		// The list: East Asia, the arrow and a fling slide between regions, a tap opens Japan.
		host.tapRect( "touchRects", 15 );
		assertTrue( host.runUntil( () -> c.screenMode == 6 && "East Asia".equals( label( c, "countryNameLabel" ) ), 10 ) );
		// Area 21 pages to the next region and the rightward fling pages back. listReady is
		// awaited before an entry is tapped.
		host.tapRect( "touchRects", 21 );
		assertTrue( host.runUntil( () -> "South-East Asia".equals( label( c, "countryNameLabel" ) ), 10 ) );
		host.swipe( 100, 400, 400, 400, 5 );
		assertTrue( host.runUntil( () -> "East Asia".equals( label( c, "countryNameLabel" ) ) && Host.<Boolean>field( c, "listReady" ), 10 ) );
		// Area 23 is a list entry that opens Japan's detail.
		host.tapRect( "touchRects", 23 );
		assertTrue( host.runUntil( () -> c.screenMode == 5 && "Japan".equals( label( c, "countryNameLabel" ) ), 10 ) );
		host.tapRect( "touchRects", 14 );
		assertTrue( host.runUntil( () -> c.screenMode == 6, 10 ) );
		host.tapRect( "touchRects", 14 );
		assertTrue( host.runUntil( () -> host.game().state == 302, 20 ) );

		// The heritage carousel and detail: name, country, photo credit and description.
		host.tapRect( "touchRects", 10 );
		assertTrue( host.runUntil( () -> host.game().state == 502 && "China".equals( label( c, "heritageCountryLabel" ) ), 20 ) );
		// The site name sits one level deeper, in the text field of the object the controller
		// keeps in heritageNameText.
		assertEquals( "The Great Wall", Host.field( Host.field( c, "heritageNameText" ), "text" ) );
		assertEquals( "Photo © A. Photographer", label( c, "photoCreditLabel" ) );
		// 1 of 45 sites is 2.2%, shown as 2%. The share now counts sites, not flags.
		assertEquals( "Complete  2%", label( c, "completeRateLabel" ) );
		host.tapRect( "touchRects", 13 );
		assertTrue( host.runUntil( () -> c.screenMode == 8 && comment.contentHeight > 0, 10 ) );
		// The expected height is computed the same way the box is sized: the site's label text
		// wrapped with the box's own paint and width.
		assertEquals( new StaticLayout( data.heritages.get( 0 ).label, comment.paint, comment.width, Layout.Alignment.ALIGN_NORMAL,
				1.0f, 1.0f, false ).getHeight(), comment.contentHeight );
		host.tapRect( "touchRects", 14 );
		assertTrue( host.runUntil( () -> c.screenMode == 7, 10 ) );
		host.tapRect( "touchRects", 14 );
		assertTrue( host.runUntil( () -> host.game().state == 302, 20 ) );
		host.tapRect( "touchRects", 14 );
		assertTrue( host.toMenu() );
	}

	@Test
	public void regionPagingSkipsEmptyRegions()
	{
		final Host host = start();
		final GameController c = host.controller();
		final CountryData data = host.activity.gameData;
		// Emptying these lists leaves regions 0, 1 and 18 without countries.
		data.regionFlags[ 1 ].clear(); // East Asia
		data.regionFlags[ 18 ].clear(); // Oceania; region 0 is always empty
		host.tapRect( "menuRects", 2 );
		assertTrue( host.runUntil( () -> host.game().state == 302, 20 ) );
		host.tapRect( "touchRects", 9 );
		assertTrue( host.runUntil( () -> host.game().state == 402, 20 ) );
		host.tapRect( "touchRects", 15 );
		// With East Asia empty, the list opens on South-East Asia instead.
		assertTrue( host.runUntil( () -> c.screenMode == 6 && "South-East Asia".equals( label( c, "countryNameLabel" ) ), 10 ) );
		// Area 20 pages back and area 21 forward. Both wrap around the ends and skip the empty
		// regions 0, 1 and 18.
		host.tapRect( "touchRects", 20 );
		assertTrue( host.runUntil( () -> "South America".equals( label( c, "countryNameLabel" ) ), 10 ) );
		host.tapRect( "touchRects", 21 );
		assertTrue( host.runUntil( () -> "South-East Asia".equals( label( c, "countryNameLabel" ) ), 10 ) );
	}

	@Test
	public void collectedShare()
	{
		final Host host = start();
		final CountryData data = host.activity.gameData;
		host.tapRect( "menuRects", 2 );
		assertTrue( host.runUntil( () -> host.game().state == 302, 20 ) );
		// Nothing is collected yet, so the flag carousel shows 0%.
		assertTrue( shows( host, 9, "Complete  0%" ) );
		// 3 of 193 flags are 1.55%, cut to 1%.
		for ( final short code : new short[] { 156, 392, 410 } )
			data.addUn( code );
		assertTrue( shows( host, 9, "Complete  1%" ) );
		// Adding every code fills the 194-slot array up to its last free slot. Codes already
		// present are skipped, so all 193 fit and the share reaches 100%.
		for ( final short code : data.flagCodes )
			data.addUn( code );
		assertTrue( shows( host, 9, "Complete  100%" ) );
		// The heritage carousel counts the 45 sites, not the flags: 1 of 45 is 2%.
		data.addHeritage( (short) 438 );
		assertTrue( shows( host, 10, "Complete  2%" ) );
	}

	/** Starts the app at the title menu. */
	private Host start()
	{
		host = new Host();
		assertTrue( host.toMenu() );
		return host;
	}

	/** From the gallery, opens a carousel, waits for the share shown, and goes back. */
	private static boolean shows( final Host host, final int item, final String share )
	{
		host.tapRect( "touchRects", item );
		final int state = item == 9 ? 402 : 502;
		final boolean shown = host.runUntil( () -> host.game().state == state && share.equals( label( host.controller(), "completeRateLabel" ) ), 20 );
		host.tapRect( "touchRects", 14 );
		// Returns false if the share never appears or the gallery does not come back, so each
		// later call starts from the gallery.
		return shown && host.runUntil( () -> host.game().state == 302, 20 );
	}

	private static String label( final GameController controller, final String name )
	{
		return Host.<TextTexture3>field( controller, name ).text;
	}

	private static String name( final CountryData data, final short code )
	{
		// Linear search by code. It returns null if no country has that code, which would fail the
		// comparison with the label.
		for ( final ListItem country : data.countryList )
			if ( country.itemId == code )
				return country.label;
		return null;
	}
}
