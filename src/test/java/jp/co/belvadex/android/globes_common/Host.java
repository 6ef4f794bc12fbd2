/*
 * Tests create one Host per test and close it afterwards. All waiting goes through step, which
 * advances the main looper's clock by 20 ms and then sleeps 5 ms of real time so the other threads
 * get to run. runUntil is bounded by wall-clock seconds, not looper time, so a slower machine gets
 * fewer steps. Touches go through the activity's dispatchTouchEvent, with timestamps from
 * SystemClock, which the looper idling moves forward.
 */
package jp.co.belvadex.android.globes_common;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.co.belvadex.android.globes_lite.OpenGLActivity;

/**
 * Plays the host's part for the app under Robolectric: starts the launcher activity, gives its
 * window focus and its SurfaceView a 480x800 surface, moves the host clock on and runs what the
 * game thread posts to the main looper. Everything else is the app's own code.
 */
final class Host
{
	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	final ActivityController<OpenGLActivity> controller;
	final OpenGLActivity activity;

	Host()
	{
		// The device's media player: every sound resource plays as a clip of an hour, longer than
		// any run (Robolectric's player multiplies its events each time a looping clip ends).
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 3600000, 0 ) );
		// setup runs the launch lifecycle through resume before any surface exists.
		controller = Robolectric.buildActivity( OpenGLActivity.class ).setup();
		activity = controller.get();
		final GlobeSurfaceView view = activity.touchHandler;
		// Under Robolectric the view gets neither window focus nor a surface on its own, so both
		// are supplied by hand.
		view.onWindowFocusChanged( true );
		view.surfaceCreated( view.getHolder() );
		view.surfaceChanged( view.getHolder(), PixelFormat.RGBA_8888, WIDTH, HEIGHT );
	}

	/** Ends the activity, which ends its render and game threads, so the next test starts clean. */
	void close()
	{
		// Pause, stop and destroy follow the lifecycle order.
		controller.pause().stop().destroy();
	}

	GameThread game()
	{
		return (GameThread) activity.gameEngine.manager;
	}

	GameController controller()
	{
		return activity.textureAllocator.gameController;
	}

	/** Moves the clock in 20 ms steps, running the main looper, until the condition holds. */
	boolean runUntil( final BooleanSupplier condition, final int seconds )
	{
		// The limit is wall-clock time, and every step takes at least 5 ms. So 20 seconds allows
		// at most 4,000 steps of 20 ms.
		final long end = System.currentTimeMillis() + seconds * 1000L;
		while ( System.currentTimeMillis() < end )
		{
			if ( condition.getAsBoolean() )
				return true;
			step( 20 );
		}
		// Checked once more after the deadline, so a condition met by the last step still counts.
		return condition.getAsBoolean();
	}

	/** Lets the threads run for the given host time. */
	void run( final int millis )
	{
		// Rounds up to whole 20 ms steps: run(50) takes three steps, 60 ms.
		for ( int i = 0; i < millis; i += 20 )
			step( 20 );
	}

	private void step( final int millis )
	{
		// idleFor advances the main looper's clock, which SystemClock.uptimeMillis follows under
		// Robolectric, and runs whatever has become due.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
		try
		{
			// The real sleep gives the game and render threads time to act on the new clock.
			Thread.sleep( 5 );
		}
		catch ( final InterruptedException exception )
		{
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
	}

	/** Waits for the title menu: state 104 with the menu taking taps. */
	boolean toMenu()
	{
		return runUntil( () -> game().state == 104 && game().stageZeroDone, 60 );
	}

	/** Reads a field the app keeps private, for checking a job's result. */
	@SuppressWarnings( "unchecked" )
	static <T> T field( final Object owner, final String name )
	{
		try
		{
			// getDeclaredField looks only at the object's own class, not at its superclasses, so
			// the field must be declared there.
			final Field field = owner.getClass().getDeclaredField( name );
			field.setAccessible( true );
			return (T) field.get( owner );
		}
		catch ( final ReflectiveOperationException exception )
		{
			// A missing or inaccessible field fails the test as an assertion.
			throw new AssertionError( exception );
		}
	}

	/** Taps the centre of one of the overlay's hit areas (menuRects, touchRects). */
	void tapRect( final String rects, final int index )
	{
		final Rect rect = Host.<Rect[]>field( controller(), rects )[ index ];
		// The overlay's rectangles sit GlobeRenderer.topOffset above touch coordinates, so that
		// offset is added to y.
		tap( rect.exactCenterX(), rect.exactCenterY() + GlobeRenderer.topOffset );
	}

	/** A tap through the activity's own touch path: down, then up 50 ms later. */
	void tap( final float x, final float y )
	{
		final long down = SystemClock.uptimeMillis();
		touch( down, down, MotionEvent.ACTION_DOWN, x, y );
		// The up follows 40 ms of clock after the down. Then 400 ms run so the game can respond
		// before the next action.
		run( 40 );
		touch( down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y );
		run( 400 );
	}

	/** A drag or fling from (x1, y1) to (x2, y2) in the given number of 20 ms moves. */
	void swipe( final float x1, final float y1, final float x2, final float y2, final int moves )
	{
		final long down = SystemClock.uptimeMillis();
		touch( down, down, MotionEvent.ACTION_DOWN, x1, y1 );
		// Each move lands i / moves of the way, so the last one is exactly at (x2, y2). For
		// example, 5 moves over 300 px advance 60 px each.
		for ( int i = 1; i <= moves; i++ )
		{
			step( 20 );
			touch( down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x1 + ( x2 - x1 ) * i / moves, y1 + ( y2 - y1 ) * i / moves );
		}
		// The up is sent right after the last move, with no pause in between.
		touch( down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2 );
		run( 100 );
	}

	private void touch( final long down, final long time, final int action, final float x, final float y )
	{
		final MotionEvent event = MotionEvent.obtain( down, time, action, x, y, 0 );
		activity.dispatchTouchEvent( event );
		event.recycle();
	}
}
