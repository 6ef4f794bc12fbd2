/*
 * Plays both quizzes end to end through taps on the running app. startQuiz taps a menu item and
 * waits for state 1004. toQuestion waits for state 2010 with input enabled. answer turns the globe
 * and taps its centre, and next taps through the prompts until the next question or the end. Every
 * helper polls the real game thread through host.runUntil, so each step waits for the state the
 * following one needs, and a helper called out of turn fails on its timeout. Help and abort
 * dialogs are found through Robolectric's ShadowAlertDialog and clicked with the main looper
 * drained.
 */
package jp.co.belvadex.android.globes_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.belvadex.android.globes_lite.R;

/** The two quizzes, help and abort, from the title menu. */
@RunWith( RobolectricTestRunner.class )
public final class QuizTest
{
	private Host host;

	@After
	public void close()
	{
		if ( host != null )
			host.close();
	}

	private GameThread game()
	{
		return host.game();
	}

	private GlobeRenderer globe()
	{
		return host.activity.textureAllocator.globeRenderer;
	}

	private int score()
	{
		return Host.field( game(), "score" );
	}

	private int lives()
	{
		return host.activity.textureAllocator.resultRenderer.lives;
	}

	private String text( final TextTexture panel )
	{
		// Reads the panel's fullText field rather than what has been drawn so far.
		return Host.field( panel, "fullText" );
	}

	/** From the title menu into the given quiz, up to its first question. */
	private void startQuiz( final int item )
	{
		host = new Host();
		assertTrue( host.toMenu() );
		host.tapRect( "menuRects", item );
		assertTrue( host.runUntil( () -> game().state == 1004, 30 ) );
	}

	private void toQuestion()
	{
		// It is not enough for the state to reach 2010. The question panel must also have stopped
		// animating, so its text is complete and a tap counts as an answer.
		assertTrue( host.runUntil( () -> game().state == 2010 && game().inputEnabled
				&& !host.activity.textureAllocator.resultRenderer.mainPanel.animating, 60 ) );
	}

	/** Turns the globe so the target lies the given degrees of latitude off the centre, and taps the centre. */
	private void answer( final float degreesOff )
	{
		// dragOverlay holds the target's yaw and pitch. Turning the globe by their negatives
		// brings the target under the screen centre, and degreesOff shifts it north or south. One
		// degree of latitude is about 111 km, so 5 gives about 556 km (good) and 60 about 6670 km
		// (far).
		final HaloRenderer target = globe().dragOverlay;
		globe().animateTo( -target.yaw, -target.pitch - degreesOff, 100 );
		// The result is ignored. If the globe is still turning after 10 steps, the tap goes ahead
		// anyway.
		host.runUntil( () -> !globe().animating, 10 );
		host.tap( Host.WIDTH / 2, Host.HEIGHT / 2 );
	}

	/** Taps through the prompts after an answer, until the next question or the game's end. */
	private void next()
	{
		// First waits for a prompt or the end (state 9000 and up). Then, while a prompt shows, it
		// taps the centre and waits for another prompt, the next question (2010) or the end.
		assertTrue( host.runUntil( () -> game().overlayActive || game().state >= 9000, 60 ) );
		while ( game().overlayActive && game().state < 9000 )
		{
			host.tap( Host.WIDTH / 2, Host.HEIGHT / 2 );
			host.runUntil( () -> game().overlayActive || game().state == 2010 || game().state >= 9000, 60 );
		}
	}

	private AlertDialog dialog()
	{
		// Runs 200 steps so the dialog opened by the previous tap exists before the latest one is
		// fetched.
		host.run( 200 );
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click( final AlertDialog dialog, final int button )
	{
		dialog.getButton( button ).performClick();
		// Drains the main looper so the button's listener has run before the next assertion.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void capitalQuiz()
	{
		startQuiz( 0 );
		assertTrue( host.activity.textureAllocator.resultRenderer.showStart );
		assertEquals( host.activity.getString( R.string.start_capital ),
				text( host.activity.textureAllocator.resultRenderer.headerPanel ) );
		host.tap( Host.WIDTH / 2, Host.HEIGHT / 2 );

		toQuestion();
		final ListItem country = (ListItem) host.activity.gameData.countryList.get( Host.<Integer>field( game(), "capitalIndex" ) );
		assertTrue( text( host.activity.textureAllocator.resultRenderer.mainPanel ).contains( country.label ) );
		answer( 0 );
		assertTrue( host.runUntil( () -> game().overlayActive, 30 ) );
		// A tap with the target exactly under the centre is excellent: 100 points, and the
		// country's flag becomes collected.
		assertEquals( 100, score() );
		assertTrue( host.activity.gameData.isFlagAvailable( country.itemId ) );
		next();

		// A second excellent answer in a row makes a combo of 2, worth 2 x 20.
		toQuestion();
		answer( 0 );
		next();
		// 100 for the first answer, plus 100 and a combo bonus of 2 × 20 for the second, makes
		// 240.
		assertEquals( 240, score() );

		// Three far answers cost the three lives and end the game.
		for ( int life = 3; life > 0; life-- )
		{
			toQuestion();
			answer( 60 );
			next();
			assertEquals( life - 1, lives() );
		}
		// The finish screen, then the results with their bonuses, total and rank.
		assertTrue( host.runUntil( () -> game().overlayActive, 60 ) );
		host.tap( Host.WIDTH / 2, Host.HEIGHT / 2 );
		assertTrue( host.runUntil( () -> host.activity.textureAllocator.resultRenderer.showResult, 60 ) );
		final int total = Host.field( host.activity.textureAllocator.resultRenderer, "finalScore" );
		assertTrue( total > 240 );
		// Each tap waits for either the menu (state 104) or the next prompt of the result screens,
		// so the loop walks through them one prompt at a time.
		while ( game().state != 104 )
		{
			host.tap( Host.WIDTH / 2, Host.HEIGHT / 2 );
			host.runUntil( () -> game().state == 104 || game().overlayActive, 30 );
		}
		// The best score stored after a finished game is exactly the result screen's total.
		assertEquals( total, host.activity.gameData.capitalBest );
	}

	@Test
	public void heritageQuiz()
	{
		startQuiz( 1 );
		assertEquals( host.activity.getString( R.string.start_heritage ),
				text( host.activity.textureAllocator.resultRenderer.headerPanel ) );
		host.tap( Host.WIDTH / 2, Host.HEIGHT / 2 );

		toQuestion();
		final RecordItem site = (RecordItem) host.activity.gameData.heritages.get( Host.<Integer>field( game(), "selectedHeritageIndex" ) );
		assertTrue( text( host.activity.textureAllocator.resultRenderer.mainPanel ).contains( site.name ) );
		// About 550 km off: a good answer.
		answer( 5 );
		assertTrue( host.runUntil( () -> game().overlayActive, 30 ) );
		// An answer about 550 km off is good and worth 50.
		assertEquals( 50, score() );
		assertTrue( host.activity.gameData.isHeritageAvailable( (short) site.id ) );
		next();

		// No tap before the timer runs out costs a life.
		toQuestion();
		// Deliberately no tap. The wait ends when the timer moves the state past 2010.
		assertTrue( host.runUntil( () -> game().state > 2010, 120 ) );
		next();
		assertEquals( 2, lives() );
		// Unchanged at 50: a timeout scores nothing.
		assertEquals( 50, score() );
	}

	@Test
	public void helpAndAbort()
	{
		startQuiz( 0 );
		host.tap( Host.WIDTH / 2, Host.HEIGHT / 2 );
		toQuestion();
		answer( 0 );
		next();
		assertEquals( 100, score() );

		// Help, Yes: the answer is revealed, a help is used, no life is lost.
		toQuestion();
		final ListItem country = (ListItem) host.activity.gameData.countryList.get( Host.<Integer>field( game(), "capitalIndex" ) );
		// touchRects index 15 is the help button and 14 the abort button, as used below.
		host.tapRect( "touchRects", 15 );
		click( dialog(), DialogInterface.BUTTON_POSITIVE );
		assertTrue( host.runUntil( () -> game().overlayActive, 30 ) );
		assertEquals( 2, game().helpCount );
		assertEquals( 3, lives() );
		// After a help, the main panel shows the country's detail label.
		assertEquals( country.detail.label, text( host.activity.textureAllocator.resultRenderer.mainPanel ) );
		next();

		// Abort, No: back to the question with the timer running.
		toQuestion();
		host.tapRect( "touchRects", 14 );
		final AlertDialog abort = dialog();
		// While the abort dialog is open the countdown is off, and No switches it back on without
		// leaving the question.
		assertFalse( host.activity.textureAllocator.resultRenderer.timerCountdown );
		click( abort, DialogInterface.BUTTON_NEGATIVE );
		assertTrue( host.activity.textureAllocator.resultRenderer.timerCountdown );
		assertEquals( 2010, game().state );

		// Abort, Yes: back at the menu, the score not stored.
		host.tapRect( "touchRects", 14 );
		click( dialog(), DialogInterface.BUTTON_POSITIVE );
		assertTrue( host.runUntil( () -> game().state == 104, 60 ) );
		// capitalBest is still 0 because an aborted game does not store its score.
		assertEquals( 0, host.activity.gameData.capitalBest );
	}
}
