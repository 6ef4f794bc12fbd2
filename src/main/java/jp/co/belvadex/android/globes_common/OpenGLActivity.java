/*
 * Hosts the game screen. onCreate reads saved settings and progress from a tab-separated private
 * file into CountryData, then builds the ActivityContext with its GameThread, the
 * GlobeSurfaceView, and the TextureRenderer with its renderers and GameController, and starts the
 * thread. Touches go through a GestureDetector whose callbacks read the GameThread stage, question
 * and overlay flags to pick which of GameController, ResultRenderer, EffectSprite or GlobeRenderer
 * gets the event. onPause stops rendering and music, writes the same keys back to the file and
 * pauses the thread; onResume resumes rendering and the thread.
 */
package jp.co.belvadex.android.globes_common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import jp.co.belvadex.android.GlobalState;
import jp.co.belvadex.android.globes_lite.R;

public class OpenGLActivity extends Activity
	implements
		MediaPlayer.OnCompletionListener,
		GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener
{
	/**
	 * Publishes the instance in GlobalState as soon as it is constructed, before onCreate runs.
	 */
	public OpenGLActivity()
	{
		GlobalState.activity = this;
	}

		/**
		 * onSetup is called at the end of onCreate, just before setContentView, so a subclass can
		 * build contentLayout there.
		 */
		public void onSetup() {}
		public void onPrepare() {}
		public void onRelease() {}
	
	////////////////////////////////////////////

	public GlobeSurfaceView touchHandler ;

	public ActivityContext gameEngine;
	/**
	 * Holds GlobeRenderer, ResultRenderer, the EffectSprite judgeMark and GameController, which
	 * the input callbacks below reach through this field.
	 */
	public TextureRenderer textureAllocator;

	/**
	 * All three players are set to null in onCreate; onPause pauses only those that are non-null
	 * and playing.
	 */
	public MediaPlayer bgmPlayer;
	public MediaPlayer menuBgmPlayer ;
	public MediaPlayer resultBgmPlayer;

	public DisplayMetrics displayMetrics;
	
	private boolean soundEnabled = true;


		public SoundPlayer soundPlayer;
		public AlertDialog.Builder dialogBuilder;
		
	/**
	 * Cached from the configuration in onCreate and again on each configuration change.
	 */
	private int orientation;
	
	public Configuration configuration;

	/**
	 * Releasing D-pad center toggles the globe textureIndex and consumes the event; 0 becomes 1
	 * and any other value becomes 0. Every other key, and every key press, goes to the default
	 * dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent( final KeyEvent event )
	{
		if ( event.getAction() == KeyEvent.ACTION_UP )
		{
			switch ( event.getKeyCode() )
			{
				case KeyEvent.KEYCODE_DPAD_CENTER:
					textureAllocator.globeRenderer.textureIndex = ( textureAllocator.globeRenderer.textureIndex == 0 ) ? 1 : 0;
					return true;

				default:
					break;
			}
		}

		return super.dispatchKeyEvent( event );
	}

        @Override
        public void onCompletion(final MediaPlayer player)
        {
        }
	
	/**
	 * Re-reads the configuration from resources rather than keeping the argument, then caches its
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged( final Configuration configuration )
	{
		super.onConfigurationChanged( configuration );
		
		this.configuration = getResources().getConfiguration();
		orientation = this.configuration.orientation;
	}

  private Bundle savedState;
  
	@Override
	public void onCreate( final Bundle savedState )
	{
        // The device counts as an emulator when no ANDROID_ID is reported or the build model is
        // exactly "sdk".
        GlobalState.isEmulator = (Settings.Secure.getString(getContentResolver(),
            Settings.Secure.ANDROID_ID) == null) || Build.MODEL.equals("sdk");
        this.savedState = savedState;

		super.onCreate( savedState );

		new OrientationWatcher( this, this ).disable();
		// Progress lives in the private file SaveData.txt, read below and rewritten in onPause
		// with the same keys.
		gameData = new CountryData( this, "SaveData.txt" );

		final CountryData data = gameData;
		BufferedReader reader = null;
		FileInputStream stream = null;
		try
		{
			stream = data.context.openFileInput( data.fileName );
			reader = new BufferedReader( new InputStreamReader( stream, "UTF-8" ), 256 );
			// Clearing happens only after the file opened, so if opening throws, CountryData keeps
			// its existing values.
			data.clear();

			while ( reader.ready() )
			{
				final String line = reader.readLine();

				// Empty lines and lines starting with ';' are skipped
				if ( line == null || line.length() == 0 || line.charAt( 0 ) == ';' )
					continue;

				// Key and value are separated by one or more tabs, so "KEY\t\t5" splits into
				// ["KEY", "5"] and unknown keys are ignored. A line with no tab, or a non-number
				// where a number is parsed, throws. The catch below then stops reading and keeps
				// the entries already applied.
				final String[] values = line.split( "\t+" );
				// Keys come from string resources, matching what onPause writes. Parsed numbers
				// are narrowed: textureMode and screenRotation to byte and ids to short, so 300
				// stored as a byte becomes 44.
				if ( values[ 0 ].equals( data.context.getString( R.string.sv_globe_tex ) ) )
					data.textureMode = (byte) Integer.parseInt( values[ 1 ] );
				else if ( values[ 0 ].equals( data.context.getString( R.string.sv_sound ) ) )
					data.soundEnabled = values[ 1 ].equals( "true" );
				else if ( values[ 0 ].equals( data.context.getString( R.string.sv_screen_rotate ) ) )
					data.screenRotation = (byte) Integer.parseInt( values[ 1 ] );
				else if ( values[ 0 ].equals( data.context.getString( R.string.sv_un ) ) )
					data.addUn( (short) Integer.parseInt( values[ 1 ] ) );
				else if ( values[ 0 ].equals( data.context.getString( R.string.sv_heritage ) ) )
					data.addHeritage( (short) Integer.parseInt( values[ 1 ] ) );
				else if ( values[ 0 ].equals( data.context.getString( R.string.sv_capital_best ) ) )
					data.capitalBest = Integer.parseInt( values[ 1 ] );
				else if ( values[ 0 ].equals( data.context.getString( R.string.sv_heritage_best ) ) )
					data.heritageBest = Integer.parseInt( values[ 1 ] );
			}
		}
		catch ( final Exception exception )
		{
			// A missing or unreadable save file is ignored
		}
		finally
		{
			// Each close is guarded on its own, so a failure closing the reader still lets the
			// stream close.
			if ( reader != null )
			{
				try
				{
					reader.close();
				}
				catch ( final IOException exception )
				{
				}
			}
			if ( stream != null )
			{
				try
				{
					stream.close();
				}
				catch ( final IOException exception )
				{
				}
			}
		}

		// The engine must exist before GameThread is built from it. The thread is only started
		// later, once the renderers and the sound player exist.
		gameEngine = new ActivityContext( this );


		gameEngine.manager = new GameThread(gameEngine);


		// Android accepts this only before content is set, which is why setContentView comes last
		// in onCreate.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		configuration = getResources().getConfiguration();
		
		orientation = configuration.orientation;
		// screenRotation 2 requests landscape; every other value requests portrait.
		switch ( gameData.screenRotation )
		{
			case 2:
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
				break;

			default:
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
				break;
		}

        gestureDetector = new GestureDetector( this, this );
        // With long press off, onLongPress is not delivered, while onShowPress still is.
        gestureDetector.setIsLongpressEnabled(false);

        touchHandler = new GlobeSurfaceView( this );
        textureAllocator = new TextureRenderer(this);

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );

		textureAllocator.requestReload();
		// The renderers, effect sprite and controller are attached to textureAllocator before
		// startRendering hands it to the surface view.
		textureAllocator.globeRenderer = new GlobeRenderer();
			textureAllocator.resultRenderer = new ResultRenderer();
			textureAllocator.judgeMark = new EffectSprite( this );
			textureAllocator.gameController = new GameController();
			touchHandler.startRendering( textureAllocator );

		bgmPlayer = null;
		menuBgmPlayer  = null;
		resultBgmPlayer = null;

			soundPlayer = new SoundPlayer( this );

		// The flags are set before start(), so the thread begins active and not paused.
		gameEngine.manager.active = true;
		gameEngine.manager.paused = false;
		gameEngine.manager.start();
		
		
		gameEngine.manager.onSurfaceDestroyed();
	
			onSetup();

		// Shows whatever contentLayout holds after onSetup has run.
		setContentView( contentLayout );
	}

	@Override
	protected void onDestroy()
	{
		// textureAllocator is released only if onCreate got far enough to create it.
		if ( textureAllocator != null )
			textureAllocator.release();
		super.onDestroy();
	}

	//////////////////////////////

	private GestureDetector gestureDetector;
	@Override
	public boolean onDoubleTap( final MotionEvent event ){ return false; }
	@Override
	public boolean onDoubleTapEvent( final MotionEvent event ){ return false; }

	/**
	 * When any stage-done flag is set, a touch that GameController maps to an index of 0 or more
	 * clears only the first set flag, checked in order zero to four. It then stores the index in
	 * selection[0] and advances state by one. With stageOneDone and stageThreeDone set and hit 2,
	 * only stageOneDone clears and selection[0] is 2.
	 */
	@Override
	public boolean onDown( final MotionEvent event )
	{
		if ( gameEngine.manager != null )
        {
			if( ( (GameThread)gameEngine.manager ).stageZeroDone ||
				( (GameThread)gameEngine.manager ).stageOneDone ||
				( (GameThread)gameEngine.manager ).stageTwoDone ||
				( (GameThread)gameEngine.manager ).stageThreeDone ||
				( (GameThread)gameEngine.manager ).stageFourDone)
            {
                int hit = textureAllocator.gameController.onTouchDown( event );
				if( hit >= 0 )
				{
					if( ( (GameThread)gameEngine.manager ).stageZeroDone )
						( (GameThread)gameEngine.manager ).stageZeroDone = false;
					else if( ( (GameThread)gameEngine.manager ).stageOneDone )
						( (GameThread)gameEngine.manager ).stageOneDone = false;
					else if( ( (GameThread)gameEngine.manager ).stageTwoDone )
						( (GameThread)gameEngine.manager ).stageTwoDone = false;
					else if( ( (GameThread)gameEngine.manager ).stageThreeDone )
						( (GameThread)gameEngine.manager ).stageThreeDone = false;
					else if( ( (GameThread)gameEngine.manager ).stageFourDone )
						( (GameThread)gameEngine.manager ).stageFourDone = false;
					( (GameThread)gameEngine.manager ).selection[ 0 ] = hit;
					( (GameThread)gameEngine.manager ).state++;
            		return true;
				}
			}
        }
		return false;
	}
	/**
	 * In stages three and four GameController sees the fling first. If it declines, or in any
	 * other stage, GlobeRenderer handles the fling when present.
	 */
	@Override
	public boolean onFling( final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY )
	{
		if ( gameEngine.manager != null )
        {
			if( ( (GameThread)gameEngine.manager ).stageThreeDone ||
				( (GameThread)gameEngine.manager ).stageFourDone )
				if ( textureAllocator.gameController.onFling( event1, event2, velocityX, velocityY ) )
            		return true;
        }

		if ( ( textureAllocator != null ) && ( textureAllocator.globeRenderer != null ) )
			return textureAllocator.globeRenderer.onFling( event1, event2, velocityX, velocityY );
		else return false;
	}
	@Override
	public void onLongPress( final MotionEvent event ){}
	/**
	 * Same priority as onFling. GlobeRenderer receives only the two events, not the scroll
	 * distances.
	 */
	@Override
	public boolean onScroll( final MotionEvent event1, final MotionEvent event2, final float distanceX, final float distanceY )
	{
		if ( gameEngine.manager != null )
        {
			if( ( (GameThread)gameEngine.manager ).stageThreeDone ||
				( (GameThread)gameEngine.manager ).stageFourDone )
				if ( textureAllocator.gameController.onScroll( event1, event2, distanceX, distanceY ) )
            		return true;
        }
	
		if( ( textureAllocator != null ) && ( textureAllocator.globeRenderer != null ) )
			return textureAllocator.globeRenderer.onTouchDrag( event1, event2 );
		else return false;
	}

	/**
	 * GameController starts its text drag before GlobeRenderer records the press, and both receive
	 * every shown press.
	 */
	@Override
	public void onShowPress( final MotionEvent event )
	{
		if( ( textureAllocator != null ) && ( textureAllocator.gameController != null ) )
			textureAllocator.gameController.startTextDrag( event );

		if( ( textureAllocator != null ) && ( textureAllocator.globeRenderer != null ) )
			textureAllocator.globeRenderer.onTouchDown( event );
	}
	/**
	 * Returning false leaves taps to onSingleTapConfirmed, which runs once a double tap is ruled
	 * out.
	 */
	@Override
	public boolean onSingleTapUp( final MotionEvent event ){
		 return false;
	 }
	 
	/**
	 * Order: stop rendering, pause music, save progress, flag the thread as paused, wait, then
	 * call the framework.
	 */
	@Override
	protected void onPause() 
	{
		if(touchHandler != null)
			touchHandler.pauseRendering();

		if ( bgmPlayer != null && bgmPlayer.isPlaying() )
			bgmPlayer.pause();

		if ( menuBgmPlayer  != null && menuBgmPlayer.isPlaying() )
			menuBgmPlayer.pause();
		
		if ( resultBgmPlayer != null && resultBgmPlayer.isPlaying() )
			resultBgmPlayer.pause();

		if ( gameData != null )
		{
			final CountryData data = gameData;
			PrintWriter writer = null;
			OutputStream stream = null;
			try
			{
				// openFileOutput without append mode replaces the file, so every entry is
				// rewritten on each pause.
				stream = data.context.openFileOutput( data.fileName, MODE_PRIVATE );
				writer = new PrintWriter( new OutputStreamWriter( stream, "UTF-8" ) );
				writer.append( data.context.getString( R.string.sv_globe_tex ) + "\t" + data.textureMode + "\n" );
				writer.append( data.context.getString( R.string.sv_sound ) + "\t" + data.soundEnabled + "\n" );
				writer.append( data.context.getString( R.string.sv_screen_rotate ) + "\t" + data.screenRotation + "\n" );

				// The lists end at the first 0 entry
				for ( int i = 0; i < data.flagCollected.length && data.flagCollected[ i ] != 0; i++ )
					writer.append( data.context.getString( R.string.sv_un ) + "\t" + data.flagCollected[ i ] + "\n" );

				// Same rule as the flag list: heritageCollected {5, 9, 0, 7} writes only 5 and 9.
				for ( int i = 0; i < data.heritageCollected.length && data.heritageCollected[ i ] != 0; i++ )
					writer.append( data.context.getString( R.string.sv_heritage ) + "\t" + data.heritageCollected[ i ] + "\n" );

				writer.append( data.context.getString( R.string.sv_capital_best ) + "\t" + data.capitalBest + "\n" );
				writer.append( data.context.getString( R.string.sv_heritage_best ) + "\t" + data.heritageBest + "\n" );
			}
			catch ( final Exception exception )
			{
				// Unlike loading, a failed save is rethrown unchecked; the finally block still
				// closes the writer and stream first.
				throw new RuntimeException( exception );
			}
			finally
			{
				// Closing the PrintWriter flushes its buffered text into the stream before the
				// stream itself is closed.
				if ( writer != null )
					writer.close();
				if ( stream != null )
				{
					try
					{
						stream.close();
					}
					catch ( final IOException exception )
					{
					}
				}
			}
		}

		if(gameEngine.manager != null)
		{
			// Only sets a flag for the game thread to observe.
			gameEngine.manager.paused = true;
		}

		try
		{
			// Blocks the UI thread for one second after setting paused; an interrupt only
			// shortens the wait.
			Thread.sleep( 1000 );
		}
		catch ( final InterruptedException exception )
		{
			;
		}
				
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		// Rendering resumes before the game thread's onResume, the reverse of the order used in
		// onPause.
		if(touchHandler != null)
			touchHandler.resumeRendering();

		if(gameEngine.manager != null)
		{
			gameEngine.manager.onResume();
		}

		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Every event goes to the gesture detector first. When the detector reports it handled, such
	 * as an ACTION_UP that ends a consumed fling, the cleanup below is skipped and true is
	 * returned.
	 */
	@Override
	public boolean onTouchEvent( final MotionEvent event )
	{
		boolean consumed = false;
		if ( gestureDetector.onTouchEvent( event ) )
			consumed = true;
		else
		{
			switch ( event.getAction() )
			{
				// On finger lift, GameController ends its touch and GlobeRenderer's touching flag
				// is cleared before the default handling.
				case MotionEvent.ACTION_UP:
						if ( textureAllocator.gameController != null )
									textureAllocator.gameController.onTouchUp();
					if ( ( textureAllocator != null ) && ( textureAllocator.globeRenderer != null ) )
						textureAllocator.globeRenderer.touching = false;
					
					break;

				default:
					break;
			}

			return super.onTouchEvent( event );
		}

		return consumed;
	}
	
	/**
	 * Stays null unless onSetup assigns it; onCreate passes it to setContentView.
	 */
	public  FrameLayout contentLayout = null;
	
	/**
	 * Priority: a set stage-done flag gives the tap to GameController alone. A hit during an
	 * active question is consumed. Then the command bar is excluded. After that come, in order,
	 * the overlay, the header animation, the judge mark, the result skip and finally the globe.
	 */
	@Override
	public boolean onSingleTapConfirmed( final MotionEvent event )
	{
		if ( gameEngine.manager != null )
        {
			if( ( (GameThread)gameEngine.manager ).stageZeroDone ||
				( (GameThread)gameEngine.manager ).stageOneDone ||
				( (GameThread)gameEngine.manager ).stageTwoDone ||
				( (GameThread)gameEngine.manager ).stageThreeDone ||
				( (GameThread)gameEngine.manager ).stageFourDone)
				return textureAllocator.gameController.onSingleTapUp( event );

			// onTouchDown both tests and applies the hit here, so a hit is consumed; a miss falls
			// through to the checks below.
			if( ( (GameThread)gameEngine.manager ).questionActive && textureAllocator.gameController.onTouchDown( event ) >= 0 )
				return true;
			
		}
        
		// Taps in the bottom commandBarHeight pixels are ignored; with screenHeight 800 and
		// commandBarHeight 80, any y of 720 or more returns false.
		if ( ( textureAllocator != null ) && ( textureAllocator.gameController != null ) && event.getY() >= ( textureAllocator.screenHeight - textureAllocator.gameController.commandBarHeight ) )
			return false;

		// Dismissing the overlay also advances state by one.
		if ( ( (GameThread)gameEngine.manager ).overlayActive )
		{
			( (GameThread)gameEngine.manager ).overlayActive = false;
			( (GameThread)gameEngine.manager ).state++;

				// Dismissing the overlay advances state once and plays soundPlayer sound 1.
				soundPlayer.play( 1 );

			return true;
		}
		else if ( textureAllocator.resultRenderer.headerPanel.animating )
		{
			// A tap during the header animation jumps it to its end instead of reaching later
			// checks.
			textureAllocator.resultRenderer.headerPanel.skipToEnd();
			return true;
		}
		else
		{
			// Only a visible judge mark with effectType 2, 6 or 7 is cancelled. Other types fall
			// through to the result check. These two flag-setting branches still return false.
			if ( ( textureAllocator.judgeMark.visible ) && (
					( textureAllocator.judgeMark.effectType == 2 ) ||
					( textureAllocator.judgeMark.effectType == 6 ) ||
					( textureAllocator.judgeMark.effectType == 7 ) ) )
				textureAllocator.judgeMark.cancelled = true;
			else if ( ( textureAllocator.resultRenderer.showResult ) && !textureAllocator.resultRenderer.resultFinished )
				textureAllocator.resultRenderer.skipRequested = true;
			else if( ( textureAllocator != null ) && ( textureAllocator.globeRenderer != null ) )
				return textureAllocator.globeRenderer.onTap( event );
			
		}

		return false;
	}
    
    /**
     * Created and loaded in onCreate; onPause saves only while it is non-null.
     */
    public CountryData gameData = null;

}
