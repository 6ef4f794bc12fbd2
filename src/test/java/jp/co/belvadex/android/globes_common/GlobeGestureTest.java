/*
 * One long test walks from the title menu into a quiz question, reading the globe's yaw, pitch,
 * cameraZ and texture index through Host between gestures. Turn angles are wrapped with
 * GlobeRenderer.normalizeAngle before comparing. Each measurement is printed before its
 * assertions, so a failing run still reports the values seen. The steps build on one another: the
 * fling must come to a stop before the zoom and texture checks run.
 */
package jp.co.belvadex.android.globes_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Globe gestures through the started activity: on the title menu the globe only auto-spins; in a
 * quiz question a drag turns it with the finger, a fling spins it until it slows to a stop, the
 * zoom button moves the camera near and far, and the D-pad centre key switches map and photo.
 */
@RunWith( RobolectricTestRunner.class )
public final class GlobeGestureTest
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
	public void gesturesTurnSpinZoomAndRetextureTheGlobe()
	{
		host = new Host();
		assertTrue( host.toMenu() );
		final GlobeRenderer globe = host.activity.textureAllocator.globeRenderer;

		// Title menu: the globe keeps its 5°/s spin and a drag does not take it.
		float start = yaw( globe );
		final long menuStart = SystemClock.uptimeMillis();
		host.swipe( 160, 400, 320, 400, 10 );
		final float menuTurn = GlobeRenderer.normalizeAngle( yaw( globe ) - start );
		System.out.println( "menu drag: turned " + menuTurn + " in " + ( SystemClock.uptimeMillis() - menuStart ) + " ms" );
		assertTrue( menuTurn <= 5.0f * ( SystemClock.uptimeMillis() - menuStart ) / 1000.0f + 0.5f );

		// Into a capital question, where the globe takes touches.
		host.tapRect( "menuRects", 0 );
		assertTrue( host.runUntil( () -> host.game().state == 1004, 30 ) );
		host.tap( 10, 60 );
		assertTrue( host.runUntil( () -> host.game().state == 2010, 30 ) );

		// Drag: the globe follows the finger while it is down, and back again.
		final long down = SystemClock.uptimeMillis();
		// The down and every move share one down time, so they form a single gesture. The start
		// angles are read after the down.
		touch( host, down, MotionEvent.ACTION_DOWN, 200, 400 );
		start = yaw( globe );
		final float pitch = Host.field( globe, "pitch" );
		// 80 px to the right must turn yaw by between 10 and 16 degrees, that is 0.125 to 0.2
		// degrees per pixel.
		drag( host, down, 200, 280 );
		final float dragged = GlobeRenderer.normalizeAngle( yaw( globe ) - start );
		final float draggedPitch = (float) Host.field( globe, "pitch" ) - pitch;
		// Moving back to the starting x must undo the turn to within 0.5 degrees, so the globe
		// follows the finger's position.
		drag( host, down, 280, 200 );
		final float back = GlobeRenderer.normalizeAngle( yaw( globe ) - start );
		touch( host, down, MotionEvent.ACTION_UP, 200, 400 );
		System.out.println( "drag 80 px right: yaw +" + dragged + " pitch " + draggedPitch + ", back to the start: " + back );
		assertTrue( dragged > 10.0f && dragged < 16.0f );
		assertEquals( 0.0f, back, 0.5f );
		// Runs 500 ms with the finger up before the fling starts.
		host.run( 500 );

		// Fling: the globe spins on after the finger lifts, slows and stops.
		host.swipe( 140, 400, 340, 400, 5 );
		final float first = turned( host, globe );
		host.run( 2000 );
		final float later = turned( host, globe );
		System.out.println( "fling: turned " + first + " in the first 200 ms, " + later + " in 200 ms two seconds later" );
		// The first 200 ms must turn the globe more than 50 degrees. Two seconds later, a 200 ms
		// window must still show some turn, but at least 20 degrees less.
		assertTrue( first > 50.0f && later > 0.0f && later < first - 20.0f );
		// Done once a 200 ms window shows exactly zero turn, with up to 20 s to get there.
		assertTrue( host.runUntil( () -> turned( host, globe ) == 0.0f, 20 ) );
		System.out.println( "fling: stopped at yaw " + yaw( globe ) + ", state " + host.game().state );

		// Zoom button: near camera, then far again, the caption offering the other one.
		final float far = camera( globe );
		host.tapRect( "touchRects", 16 );
		final boolean zoomedIn = host.runUntil( () -> camera( globe ) == 1500.0f && "Zoom Out".equals( caption( host ) ), 10 );
		final float near = camera( globe );
		final String nearCaption = caption( host );
		host.tapRect( "touchRects", 16 );
		final boolean zoomedOut = host.runUntil( () -> camera( globe ) == 2025.0f && "Zoom In".equals( caption( host ) ), 10 );
		System.out.println( "zoom: camera " + far + " -> " + near + " (" + nearCaption + ") -> " + camera( globe ) + " (" + caption( host ) + ")" );
		assertEquals( 2025.0f, far, 0.1f );
		assertTrue( zoomedIn );
		assertTrue( zoomedOut );

		// D-pad centre: map (0) and photo (1) textures in turn.
		final int map = globe.textureIndex;
		// Only ACTION_UP events are sent. Each one switches textureIndex before the next line
		// reads it, with no looper run in between.
		host.activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER ) );
		final int photo = globe.textureIndex;
		host.activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER ) );
		System.out.println( "D-pad centre: texture " + map + " -> " + photo + " -> " + globe.textureIndex );
		assertEquals( 0, map );
		assertEquals( 1, photo );
		assertEquals( 0, globe.textureIndex );
	}

	private static float yaw( final GlobeRenderer globe )
	{
		return Host.field( globe, "yaw" );
	}

	private static float camera( final GlobeRenderer globe )
	{
		return Host.field( globe, "cameraZ" );
	}

	private static String caption( final Host host )
	{
		// buttonLabels[2] holds the zoom button's caption.
		return host.controller().buttonLabels[ 2 ].text;
	}

	/** How far the globe turns in the next 200 ms. */
	private static float turned( final Host host, final GlobeRenderer globe )
	{
		final float before = yaw( globe );
		host.run( 200 );
		return GlobeRenderer.normalizeAngle( yaw( globe ) - before );
	}

	/** Moves a held finger along y = 400 in ten 20 ms steps, then holds it still. */
	private static void drag( final Host host, final long down, final float x1, final float x2 )
	{
		// Each step moves a tenth of the distance, so 200 to 280 visits 208, 216 and so on up to
		// 280. The trailing 200 ms runs with the finger still down before the angle is read.
		for ( int i = 1; i <= 10; i++ )
		{
			host.run( 20 );
			touch( host, down, MotionEvent.ACTION_MOVE, x1 + ( x2 - x1 ) * i / 10, 400 );
		}
		host.run( 200 );
	}

	private static void touch( final Host host, final long down, final int action, final float x, final float y )
	{
		// A single-pointer event with the given down time and the current clock. It is recycled
		// after dispatch, as MotionEvent.obtain expects.
		final MotionEvent event = MotionEvent.obtain( down, SystemClock.uptimeMillis(), action, x, y, 0 );
		host.activity.dispatchTouchEvent( event );
		event.recycle();
	}
}
