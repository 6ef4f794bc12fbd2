/*
 * Drives a started GameThread's private quiz logic directly through reflection, with no taps, and
 * checks grading, lives, score, help rewards, the order of heritage questions and the result
 * bonuses and rank. Each test builds a new Host and brings it to the title menu first, and the
 * @After method closes it so the app's threads do not outlive the test. call and set reach private
 * members, and Host.field reads them back for the assertions.
 */
package jp.co.belvadex.android.globes_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the quizzes rest on, on the started app at its title menu. */
@RunWith( RobolectricTestRunner.class )
public final class QuizRulesTest
{
	private Host host;

	@After
	public void close()
	{
		if ( host != null )
			host.close();
	}

	/**
	 * Invokes the first method declared on the object's runtime class with the given name and
	 * argument count. Inherited methods are not searched, and overloads with the same count are
	 * not told apart. Primitive arguments arrive boxed through the varargs and are unboxed by
	 * invoke. A missing name, or an exception thrown by the call, fails the test with an
	 * AssertionError.
	 */
	private static Object call( final Object owner, final String name, final Object... args )
	{
		try
		{
			for ( final Method method : owner.getClass().getDeclaredMethods() )
				if ( method.getName().equals( name ) && method.getParameterCount() == args.length )
				{
					method.setAccessible( true );
					return method.invoke( owner, args );
				}
			throw new AssertionError( name );
		}
		catch ( final ReflectiveOperationException exception )
		{
			throw new AssertionError( exception );
		}
	}

	/**
	 * Writes a field declared on the runtime class itself, so a field declared in a superclass is
	 * not found and the test fails with an AssertionError.
	 */
	private static void set( final Object owner, final String name, final Object value )
	{
		try
		{
			final java.lang.reflect.Field field = owner.getClass().getDeclaredField( name );
			field.setAccessible( true );
			field.set( owner, value );
		}
		catch ( final ReflectiveOperationException exception )
		{
			throw new AssertionError( exception );
		}
	}

	@Test
	public void gradingLivesHelpsAndQuestions()
	{
		host = new Host();
		assertTrue( host.toMenu() );
		final GameThread game = host.game();
		final ResultRenderer display = host.activity.textureAllocator.resultRenderer;
		display.lives = 3;

		// Grading by distance in metres: excellent within 300 km, good within 1000 km, else far.
		final float[] distances = { 300000f, 300001f, 1000000f, 1000001f, -1f };
		// Traced against the scores: 300000 m is excellent (100). 300001 m is good (+50, 150).
		// 1000000 m is still good because the limit is inclusive (200). 1000001 m is far, adds
		// nothing and takes a life (2). -1 also adds nothing and takes the last counted life (1).
		final int[] grades = { 6, 5, 5, 3, 1 };
		final int[] scores = { 100, 150, 200, 200, 200 };
		final int[] lives = { 3, 3, 3, 2, 1 };
		for ( int i = 0; i < distances.length; i++ )
		{
			call( game, "judge", distances[ i ] );
			assertEquals( grades[ i ], (int) Host.field( game, "grade" ) );
			assertEquals( scores[ i ], (int) Host.field( game, "score" ) );
			assertEquals( lives[ i ], display.lives );
		}
		// A help's time-up overrides any distance and costs no life.
		game.timeUp = true;
		call( game, "judge", 0f );
		// Time-up gives grade 2, and lives stay at 1, as they were after the table above.
		assertEquals( 2, (int) Host.field( game, "grade" ) );
		assertEquals( 1, display.lives );
		game.timeUp = false;

		// One help for each threshold passed since the question began (500 and 1000 here), and
		// none again for the same score.
		game.helpCount = 0;
		set( game, "helpScoreMark", 400 );
		set( game, "score", 1100 );
		// Worked example: the mark is 400 and the score 1100, so the thresholds 500 and 1000 are
		// both crossed and helpCount rises by 2. With the mark moved up to 1100, nothing lies
		// between mark and score, so the count stays at 2.
		call( game, "grantHelpRewards" );
		assertEquals( 2, game.helpCount );
		set( game, "helpScoreMark", 1100 );
		call( game, "grantHelpRewards" );
		assertEquals( 2, game.helpCount );

		// No site is asked twice before the list is used up.
		set( game, "mode", 1 );
		call( game, "startGame" );
		set( game, "rank", 1 );
		final int sites = host.activity.gameData.heritages.size();
		final Set<Integer> asked = new HashSet<>();
		// Asks exactly as many questions as there are sites. The set reaches the list's size only
		// when every index is different, so a single repeat fails the check.
		for ( int i = 0; i < sites; i++ )
		{
			call( game, "nextQuestion" );
			asked.add( Host.field( game, "selectedHeritageIndex" ) );
		}
		assertEquals( sites, asked.size() );
	}

	@Test
	public void resultBonusesAndRank()
	{
		host = new Host();
		assertTrue( host.toMenu() );
		final ResultRenderer display = host.activity.textureAllocator.resultRenderer;

		// 1000 + 2 x 10 + 1 x 5 + (40 - 20 s) x 10 + 3 x 20.
		assertEquals( 1285, display.showResult( 1000, 2, 1, 20000f, 3 ) );
		assertEquals( 4, (int) Host.field( display, "rankIndex" ) );
		// Totals are capped at 99999; the best rank starts at rank_s.
		assertEquals( 99999, display.showResult( 99999, 5, 0, 0f, 5 ) );
		assertEquals( 0, (int) Host.field( display, "rankIndex" ) );
		// Below rank_e is the lowest rank; an average over 40 s lowers the total.
		assertEquals( 380, display.showResult( 400, 0, 0, 42000f, 0 ) );
		assertEquals( 6, (int) Host.field( display, "rankIndex" ) );

		// A typewriter panel drawn before it has a size shows nothing and does not fail.
		final TextTexture panel = new TextTexture();
		panel.setText( 20, 0xffffffff, "Rank" );
		// The GL object is read from the allocator's private gl field.
		panel.draw( Host.field( host.activity.textureAllocator, "gl" ), 1.0f );
		assertTrue( panel.animating );
	}
}
