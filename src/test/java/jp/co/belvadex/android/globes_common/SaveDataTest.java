/*
 * Checks SaveData.txt over real activity lifecycles. saveFile sets CountryData fields, pauses the
 * activity and compares the written file line by line, then destroys it and starts a new Host that
 * must read the same values back. roundTripAndBadLine writes a file by hand before the start,
 * checks what loading keeps, and checks what the next pause writes. The file is under the
 * application's files directory, so it survives from one Host to the next within a test.
 */
package jp.co.belvadex.android.globes_common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SaveData.txt: written when the activity pauses, read when it starts. */
@RunWith( RobolectricTestRunner.class )
public final class SaveDataTest
{
	private Host host;

	@After
	public void close()
	{
		if ( host != null )
			host.close();
	}

	@Test
	public void saveFile() throws IOException
	{
		final Host first = start();
		final CountryData data = first.activity.gameData;
		data.textureMode = 1;
		data.soundEnabled = false;
		data.screenRotation = 2;
		data.addUn( (short) 392 );
		data.addUn( (short) 156 );
		data.addHeritage( (short) 438 );
		data.capitalBest = 1200;
		data.heritageBest = 800;
		first.controller.pause();
		// Each line is a key and a value separated by one tab. The order is fixed: texture, sound,
		// rotation, the un entries in the order added, heritage, then both bests.
		assertArrayEquals( new String[] { "globe_texture\t1", "sound\tfalse", "screen_rotate\t2", "un\t392", "un\t156", "heritage\t438",
				"capital_best\t1200", "heritage_best\t800" }, lines( first ) );
		// Stopping and destroying the first activity makes the next start() a new activity, so
		// assertNotSame below proves the values came from the file.
		first.controller.stop().destroy();

		final Host next = start();
		final CountryData loaded = next.activity.gameData;
		assertNotSame( data, loaded );
		assertEquals( 1, loaded.textureMode );
		assertFalse( loaded.soundEnabled );
		assertEquals( 2, loaded.screenRotation );
		// A saved screen_rotate of 2 makes the new activity request landscape.
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, next.activity.getRequestedOrientation() );
		// The collected arrays end at the first 0: two flags then 0, and one site then 0.
		assertArrayEquals( new short[] { 392, 156, 0 }, Arrays.copyOf( loaded.flagCollected, 3 ) );
		assertArrayEquals( new short[] { 438, 0 }, Arrays.copyOf( loaded.heritageCollected, 2 ) );
		assertEquals( 1200, loaded.capitalBest );
		assertEquals( 800, loaded.heritageBest );
	}

	@Test
	public void roundTripAndBadLine() throws IOException
	{
		// Comments, empty lines and runs of tabs are read; the bad un line ends the loading.
		final File file = new File( RuntimeEnvironment.getApplication().getFilesDir(), "SaveData.txt" );
		// Worked through: the comment line and the empty line are skipped, and the double tab
		// still gives texture 1. un 392 and heritage 438 are kept. "un\tJapan" is not a number and
		// stops the loading, so sound false and capital_best 900 after it are never applied.
		Files.write( file.toPath(), ( "; saved by hand\n\nglobe_texture\t\t1\nun\t392\nheritage\t438\nun\tJapan\nsound\tfalse\ncapital_best\t900\n" )
				.getBytes( StandardCharsets.UTF_8 ) );
		final Host host = start();
		final CountryData data = host.activity.gameData;
		assertEquals( 1, data.textureMode );
		assertTrue( data.isFlagAvailable( (short) 392 ) && data.isHeritageAvailable( (short) 438 ) );
		assertTrue( data.soundEnabled );
		assertEquals( 0, data.capitalBest );

		// The next pause writes back what was kept, with the defaults for the rest.
		host.controller.pause();
		// The defaults fill in what loading never reached: sound true, rotation 1 and both bests
		// 0.
		assertArrayEquals( new String[] { "globe_texture\t1", "sound\ttrue", "screen_rotate\t1", "un\t392", "heritage\t438",
				"capital_best\t0", "heritage_best\t0" }, lines( host ) );
		// Resumes the paused activity before the @After close.
		host.controller.resume();
	}

	/** Starts the app at the title menu. */
	private Host start()
	{
		host = new Host();
		assertTrue( host.toMenu() );
		return host;
	}

	private static String[] lines( final Host host ) throws IOException
	{
		return Files.readAllLines( new File( host.activity.getFilesDir(), "SaveData.txt" ).toPath(), StandardCharsets.UTF_8 ).toArray( new String[ 0 ] );
	}
}
