/*
 * Draws a 2D overlay on top of a GL10 scene and animates it from frame time: a start or main
 * background, a pie-style countdown timer painted into a Bitmap and re-uploaded every frame, life
 * icons, two rows of bitmap-font digits, a sliding "+N" label, a growing combo label, and a result
 * panel whose total counts up before a rank badge appears. loadTextures records the texture sizes
 * that setSize, layout and updateRankBuffers build their geometry from, so it has to run before
 * them. setSize stores screenWidth and screenHeight, which layout, showResult and every draw path
 * read. draw is then called once per frame; it reads the uptime clock, updates lastTime and
 * frameDelta, and passes frameTime to the add-score, combo and result state machines. Callers
 * steer it through the public show flags, comboState, skipRequested, showAddScore and showResult.
 */
package jp.co.belvadex.android.globes_common;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.FloatMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.belvadex.android.GlobalState;
import jp.co.belvadex.android.globes_lite.R;

public final class ResultRenderer {
	public TextTexture3 timeLabel;
	public TextTexture  headerPanel;
	public TextTexture  mainPanel;
	public TextTexture3 addScoreLabel;
	private TextTexture3 comboLabel;
	/**
	 * The 19 result-panel labels, indexed by the RESULT_LABEL_* constants or by plain numbers.
	 * Titles and values share rows: 0/1 current points, 2 the bonus heading, 3-14 four bonus rows
	 * of three labels each, 15/16 total, 17 rank and 18 the header title.
	 */
	private TextTexture3[] labels;

	/**
	 * A GL texture name generated apart from the textures array; draw refills it from timerBitmap
	 * on every frame the timer is shown.
	 */
	private int timerTextureID;
	private float panelLeft;
	public float mainTop;
	/**
	 * Height of the bar drawn across the top of the result screen; label 18 is centred vertically
	 * inside it.
	 */
	private float headerHeight;
	private float panelWidth;
	public float mainHeight;
	private float timerCenterX;
	private float timerCenterY;
	/**
	 * Converts timer texture pixels to screen pixels so the dial spans a fixed fraction of the
	 * screen width.
	 */
	private float timerScale;
	private float addScoreAlpha;
	private float iconScale;
	private int iconOffsetX;
	private int iconOffsetY;
	private int iconSpacing;
	private float comboAlpha;
	private float starTexWidth;
	private float starTexHeight;
	private float fontTexWidth;
	private float fontTexHeight;
	/**
	 * Horizontal step between score digits: 20 font-texture pixels times scaleFactor, which is
	 * also the width of each digit quad.
	 */
	private float digitAdvance;
	private float labelOffset;
	/**
	 * Ratio of the screen to a 480-wide portrait or 451-tall landscape reference; every
	 * font-texture measurement is multiplied by it.
	 */
	private float scaleFactor;
	private float frameTexWidth;
	/**
	 * Opacity of the result panel, its labels except the title, and the separator lines; runs 0 to
	 * 1 in result state 2.
	 */
	private float fadeAlpha;
	private float bannerX;
	private float bannerY;
	private float bannerScale;
	/**
	 * The rank badge is drawn at bannerStartScale when it appears and shrinks to bannerEndScale in
	 * result state 6.
	 */
	private float bannerEndScale;
	private float bannerStartScale;
	/**
	 * alphaOuter is the opacity of the rank image; alphaInner is the opacity of the additive glow
	 * drawn beneath it for ranks 0 to 2.
	 */
	private float alphaOuter;
	private float alphaInner;

	private FloatBuffer timerVertices;
	private FloatBuffer timerTexCoords;
	private FloatBuffer starVertices;
	private FloatBuffer bannerVertices;
	/**
	 * Two texture-coordinate sets for the point texture, each covering one 64-pixel-wide cell;
	 * drawLifeIcons picks between them per icon.
	 */
	private FloatBuffer[] barTexCoords;
	/**
	 * Index 0 is the digit quad and index 1 the wider quad for the two row captions; both are
	 * built in setSize.
	 */
	private FloatBuffer[] labelVertices;
	/**
	 * Indices 0-9 select the digit glyphs and 10-11 the two row captions in the font texture, all
	 * filled in setSize.
	 */
	private FloatBuffer[] digitTexCoords;
	/**
	 * Index 0 maps the rank image, index 1 the glow layer one cell row below it; updateRankBuffers
	 * fills index 1 only for ranks 0 to 2.
	 */
	private FloatBuffer[] bannerTexCoords;

	private Bitmap timerBitmap;
	private Canvas timerCanvas;
	private Paint timerPaint;
	private int timerTexWidth;
	private int timerTexHeight;
	private int pointTexWidth;
	private int panelWidthPx;
	private int panelHeightPx;

	private int panelLeftPx;
	private int panelTopPx;

	/**
	 * Each of these counts the steps of one animation; the matching code in draw or drawResult
	 * advances it and resets its start time.
	 */
	private int addScoreState;
	public int comboState;
	private int resultState;

	private long addScoreStart;
	private long comboStart;
	private long stateStart;

	private float addScoreFrom;
	private float addScoreTo;

	/**
	 * Score shown in the first digit row; targetScore feeds the second. The setters clamp both to
	 * 99999 so five digit slots are enough.
	 */
	private int displayScore;
	private int targetScore;

	public int screenWidth;
	public int screenHeight;
	private Resources resources;

	public int[] textures;
	/**
	 * Uptime of the previous draw call. frameDelta is the gap between draw calls, so it also
	 * covers frames where the timer or result was hidden.
	 */
	public long lastTime;
	private long frameTime;
	private long frameDelta;
	/**
	 * Fraction of the timer still left, 1 full to 0 empty; while timerCountdown is true draw
	 * subtracts frameDelta / timerDuration every frame and stops at 0.
	 */
	public float timerProgress;
	/**
	 * Length of a full sweep in the same milliseconds as frameDelta; with 30000, a 16 ms frame
	 * removes about 0.00053 of progress.
	 */
	public float timerDuration;
	public boolean timerCountdown;

	public boolean showMain;
	public boolean showStart;
	public boolean showTimer;
	public boolean showAddScore;
	public boolean showCombo;
	public boolean showResult;

	public float startBgX;
	public float startBgY;

	public int comboCount;
	public int lives;

	public float startBgWidth;
	public float startBgHeight;
	public float startBgBottom;

	private int finalScore;
	private int currentScore;
	/**
	 * Rank chosen by updateRankBuffers, 0 for the highest threshold to 6 below all of them; values
	 * up to 2 also get the glow layer.
	 */
	private int rankIndex;
	/**
	 * Right-hand inset used to right-align the total value each time its text changes during the
	 * count-up.
	 */
	private int sideMargin;

	/**
	 * comboFinished becomes true when the combo label has finished growing; resultFinished when
	 * drawResult reaches its final state.
	 */
	public boolean comboFinished;
	public boolean resultFinished;
	private boolean showBanner;
	/**
	 * When set by a caller while the result is still animating, the next drawResult jumps every
	 * animated value to its end state.
	 */
	public boolean skipRequested;

	/**
	 * Needs GlobalState.activity to exist, since resources are fetched here. Only the label
	 * objects are made now; their textures are created later in showResult, showAddScore and the
	 * combo animation.
	 */
	public ResultRenderer() {
		timerBitmap  = null;
		timerCanvas  = null;
		timerPaint   = new Paint();
		resources    = GlobalState.activity.getResources();
		showAddScore = false;
		showCombo    = false;
		showResult   = false;
		timeLabel    = new TextTexture3();
		headerPanel  = new TextTexture();
		mainPanel    = new TextTexture();
		addScoreLabel = new TextTexture3();
		comboLabel    = new TextTexture3();
		labels = new TextTexture3[RESULT_LABEL_COUNT];
		for(int i = 0; i < labels.length; i++) {
			labels[i] = new TextTexture3();
		}
		displayScore = 0;
		targetScore = 0;
	}

	/**
	 * Advances the result animation by at most one state per call, then draws the header bar, the
	 * faded panel, the labels, two separators and, once visible, the rank badge. Sequence: set up,
	 * wait 500 ms, fade in over one second, wait 500 ms, count up over two seconds, show the
	 * badge, shrink it over 500 ms, fade in the glow over 500 ms for ranks 0-2, then finish.
	 */
	private void drawResult(GL10 gl) {
		switch(resultState) {
		case 0:
			resultState++;
			this.fadeAlpha = 0.0f;
			showBanner = false;
			stateStart  = frameTime;
			bannerStartScale = 3.0f;
			bannerEndScale  = 1.2f;
			break;
		case 1:
			// State 1 only waits; stateStart was set in state 0, so the panel stays invisible for
			// the first 500 ms.
			if(frameTime - stateStart >= 500) {
				resultState++;
			}
			break;
		case 2:
			// The fade is accumulated from frameDelta rather than measured from stateStart, so it
			// completes after about one second of drawn frames.
			this.fadeAlpha += (float) frameDelta / 1000 / 1.0f;
			if(fadeAlpha >= 1.0f) {
				resultState++;
				this.fadeAlpha = 1.0f;
				stateStart  = frameTime;
			}
			break;
		case 3:
			if(frameTime - stateStart >= 500) {
				resultState++;
				stateStart = frameTime;
			}
			break;
		case 4:
			{
				// Interpolates from the base score across two seconds. With currentScore 1000,
				// finalScore 3000 and 1000 ms elapsed: 1000 + 2000 × 0.5 = 2000. currentScore is
				// not changed here, so the start point stays fixed.
				int score = (int)(currentScore
							 + (float)(finalScore - currentScore)
							 * (((float)(frameTime - stateStart) / 1000) / 2.0f));
				// Sound 0 is played on every frame this state runs, which is every step of the
				// count.
				GlobalState.activity.soundPlayer.play(0);
				// If finalScore is not above currentScore, the first frame already satisfies this
				// and the label jumps straight to the total.
				if(score >= finalScore) {
					score = finalScore;
					resultState++;
				}
				labels[RESULT_LABEL_TOTALSCORENUM].setText(String.valueOf(score));
				labels[RESULT_LABEL_TOTALSCORENUM].redraw();
				labels[RESULT_LABEL_TOTALSCORENUM].x = panelLeftPx + panelWidthPx - sideMargin - labels[RESULT_LABEL_TOTALSCORENUM].width;
			}
			break;
		// Starts the badge at full opacity and at its large start scale; stateStart restarts the
		// clock for the shrink.
		case 5:
			resultState++;
			showBanner = true;
			alphaOuter = 1.0f;
			alphaInner = 0.0f;
			bannerScale = bannerStartScale;
			stateStart  = frameTime;
			break;
		case 6:
			{
				float progress = (float)(frameTime - stateStart) / 500;
				if(progress >= 1.0f) {
					resultState++;
					progress = 1.0f;
					stateStart  = frameTime;
				}
				// The banner shrinks from bannerStartScale to bannerEndScale. Example: at progress 0.5, 1.2
				// + 1.8 × 0.5 = 2.1.
				bannerScale = bannerEndScale
				            + ((bannerStartScale - bannerEndScale) * (1.0f - progress));
			}
			break;
		case 7:
			// Ranks above 2 have no glow layer, so they skip the fade and finish on the next call.
			if(rankIndex <= 2) {
				alphaInner = (float)(frameTime - stateStart) / 500;
				if(alphaInner >= 1.0f) {
					resultState++;
					alphaInner = 1.0f;
				}
			}
			else {
				resultState++;
			}
			break;
		// Any state past 7, including 100 set by a skip, marks the result as finished.
		default:
			resultFinished = true;
			break;
		}
		// Jumps to the end values in one step. The total label is rewritten only when finalScore
		// is above the base score; otherwise it keeps its current text.
		if(!resultFinished && skipRequested) {
			resultState = 100;
			fadeAlpha = 1.0f;
			showBanner = true;
			bannerScale = bannerEndScale;
			alphaOuter = 1.0f;
			if(rankIndex <= 2) {
				alphaInner = 1.0f;
			}
			if(currentScore < finalScore) {
				currentScore = finalScore;
				labels[RESULT_LABEL_TOTALSCORENUM].setText(String.valueOf(currentScore));
				labels[RESULT_LABEL_TOTALSCORENUM].redraw();
				labels[RESULT_LABEL_TOTALSCORENUM].x = panelLeftPx + panelWidthPx - sideMargin - labels[RESULT_LABEL_TOTALSCORENUM].width;
			}
		}
		// Standard alpha blending for the coloured quads and labels; the banner code switches to
		// additive blending later for the glow.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable (GL10.GL_BLEND);
		gl.glDisable(GL10.GL_LIGHTING);
		int  color = resources.getColor(R.color.menu_title_bar);
		float r = (float) Color.red(color)   / 255;
		float g = (float) Color.green(color) / 255;
		float b = (float) Color.blue(color)  / 255;
		float a = (float) Color.alpha(color) / 255;
		// The header bar uses the colour's own alpha, while the panel quad below has it multiplied
		// by fadeAlpha.
		GameController.drawColoredQuad(gl, 0, 0, screenWidth, headerHeight, r, g, b, a);
		a *= this.fadeAlpha;
		GameController.drawColoredQuad(gl, panelLeftPx, panelTopPx, panelLeftPx + panelWidthPx, panelTopPx + panelHeightPx, r, g, b, a);

		for(int i = 0; i < labels.length; i++) {
			// The rank label appears only together with the badge; label 18 sits in the unfaded
			// header bar, so it is drawn fully opaque.
			if(i != RESULT_LABEL_RANK || showBanner) {
				float alpha = fadeAlpha;
				if(i == RESULT_LABEL_TITLE) {
					alpha = 1.0f;
				}
				labels[i].draw(gl, alpha);
			}
		}
		color = resources.getColor(R.color.game_res_font);
		r = (float) Color.red(color)   / 255;
		g = (float) Color.green(color) / 255;
		b = (float) Color.blue(color)  / 255;
		a = (float) Color.alpha(color) / 255;
		a *= this.fadeAlpha;

		// separator lines between the label groups
		float y = labels[RESULT_LABEL_NOWPOINTTITLE].y
				+ labels[RESULT_LABEL_NOWPOINTTITLE].height;
		// Centres a 2-pixel line in the gap between the bottom of label 0 and the top of label 2.
		// With that bottom at 100 and label 2 at 120: y = 100 + (120 − 100 − 2) / 2 = 109, so the
		// line covers 109 to 111.
		y += (labels[RESULT_LABEL_BONUSTITLE].y - y - 2) / 2;
		GameController.drawColoredQuad(gl, panelLeftPx + (panelWidthPx * 0.02f), y                      ,
				                panelLeftPx + (panelWidthPx * 0.98f), y                     + 2, r, g, b, a);

		y = labels[RESULT_LABEL_AVETIMETITLE].y
				+ labels[RESULT_LABEL_AVETIMETITLE].height;
		// Same centring for the gap between the average-time row (label 12) and the total row
		// (label 15); both lines run from 2% to 98% of the panel width.
		y += (labels[RESULT_LABEL_TOTALSCORETITLE].y - y - 2) / 2;
		GameController.drawColoredQuad(gl, panelLeftPx + (panelWidthPx * 0.02f), y                      ,
				                panelLeftPx + (panelWidthPx * 0.98f), y                     + 2, r, g, b, a);

		// Resets the projection to the y-down screen orthographic view and places the badge quad,
		// which is centred on the origin, at bannerX/bannerY with the current animated scale.
		if(showBanner) {
			gl.glPushMatrix();
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(0.0f, screenWidth, screenHeight, 0.0f, -1.0f, 1.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glTranslatef(bannerX, bannerY, 0.0f);
			gl.glScalef(bannerScale, bannerScale, 1.0f);

			// The glow is drawn first with GL_ONE as the destination factor, so it adds light to
			// what is behind it; the rank image then goes on top with ordinary blending.
			if(rankIndex <= 2) {
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bannerVertices);

				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
				gl.glColor4f(1, 1, 1, alphaInner);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_STAR]);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, bannerTexCoords[1]);

				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glEnable(GL10.GL_TEXTURE_2D);

				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glEnable(GL10.GL_BLEND);

				gl.glDisable(GL10.GL_LIGHTING);

				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			}

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bannerVertices);

			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColor4f(1, 1, 1, alphaOuter);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_STAR]);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, bannerTexCoords[0]);

			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glEnable(GL10.GL_TEXTURE_2D);

			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL10.GL_BLEND);

			gl.glDisable(GL10.GL_LIGHTING);

			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

			gl.glPopMatrix();
		}
	}

	/**
	 * Picks the rank from the resource thresholds and builds the badge quad and texture
	 * coordinates for it. Must run after label 17 has its final y and height, since bannerY comes
	 * from them. New direct buffers are allocated on every call.
	 */
	private void updateRankBuffers(int score) {
		float scale;
		// Scale and x position are given against a 480-wide portrait or 854-wide landscape
		// reference, so the badge keeps its place across screen widths.
		if(GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			scale = (float)screenWidth / 480;
			bannerX = screenWidth * 329.0f / 480.0f;
		}
		else {
			scale = (float)screenWidth / 854;
			bannerX = screenWidth * 531.0f / 854.0f;
		}
		// The quad's half size is 51 × scale, so at a badge scale of 1 its bottom edge would sit
		// level with the bottom of the rank label.
		bannerY = labels[RESULT_LABEL_RANK].y + labels[RESULT_LABEL_RANK].height - (51 * scale);

		bannerVertices = ByteBuffer.allocateDirect(
				4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		bannerTexCoords = new FloatBuffer[2];
		for(int i = 0; i < bannerTexCoords.length; i++) {
			bannerTexCoords[i] = ByteBuffer.allocateDirect(
					8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}

		int rank;
		// Thresholds are tested from best to worst and the first one the score reaches wins; a
		// score below rank_e gets rank 6.
		if(score >= resources.getInteger(R.integer.rank_s)) {
			rank = 0;
		}
		else if(score >= resources.getInteger(R.integer.rank_a)) {
			rank = 1;
		}
		else if(score >= resources.getInteger(R.integer.rank_b)) {
			rank = 2;
		}
		else if(score >= resources.getInteger(R.integer.rank_c)) {
			rank = 3;
		}
		else if(score >= resources.getInteger(R.integer.rank_d)) {
			rank = 4;
		}
		else if(score >= resources.getInteger(R.integer.rank_e)) {
			rank = 5;
		}
		else {
			rank = 6;
		}
		float x;
		float y;
		// The rank texture holds 102-pixel cells: ranks 0-4 across the top row, ranks 5 and 6 in
		// the second row under ranks 3 and 4.
		switch(rank) {
		case 0: 
			x =   0.0f;
			y =   0.0f;
			break;
		case 1: 
			x = 102.0f;
			y =   0.0f;
			break;
		case 2: 
			x = 204.0f;
			y =   0.0f;
			break;
		case 3: 
			x = 306.0f;
			y =   0.0f;
			break;
		case 4: 
			x = 408.0f;
			y =   0.0f;
			break;
		case 5: 
			x = 306.0f;
			y = 102.0f;
			break;
		default: 
			x = 408.0f;
			y = 102.0f;
			break;
		}
		// Converts the cell's pixel corners to 0-1 texture coordinates. For rank 1 on a
		// 512-pixel-wide texture, u runs from 102/512 ≈ 0.199 to 204/512 ≈ 0.398.
		float x2 = (x + 102) / starTexWidth;
		float y2 = (y + 102) / starTexHeight;
		x    /= starTexWidth;
		y    /= starTexHeight;
		// The order (x,y), (x,y2), (x2,y), (x2,y2) matches the vertex order below, so the strip's
		// corners line up with the cell's corners.
		bannerTexCoords[0].put(0, x);
		bannerTexCoords[0].put(1, y);
		bannerTexCoords[0].put(2, x);
		bannerTexCoords[0].put(3, y2);
		bannerTexCoords[0].put(4, x2);
		bannerTexCoords[0].put(5, y);
		bannerTexCoords[0].put(6, x2);
		bannerTexCoords[0].put(7, y2);
		if(rank <= 2) {
			// the additive layer lies one row below the rank image
			float yInner  = y  + 102.0f / starTexHeight;
			// For ranks 0-2 this row starts at 102 pixels, under the rank images and left of the
			// rank 5 and 6 cells at x 306 and 408, so the cells do not overlap.
			float y2Inner = y2 + 102.0f / starTexHeight;
			bannerTexCoords[1].put(0, x);
			bannerTexCoords[1].put(1, yInner);
			bannerTexCoords[1].put(2, x);
			bannerTexCoords[1].put(3, y2Inner);
			bannerTexCoords[1].put(4, x2);
			bannerTexCoords[1].put(5, yInner);
			bannerTexCoords[1].put(6, x2);
			bannerTexCoords[1].put(7, y2Inner);
		}

		// At scale 1 the quad is 102 pixels wide, the same as a texture cell; the vertices run
		// from −halfSize to +halfSize around the origin so the badge scales about its centre.
		float halfSize = 51 * scale;
		bannerVertices.put( 0, -halfSize);
		bannerVertices.put( 1, -halfSize);
		bannerVertices.put( 2, 0.0f);
		bannerVertices.put( 3, -halfSize);
		bannerVertices.put( 4, halfSize);
		bannerVertices.put( 5, 0.0f);
		bannerVertices.put( 6, halfSize);
		bannerVertices.put( 7, -halfSize);
		bannerVertices.put( 8, 0.0f);
		bannerVertices.put( 9, halfSize);
		bannerVertices.put(10, halfSize);
		bannerVertices.put(11, 0.0f);

		// Stored last; drawResult reads rankIndex to decide whether the glow layer is drawn and
		// faded in.
		rankIndex = rank;
	}

	/**
	 * Draws three icons side by side. One icon per life left uses cell 0 and the rest use cell
	 * 1, so 3 or more lives fill all three.
	 */
	private void drawLifeIcons(GL10 gl) {
		// Draws in screen coordinates under the projection that draw has already set up for the
		// overlay.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_POINT]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, starVertices);

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable (GL10.GL_BLEND);
		gl.glDisable(GL10.GL_LIGHTING);

		for(int i = 0; i < 3; i++) {
			int j = (lives > i) ? 0 : 1;
			// The modelview is reset for each icon so the translations do not add up; icon i sits
			// iconSpacing × i to the right of the first.
			gl.glLoadIdentity();
			gl.glTranslatef(iconOffsetX + (iconSpacing * i), iconOffsetY, 0.0f);
			gl.glScalef(iconScale, iconScale, 1.0f);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,
					barTexCoords[j]);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
	}

	/**
	 * Draws two right-aligned numbers from the font texture: displayScore on the first row and
	 * targetScore one spacing below, each preceded by its caption glyph. Values above 99999 are
	 * clamped locally so they fit five slots.
	 */
	private void drawScoreDigits(GL10 gl) {
		int n = displayScore;
		int m = targetScore;
		float offsetX;
		float offsetY;
		float spacing;
		// The digit loop runs from d = digitCount down to 0, so 3 gives four slots; a value above
		// 9999 in either row adds a fifth and moves both rows left to make room.
		int digitCount = 3;
		if(n > 99999) {
			n = 99999;
		}
		if(m > 99999) {
			m = 99999;
		}
		// Portrait positions scale with an 825-pixel-tall, 480-wide reference and landscape with
		// 451 × 854; the row spacing is 52 reference pixels in both.
		if(GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			offsetX = screenWidth  * 330 / 480.0f;
			offsetY = screenHeight *  74 / 825;
			spacing = screenHeight *  52 / 825.0f;
			if(displayScore > 9999 || targetScore > 9999) {
				offsetX -= digitAdvance;
				digitCount++;
			}
		}
		else {
			offsetX = screenWidth  * 316 / 854.0f;
			offsetY = screenHeight *  68 / 451;
			spacing = screenHeight *  52 / 451.0f;
			if(displayScore > 9999 || targetScore > 9999) {
				offsetX -= digitAdvance *  0.5f;
				digitCount++;
			}
		}

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_FONT]);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable (GL10.GL_BLEND);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatef(offsetX, offsetY, 0.0f);
		// The two captions use the wider quad, one per row at the same x, with texture cells 10
		// and 11.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, labelVertices[1]);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, digitTexCoords[10]);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glLoadIdentity();
		gl.glTranslatef(offsetX, offsetY + spacing, 0.0f);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, digitTexCoords[11]);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		// Digits start 55 reference pixels to the right of the captions.
		offsetX += 55 * scaleFactor;
		
		// The digit quad spans −labelOffset to 0 in y, so the translated point is the bottom edge
		// of each glyph.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, labelVertices[0]);
		for(int i = 0; i < 2; i++) {
			float offsetX2 = offsetX;
			boolean digitShown = false;
			// Peels off digits from the highest place down. For 4321 with four slots: 4 (rest
			// 321), 3, 2, 1.
			for(int d = digitCount; d >= 0; d--) {
				int scale;
				switch(d) {
				case 1:
					scale = 10;
					break;
				case 2:
					scale = 100;
					break;
				case 3:
					scale = 1000;
					break;
				case 4:
					scale = 10000;
					break;
				default:
					scale = 1;
					break;
				}
				// A slot with a leading zero is left empty but its width is still stepped over,
				// which keeps the number right-aligned: 42 in four slots draws in the third and
				// fourth. The ones slot is drawn even for 0.
				int j = n / scale;
				n -= (scale * j);
				// leading zeros are skipped
				if(digitShown || j > 0 || d == 0) {
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,
							digitTexCoords[j]);
					gl.glLoadIdentity();
					gl.glTranslatef(offsetX2, offsetY, 0.0f);
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					digitShown = true;
				}
				offsetX2 += digitAdvance;
			}
			// The second pass reuses the same x start, one row lower, with the target value.
			offsetY += spacing;
			n = m;
		}
	}

	/**
	 * Computes the bonus breakdown and total, fills and places the 19 panel labels, chooses the
	 * rank and restarts the result animation. Returns the total after clamping. The count-up in
	 * drawResult runs from baseScore to that total.
	 */
	public final int showResult(int baseScore,
						int excellentCount,
						int goodCount,
						float aveTime,
						int comboMax) {
		// Clamped before use, so both the panel text and the count-up start point stay within five
		// digits.
		if(baseScore > 99999) {
			baseScore = 99999;
		}
		int excellentBonus = resources.getInteger(R.integer.score_bonus_excellent_count) * excellentCount;
		int goodBonus = resources.getInteger(R.integer.score_bonus_good_count) * goodCount;
		// aveTime is in milliseconds: each second under 40 earns the per-second bonus. 25000 gives
		// 15 seconds' worth; above 40000 the bonus is negative, and the int cast drops the
		// fraction toward zero.
		int timeBonus = (int)((40000 - aveTime) / 1000 * resources.getInteger(R.integer.score_bonus_ave_sec));
		int comboBonus = resources.getInteger(R.integer.score_bonus_combo_max) * comboMax;
		int totalScore = baseScore
					   + excellentBonus
					   + goodBonus
					   + timeBonus
					   + comboBonus;
		// Only the upper bound is enforced; negative bonuses can make the total lower than the
		// base score.
		if(totalScore > 99999) {
			totalScore = 99999;
		}
		currentScore = baseScore;
		finalScore = totalScore;

		int color = resources.getColor(R.color.game_res_font);
		int labelSize;
		int totalSize;
		int rankSize;
		int size;
		int v1;
		int v2;
		int v3;
		int v4;
		int v5;
		int v6;
		int h1;
		int h2;
		int h3;
		// Keeps one digit after the decimal point, when there is at least one: "12.345" has its
		// point at index 2, so substring(0, 4) gives "12.3".
		String aveTimeStr = String.valueOf((float)aveTime / 1000);
		if(aveTimeStr.lastIndexOf('.') >= 0
		   && aveTimeStr.length() - aveTimeStr.lastIndexOf('.') > 1) {
			aveTimeStr = aveTimeStr.substring(0, aveTimeStr.lastIndexOf('.') + 2);
		}
		// Array order must match the label indices. Index 16 starts at baseScore because the
		// count-up in drawResult replaces it with the running total.
		String[] s = new String[] {
				resources.getString(R.string.result_now_point),
				String.valueOf(baseScore),
				resources.getString(R.string.result_bonus_label),
				resources.getString(R.string.result_bonus_excellent),
				resources.getString(R.string.result_bonus_mul) + String.valueOf(excellentCount),
				String.valueOf(excellentBonus),
				resources.getString(R.string.result_bonus_good),
				resources.getString(R.string.result_bonus_mul) + String.valueOf(goodCount),
				String.valueOf(goodBonus),
				resources.getString(R.string.result_bonus_combo_max),
				resources.getString(R.string.result_bonus_mul) + String.valueOf(comboMax),
				String.valueOf(comboBonus),
				resources.getString(R.string.result_bonus_ave_time),
				aveTimeStr + resources.getString(R.string.result_bonus_sec),
				String.valueOf(timeBonus),
				resources.getString(R.string.result_bonus_total),
				String.valueOf(baseScore),
				resources.getString(R.string.result_rank),
				resources.getString(R.string.result_label)
		};
		// Portrait uses the full screen width for the panel; landscape uses 55% centred. The v
		// values are vertical gaps and the h values horizontal insets, all taken from dimension
		// resources.
		if(GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			labelSize = resources.getDimensionPixelSize(R.dimen.result_title_font_size);
			totalSize = resources.getDimensionPixelSize(R.dimen.result_total_font_size);
			rankSize  = resources.getDimensionPixelSize(R.dimen.result_rank_font_size);
			size = resources.getDimensionPixelSize(R.dimen.result_font_size);

			v1 = resources.getDimensionPixelSize(R.dimen.result_v1);
			v2 = resources.getDimensionPixelSize(R.dimen.result_v2);
			v3 = resources.getDimensionPixelSize(R.dimen.result_v3);
			v4 = resources.getDimensionPixelSize(R.dimen.result_v4);
			v5 = resources.getDimensionPixelSize(R.dimen.result_v5);
			v6 = resources.getDimensionPixelSize(R.dimen.result_v6);
			h1 = resources.getDimensionPixelSize(R.dimen.result_h1);
			h2 = resources.getDimensionPixelSize(R.dimen.result_h2);
			h3 = resources.getDimensionPixelSize(R.dimen.result_h3);
			panelWidthPx = screenWidth;
			panelLeftPx  = 0;
			headerHeight = (screenHeight * 0.1428571428571429f);
		}
		else {
			labelSize = resources.getDimensionPixelSize(R.dimen.result_title_font_size_l);
			totalSize = resources.getDimensionPixelSize(R.dimen.result_total_font_size_l);
			rankSize  = resources.getDimensionPixelSize(R.dimen.result_rank_font_size_l);
			size = resources.getDimensionPixelSize(R.dimen.result_font_size_l);

			v1 = resources.getDimensionPixelSize(R.dimen.result_v1_l);
			v2 = resources.getDimensionPixelSize(R.dimen.result_v2_l);
			v3 = resources.getDimensionPixelSize(R.dimen.result_v3_l);
			v4 = resources.getDimensionPixelSize(R.dimen.result_v4_l);
			v5 = resources.getDimensionPixelSize(R.dimen.result_v5_l);
			v6 = resources.getDimensionPixelSize(R.dimen.result_v6_l);
			h1 = resources.getDimensionPixelSize(R.dimen.result_h1_l);
			h2 = resources.getDimensionPixelSize(R.dimen.result_h2_l);
			h3 = resources.getDimensionPixelSize(R.dimen.result_h3_l);
			panelWidthPx = (int)(screenWidth * 0.55f);
			panelLeftPx  = (screenWidth - panelWidthPx) / 2;
			headerHeight = (screenHeight * 0.062068965f);
		}
		// Kept so drawResult can right-align label 16 the same way this method does after its text
		// changes.
		sideMargin = h1;

		// Totals, rank and header title get their own font sizes. Each label's texture is built
		// here, and the layout below reads the resulting widths and heights, so this loop has to
		// come first.
		for(int i = 0; i < labels.length; i++) {
			int size2;
			switch(i) {
			case 15:
			case 16: //totalscorenum
				size2 = totalSize;
				break;
			case 17: //rank
				size2 = rankSize;
				break;
			case 18: //label
				size2 = labelSize;
				break;
			default:
				size2 = size;
				break;
			}
			labels[i].align = 3;
			labels[i].setFontSize(size2);
			labels[i].strokeEnabled = false;
			labels[i].setText(s[i]);
			labels[i].createTexture(0, 0, size2, color, s[i]);
		}

		// Stacks the rows: current points, bonus heading, four bonus rows sized from label 3,
		// total, rank, plus the gaps between them. The panel is then centred vertically on the
		// screen.
		panelHeightPx = labels[0].height
					  + v1
					  + v2
					  + labels[2].height
					  + v3
					  + (labels[3].height * 4)
					  + (v4 * 4)
					  + v2
					  + labels[15].height
					  + v5
					  + labels[17].height
					  + v6;
		panelTopPx = (screenHeight - panelHeightPx) / 2;

		// Each y comes from a label with a lower index, so ascending order is required: labels
		// 6-14 stack under the row three indices earlier, 15 and 16 under 12, and 17 under 15.
		for(int i = 0; i < labels.length; i++) {
			switch(i) {
			case 0:
			case 1:
				labels[i].y = (panelTopPx + v1);
				break;
			case 2:
				labels[i].y 
					= labels[0].y
					+ labels[0].height
					+ v2;
				break;
			case 3:
			case 4:
			case 5:
				labels[i].y
					= labels[2].y
					+ labels[2].height
					+ v3;
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				labels[i].y 
					= labels[i - 3].y
					+ labels[i - 3].height
					+ v4;
				break;
			case 15:
			case 16:
				labels[i].y
					= labels[12].y
					+ labels[12].height
					+ v2;
				break;
			case 17:
				labels[i].y
					= labels[15].y
					+ labels[15].height
					+ v5;
				break;
			case 18:
				// The title is centred in the header bar, not placed on the panel.
				labels[i].y = (int)(headerHeight - labels[i].height) / 2;
				break;
			default:
				break;
			}
			// Values are right-aligned h1 inside the panel, titles start at h1, bonus names are
			// indented by h2, and the multiplier column starts h3 from the right edge.
			switch(i) {
			default:
				break;
			case 1:
			case 5:
			case 8:
			case 11:
			case 14:
			case 16:
				labels[i].x    = panelLeftPx + panelWidthPx  - h1 - labels[i].width;
				break;
			case 0:
			case 2:
			case 15:
				labels[i].x    = panelLeftPx + h1;
				break;
			case 3:
			case 6:
			case 9:
			case 12:
				labels[i].x    = panelLeftPx + h1 + h2;
				break;
			case 4:
			case 7:
			case 10:
			case 13:
				labels[i].x    = panelLeftPx + panelWidthPx  - h3;
				break;
			case 18:
				labels[i].x    = (screenWidth - labels[i].width) / 2;
				break;
			case 17: //rank
				// The rank label's x is a fixed share of a 480 or 854 reference width, matching
				// the badge position chosen in updateRankBuffers.
				if(GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
					labels[i].x = (int)(112 * screenWidth / 480.0f);
				}
				else {
					labels[i].x = (int)(312 * screenWidth / 854.0f);
				}
			}
		}

		// Must follow the label placement, because bannerY is taken from label 17's final y
		// and height.
		updateRankBuffers(totalScore);

		// Resetting these makes the next drawResult start from state 0 and clears a skip left from
		// an earlier result.
		resultState = 0;
		resultFinished = false;
		skipRequested = false;
		showResult = true;

		return totalScore;
	}

	/**
	 * Places the timer dial, life icons and main panel for the current orientation. The scales
	 * divide by timerTexWidth and pointTexWidth, so loadTextures has to have run, and
	 * screenWidth/screenHeight come from setSize.
	 */
	public final void layout() {
		if(GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			panelWidth  =   screenWidth;
			mainHeight  = (screenHeight * (98.0f / 824));
			timerScale  =   screenWidth *  0.2333333333333333f / timerTexWidth;
			timerCenterX =  screenWidth /  2;
			timerCenterY =  screenHeight * (68.0f / 824);
			iconScale  =   screenWidth *  0.09166666666666666f / pointTexWidth;
			iconOffsetX = (int)(screenWidth *  0.07083333333333333f);
			iconOffsetY = (int)(screenHeight * (100.0f / 824));
			iconSpacing = (int)(screenWidth *  0.10833333333333334f);
		}
		else {
			panelWidth  =   screenWidth *  0.42488262f;
			mainHeight  =   screenHeight * 0.42477876f;
			timerScale  =   screenWidth *  0.13145539f / timerTexWidth;
			timerCenterX =  screenWidth *  0.27934270f;
			timerCenterY =  screenHeight * 0.13716814f;
			iconScale  =   screenWidth *  0.051643193f / pointTexWidth;
			iconOffsetX = (int)(screenWidth *  0.044600938f);
			iconOffsetY = (int)(screenHeight * 0.20796460f);
			iconSpacing = (int)(screenWidth *  0.061032865f);
		}
		panelLeft   = 0.0f;
		// The main panel sits directly above the command bar of the game controller.
		mainTop     = screenHeight - mainHeight - GlobalState.activity.textureAllocator.gameController.commandBarHeight;

		// The width is inset by 4 and rounded down to a multiple of 16: a panel width of 480 gives
		// 476 / 16 = 29, times 16 = 464.
		mainPanel.setSize((int)(panelWidth - 4) / 16 * 16, (int)(mainHeight - 4));
		mainPanel.x = (int)(panelLeft + 4);
		mainPanel.y = (int)(mainTop   + 4);
		mainPanel.clearBitmap();
	}

	/**
	 * Generates the six textures in TEXTURE_* order, uploads each drawable, records the sizes that
	 * later geometry needs, and builds the timer and life-icon quads plus the Bitmap and Canvas
	 * the timer is painted into.
	 */
	public final void loadTextures(GL10 gl) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Equal source and target density means the decoder does not rescale, so recorded sizes
		// are the drawables' pixel sizes.
		options.inTargetDensity = 1;
		options.inDensity = options.inTargetDensity;
		textures = new int[TEXTURE_COUNT];
		gl.glGenTextures(TEXTURE_COUNT, textures, 0);
		for(int i = 0; i < TEXTURE_COUNT; i++) {
			Bitmap b;
			int resourceId;
			// Any index without its own case falls into the timer base drawable.
			switch(i) {
			case TEXTURE_HAND:
				resourceId = R.drawable.timer_hand;
				break;
			default:
			case TEXTURE_BASE:
				resourceId = R.drawable.timer_base;
				break;
			case TEXTURE_POINT:
				resourceId = R.drawable.point;
				break;
			case TEXTURE_FRAME:
				resourceId = R.drawable.res_frame_2;
				break;
			case TEXTURE_STAR:
				resourceId = R.drawable.res_rank;
				break;
			case TEXTURE_FONT:
				resourceId = R.drawable.font_point;
				break;
			}
			b = BitmapFactory.decodeResource(GlobalState.activity.getResources(),
											resourceId,
											options);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
			switch(i) {
			case TEXTURE_BASE:
				timerTexWidth  = b.getWidth();
				timerTexHeight = b.getHeight();
				break;
			case TEXTURE_POINT:
				pointTexWidth = b.getWidth();
				break;
			case TEXTURE_FRAME:
				frameTexWidth = b.getWidth();
				break;
			case TEXTURE_STAR:
				starTexWidth  = b.getWidth();
				starTexHeight = b.getHeight();
				break;
			case TEXTURE_FONT:
				fontTexWidth  = b.getWidth();
				fontTexHeight = b.getHeight();
				break;
			}
			// The bitmap is recycled right after texImage2D has copied it into GL.
			b.recycle();
		}
		timerVertices = ByteBuffer.allocateDirect(
				4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		timerTexCoords = ByteBuffer.allocateDirect(
				8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Centres the dial quad on the origin so draw can rotate the hand about it; it is square
		// and sized from the width alone. For a 128-pixel texture half is 63.5.
		float half = (timerTexWidth - 1) / 2.0f;
		timerVertices.put( 0, -half);
		timerVertices.put( 1, -half);
		timerVertices.put( 2, 0.0f);
		timerVertices.put( 3, -half);
		timerVertices.put( 4, half);
		timerVertices.put( 5, 0.0f);
		timerVertices.put( 6, half);
		timerVertices.put( 7, -half);
		timerVertices.put( 8, 0.0f);
		timerVertices.put( 9, half);
		timerVertices.put(10, half);
		timerVertices.put(11, 0.0f);
		// Texture coordinates stop one texel short of the far edge: 127/128 for a 128-pixel
		// texture, matching the quad's width − 1 size.
		float texMax = (timerTexWidth - 1.0f) / timerTexWidth;
		timerTexCoords.put(0, 0.0f);
		timerTexCoords.put(1, 0.0f);
		timerTexCoords.put(2, 0.0f);
		timerTexCoords.put(3, texMax);
		timerTexCoords.put(4, texMax);
		timerTexCoords.put(5, 0.0f);
		timerTexCoords.put(6, texMax);
		timerTexCoords.put(7, texMax);

		// The dial's moving face needs its own texture name because its content is replaced on
		// every frame.
		int[] textures2 = new int[1];
		gl.glGenTextures(1, textures2, 0);
		timerTextureID = textures2[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, timerTextureID);
		// Created with the timer base size so the painted face lines up with the base and hand
		// drawn over it.
		timerBitmap = Bitmap.createBitmap(timerTexWidth, timerTexHeight, Bitmap.Config.ARGB_8888);
		timerCanvas = new Canvas(timerBitmap);

		starVertices = ByteBuffer.allocateDirect(
				4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		barTexCoords = new FloatBuffer[2];
		for(int i = 0; i < barTexCoords.length; i++) {
			barTexCoords[i] = ByteBuffer.allocateDirect(
					8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		float pointHalf = (pointTexWidth - 1) / 2.0f;
		starVertices.put( 0, -pointHalf);
		starVertices.put( 1, -pointHalf);
		starVertices.put( 2, 0.0f);
		starVertices.put( 3, -pointHalf);
		starVertices.put( 4, pointHalf);
		starVertices.put( 5, 0.0f);
		starVertices.put( 6, pointHalf);
		starVertices.put( 7, -pointHalf);
		starVertices.put( 8, 0.0f);
		starVertices.put( 9, pointHalf);
		starVertices.put(10, pointHalf);
		starVertices.put(11, 0.0f);
		// The point texture holds two 64-pixel cells side by side. For a 128-pixel texture, cell 0
		// spans u 0-0.5 and cell 1 spans 0.5-1.
		float n = 64.0f / pointTexWidth;
		for(int i = 0; i < barTexCoords.length; i++) {
			float m = (float) i * n;
			float M = (float)(i + 1) * n;
			barTexCoords[i].put( 0, m   );
			barTexCoords[i].put( 1, 0.0f);
			barTexCoords[i].put( 2, m   );
			barTexCoords[i].put( 3, 1.0f);
			barTexCoords[i].put( 4, M   );
			barTexCoords[i].put( 5, 0.0f);
			barTexCoords[i].put( 6, M   );
			barTexCoords[i].put( 7, 1.0f);
		}
	}

	/**
	 * Draws a textured rectangle whose 12-pixel corners keep their size while the edges and centre
	 * stretch. New vertex and texture buffers are allocated on each call, and the u and v
	 * fractions are both taken from frameTexWidth.
	 */
	public final void drawRoundedFrame(GL10 gl, float x, float y, float width, float height, int textureID) {
		int vtxSize = 12 * 6 * 4; //12 floats per block, 6 blocks, 4 bytes per float
		int texSize = 8  * 6 * 4; //8 texcoord floats per block
		// Six blocks of four vertices each: top-left and top-right corners, left and right edges,
		// bottom-left and bottom-right corners.
		FloatBuffer b = ByteBuffer.allocateDirect(vtxSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
		FloatBuffer b2 = ByteBuffer.allocateDirect(texSize).order(ByteOrder.nativeOrder()).asFloatBuffer();

		int radius = 12;
		//1
		b.put( 0, x        ); b.put( 1, y                     ); b.put( 2, 0.0f);
		b.put( 3, x        ); b.put( 4, y + (float)radius     ); b.put( 5, 0.0f);
		b.put( 6, x + (float)radius  ); b.put( 7, y                     ); b.put( 8, 0.0f);

		b.put( 9, x + (float)radius  ); b.put(10, y + (float)radius     ); b.put(11, 0.0f);

		//2
		b.put(12, x + width- (float)radius); b.put(13, y); b.put(14, 0.0f);
		b.put(15, x + width- (float)radius); b.put(16, y + (float)radius); b.put(17, 0.0f);
		b.put(18, x + width); b.put(19, y); b.put(20, 0.0f);

		b.put(21, x + width); b.put(22, y + (float)radius); b.put(23, 0.0f);

		//3
		b.put(24, x); b.put(25, y + (float)radius); b.put(26, 0.0f);
		b.put(27, x); b.put(28, y + height - (float)radius); b.put(29, 0.0f);
		b.put(30, x + (float)radius ); b.put(31, y + (float)radius); b.put(32, 0.0f);

		b.put(33, x + (float)radius); b.put(34, y + height - (float)radius); b.put(35, 0.0f);

		//4
		b.put(36, x + width- (float)radius); b.put(37, y + (float)radius); b.put(38, 0.0f);
		b.put(39, x + width- (float)radius); b.put(40, y + height - (float)radius); b.put(41, 0.0f);
		b.put(42, x + width); b.put(43, y + (float)radius); b.put(44, 0.0f);

		b.put(45, x + width); b.put(46, y + height - (float)radius); b.put(47, 0.0f);

		//5
		b.put(48, x); b.put(49, y + height - (float)radius); b.put(50, 0.0f);
		b.put(51, x); b.put(52, y + height); b.put(53, 0.0f);
		b.put(54, x + (float)radius); b.put(55, y + height - (float)radius); b.put(56, 0.0f);

		b.put(57, x + (float)radius); b.put(58, y + height); b.put(59, 0.0f);

		//6
		b.put(60, x + width - (float)radius); b.put(61, y + height - (float)radius); b.put(62, 0.0f);
		b.put(63, x + width - (float)radius); b.put(64, y + height); b.put(65, 0.0f);
		b.put(66, x + width); b.put(67, y + height - (float)radius); b.put(68, 0.0f);

		b.put(69, x + width); b.put(70, y + height); b.put(71, 0.0f);

		// f1 and f2 are the texture fractions at 12 pixels from each edge, so each corner cell
		// shows the outer 12 texels.
		float f1 = (float)radius / frameTexWidth;
		float f2 = (frameTexWidth - (float)radius) / frameTexWidth;
		// 1
		b2.put(0, 0.0f); b2.put(1, 0.0f);
		b2.put(2, 0.0f); b2.put(3, f1   );
		b2.put(4, f1   ); b2.put(5, 0.0f);
		b2.put(6, f1   ); b2.put(7, f1   );
		// 2
		b2.put(8, f2); b2.put(9, 0.0f);
		b2.put(10, f2); b2.put(11, f1   );
		b2.put(12, 1.0f); b2.put(13, 0.0f);
		b2.put(14, 1.0f); b2.put(15, f1   );
		// 3
		b2.put(16, 0.0f); b2.put(17, f1   );
		b2.put(18, 0.0f); b2.put(19, f2);
		b2.put(20, f1   ); b2.put(21, f1   );
		b2.put(22, f1   ); b2.put(23, f2);
		// 4
		b2.put(24, f2); b2.put(25, f1   );
		b2.put(26, f2); b2.put(27, f2);
		b2.put(28, 1.0f); b2.put(29, f1   );
		b2.put(30, 1.0f); b2.put(31, f2);
		// 5
		b2.put(32, 0.0f); b2.put(33, f2);
		b2.put(34, 0.0f); b2.put(35, 1.0f);
		b2.put(36, f1   ); b2.put(37, f2);
		b2.put(38, f1   ); b2.put(39, 1.0f);
		// 6
		b2.put(40, f2); b2.put(41, f2);
		b2.put(42, f2); b2.put(43, 1.0f);
		b2.put(44, 1.0f); b2.put(45, f2);
		b2.put(46, 1.0f); b2.put(47, 1.0f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, b);

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColor4f(1, 1, 1, 1);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, b2);

		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_LIGHTING);
		// Each draw uses one 8-vertex strip made of two neighbouring blocks; the triangles between
		// them fill the span in between. Three strips cover the top band, the middle and the
		// bottom band.
		for(int i = 0; i < 3; i++) {
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0 + (8 * i), 8);
		}
	}

	/**
	 * Clamped to 99999 so the value fits the five digit slots of drawScoreDigits.
	 */
	public final void setDisplayScore(int score) {
		if(score > 99999) {
			score = 99999;
		}
		displayScore = score;
	}

	/**
	 * Clamped like setDisplayScore; this is the value of the second digit row.
	 */
	public final void setTargetScore(int score) {
		if(score > 99999) {
			score = 99999;
		}
		targetScore = score;
	}

	/**
	 * Stores the screen size, passes it to every label, and builds the digit and caption quads and
	 * their texture coordinates. The coordinates divide by fontTexWidth and fontTexHeight, so
	 * loadTextures has to run first.
	 */
	public final void setSize(int width, int height) {
		this.screenWidth  = width;
		this.screenHeight = height;
		timeLabel.setScreenSize(width, height);
		headerPanel.setBaseY(height);
		mainPanel.setBaseY(height);
		addScoreLabel.setScreenSize(width, height);
		comboLabel.setScreenSize(width, height);
		for(int i = 0; i < labels.length; i++) {
			labels[i].setScreenSize(width, height);
		}

		// New buffers are allocated on every call, so a size change replaces the old geometry.
		labelVertices = new FloatBuffer[2];
		for(int i = 0; i < labelVertices.length; i++) {
			labelVertices[i] = ByteBuffer.allocateDirect(
					4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		digitTexCoords = new FloatBuffer[12];
		for(int i = 0; i < digitTexCoords.length; i++) {
			digitTexCoords[i] = ByteBuffer.allocateDirect(
					8 * 12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		// Portrait scales with width against 480 and landscape with height against 451, the same
		// references drawScoreDigits uses.
		if(GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			scaleFactor = (float)this.screenWidth / 480;
		}
		else {
			scaleFactor = (float)screenHeight / 451;
		}
		digitAdvance = scaleFactor * 20;
		labelOffset = scaleFactor * 48;
		// Digit quad: digitAdvance wide and labelOffset (48 reference pixels) tall, reaching
		// upward from the origin.
		labelVertices[0].put( 0, 0.0f);
		labelVertices[0].put( 1, -labelOffset);
		labelVertices[0].put( 2, 0.0f);
		labelVertices[0].put( 3, 0.0f);
		labelVertices[0].put( 4, 0.0f);
		labelVertices[0].put( 5, 0.0f);
		labelVertices[0].put( 6, digitAdvance);
		labelVertices[0].put( 7, -labelOffset);
		labelVertices[0].put( 8, 0.0f);
		labelVertices[0].put( 9, digitAdvance);
		labelVertices[0].put(10, 0.0f);
		labelVertices[0].put(11, 0.0f);
		float labelWidth  = scaleFactor * 56;
		float labelTop    = -scaleFactor * 28;
		// Caption quad: 56 by 28 reference pixels, also reaching upward from the origin.
		labelVertices[1].put( 0, 0.0f);
		labelVertices[1].put( 1, labelTop);
		labelVertices[1].put( 2, 0.0f);
		labelVertices[1].put( 3, 0.0f);
		labelVertices[1].put( 4, 0.0f);
		labelVertices[1].put( 5, 0.0f);
		labelVertices[1].put( 6, labelWidth);
		labelVertices[1].put( 7, labelTop);
		labelVertices[1].put( 8, 0.0f);
		labelVertices[1].put( 9, labelWidth);
		labelVertices[1].put(10, 0.0f);
		labelVertices[1].put(11, 0.0f);

		int m;
		int M;
		int n = 10;
		// Digit glyphs are 20 × 48 pixels in a row at the top of the font texture; digit 3 spans x
		// 60 to 80.
		for(int i = 0; i < n; i++) {
			m =  i      * 20;
			M = (i + 1) * 20;
			digitTexCoords[i].put( 0, m / fontTexWidth);
			digitTexCoords[i].put( 1, 0.0f);
			digitTexCoords[i].put( 2, m / fontTexWidth);
			digitTexCoords[i].put( 3, 48 / fontTexHeight);

			digitTexCoords[i].put( 4, M / fontTexWidth);
			digitTexCoords[i].put( 5, 0.0f);
			digitTexCoords[i].put( 6, M / fontTexWidth);
			digitTexCoords[i].put( 7, 48 / fontTexHeight);
		}

		// The two captions share the 56-pixel column from x 200 to 256: cell 10 covers y 0-28 and
		// cell 11 y 28-56.
		m = 200;
		M = 256;
		digitTexCoords[n].put( 0, m / fontTexWidth);
		digitTexCoords[n].put( 1, 0 / fontTexHeight);

		digitTexCoords[n].put( 2, m / fontTexWidth);
		digitTexCoords[n].put( 3, 28 / fontTexHeight);

		digitTexCoords[n].put( 4, M / fontTexWidth);
		digitTexCoords[n].put( 5, 0 / fontTexHeight);

		digitTexCoords[n].put( 6, M / fontTexWidth);
		digitTexCoords[n].put( 7, 28 / fontTexHeight);

		n++;
		digitTexCoords[n].put( 0, m / fontTexWidth);
		digitTexCoords[n].put( 1, 28 / fontTexHeight);

		digitTexCoords[n].put( 2, m / fontTexWidth);
		digitTexCoords[n].put( 3, 56 / fontTexHeight);

		digitTexCoords[n].put( 4, M / fontTexWidth);
		digitTexCoords[n].put( 5, 28 / fontTexHeight);

		digitTexCoords[n].put( 6, M / fontTexWidth);
		digitTexCoords[n].put( 7, 56 / fontTexHeight);
	}

	/**
	 * Renders one overlay frame. The start background wins over the main background, the timer
	 * block also carries the icons, digits, add-score and combo labels, and the result panel is
	 * drawn last, on top.
	 */
	public final void draw(GL10 gl) {
		// frameTime and frameDelta are the clock shared by every animation in this class,
		// including drawResult.
		frameTime  = SystemClock.uptimeMillis();
		frameDelta = frameTime - lastTime;
		lastTime  = frameTime;
		float x = 0.0f;
		float y = 0.0f;

		// Sets a y-down orthographic projection in screen pixels only when something is visible,
		// so nothing changes GL state while all flags are off.
		if(showStart || showMain || showTimer || showAddScore || showCombo || showResult) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(0.0f, screenWidth, screenHeight, 0.0f, 0.0f, 1.0f);

			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glDisable(GL10.GL_LIGHTING);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glDisable(GL10.GL_CULL_FACE);

			// Two stacked quads: startBgHeight tall in the first colour, then down to
			// startBgBottom in the second.
			if(showStart) {
				x = startBgX;
				y = startBgY;
				int color = resources.getColor(R.color.game_start_bg_1);
				float r = (float) Color.red(color)   / 255;
				float g = (float) Color.green(color) / 255;
				float b = (float) Color.blue(color)  / 255;
				float a = (float) Color.alpha(color) / 255;
				GameController.drawColoredQuad(gl, x, y, x + startBgWidth, y + startBgHeight, r, g, b, a);

				color = resources.getColor(R.color.game_start_bg_2);
				r = (float) Color.red(color)   / 255;
				g = (float) Color.green(color) / 255;
				b = (float) Color.blue(color)  / 255;
				a = (float) Color.alpha(color) / 255;
				GameController.drawColoredQuad(gl,
						x, y + startBgHeight, x + startBgWidth, y + startBgBottom,
						r, g, b, a);

				timeLabel.draw(gl, 1.0f);
				headerPanel.draw(gl, 1.0f);
			}
			else if(showMain) {
				x = panelLeft;
				y = mainTop;
				int color = resources.getColor(R.color.game_main_bg);
				float r = (float) Color.red(color)   / 255;
				float g = (float) Color.green(color) / 255;
				float b = (float) Color.blue(color)  / 255;
				float a = (float) Color.alpha(color) / 255;
				GameController.drawColoredQuad(gl, x, y, x + panelWidth, y + mainHeight, r, g, b, a);

				mainPanel.draw(gl, 1.0f);
			}
			// Life icons, score digits, the add-score and combo labels are all drawn only inside
			// this block, so they are hidden whenever showTimer is false.
			if(showTimer) {
				if(timerCountdown) {
					// Stops at 0 rather than going negative, which would push the angle past a
					// full turn.
					timerProgress -= ((float)frameDelta / timerDuration) * 1.0f;
					if(timerProgress < 0.0f) {
						timerProgress = 0.0f;
					}
				}
				// Elapsed share as degrees: progress 0.75 gives a 90° wedge and hand angle.
				float angle = (1.0f - timerProgress) / 1.0f * 360;
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();

				gl.glTranslatef(timerCenterX, timerCenterY, 0.0f);
				gl.glScalef(timerScale, timerScale, 1.0f);
				// The face is painted 14 pixels inside the texture edges.
				RectF rF = new RectF(14, 14, timerTexWidth - 14 - 1, timerTexHeight - 14 - 1);
				// Clears to transparent, paints the whole disc in the remaining colour, then
				// paints the elapsed wedge from −90° (twelve o'clock) clockwise by the angle.
				timerCanvas.drawARGB(0, 0, 0, 0);
				timerPaint.setAntiAlias(true);
				timerPaint.setColor(resources.getColor(R.color.game_timer_unpast));
				timerPaint.setStyle(Paint.Style.FILL);
				timerCanvas.drawArc(rF, 0, 360, true, timerPaint);
				timerPaint.setColor(resources.getColor(R.color.game_timer_past));
				timerCanvas.drawArc(rF, -90, angle, true, timerPaint);

				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, timerVertices);

				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
				gl.glColor4f(1, 1, 1, 1);
				gl.glActiveTexture(GL10.GL_TEXTURE0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, timerTextureID);
				// Copies the freshly painted bitmap into GL each frame; without this the dial
				// would show a stale face.
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, timerBitmap, 0);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, timerTexCoords);

				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glEnable (GL10.GL_BLEND);
				gl.glDisable(GL10.GL_LIGHTING);

				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, timerVertices);

				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
				gl.glColor4f(1, 1, 1, 1);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_BASE]);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, timerTexCoords);

				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glEnable(GL10.GL_BLEND);
				gl.glDisable(GL10.GL_LIGHTING);

				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

				// Applied after the base is drawn, so only the hand turns; the modelview still
				// carries the dial's translate and scale.
				gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, timerVertices);

				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
				gl.glColor4f(1, 1, 1, 1);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_HAND]);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, timerTexCoords);

				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glEnable(GL10.GL_BLEND);
				gl.glDisable(GL10.GL_LIGHTING);

				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

				drawLifeIcons(gl);
				drawScoreDigits(gl);

				// Slides the label in from the right over 500 ms, holds for one second, slides out
				// to the left over 500 ms, then hides.
				if(showAddScore) {
					switch(addScoreState) {
					// Captures the current x as the rest position. showAddScore sets x just
					// before resetting this state, and the slide is measured from here.
					case 0:
						// The target lies 1.5 label widths right of the rest position.
						addScoreState++;
						addScoreAlpha = 0.0f;
						addScoreFrom = addScoreLabel.x;
						addScoreTo   = addScoreFrom + (addScoreLabel.width * 1.5f);
						addScoreStart = frameTime;
						break;
					case 1:
						{
							long span = frameTime - addScoreStart;
							if(span < 500) {
								// p falls from 1 to 0, moving the label from the target to rest
								// and raising its alpha. At 250 ms p = cos(π/4) ≈ 0.707, so the
								// label is 70.7% of the way out and alpha is 0.293.
								float p = FloatMath.cos(((float)span * (float)(Math.PI / 2)) / 500);
								addScoreLabel.x = (int)(addScoreFrom
										+ ((addScoreTo - addScoreFrom) * p));
								addScoreAlpha = 1.0f - p;
							}
							else {
								addScoreAlpha = 1.0f;
								addScoreLabel.x = (int)addScoreFrom;
								addScoreState++;
								addScoreStart = frameTime;
							}
							break;
						}
					// Holds at rest for 1000 ms, then aims 1.5 widths to the left for the exit.
					case 2:
						if(frameTime - addScoreStart >= 1000) {
							addScoreState++;
							addScoreStart = frameTime;
							addScoreTo = addScoreFrom - (addScoreLabel.width * 1.5f);
						}
						break;
					// p = sin rises from 0 to 1, starting slowly as the label leaves and fading it
					// out; at the end x goes back to rest with alpha 0.
					case 3:
						{
							long span = frameTime - addScoreStart;
							if(span < 500) {
								float p = FloatMath.sin(((float)span * (float)(Math.PI / 2)) / 500);
								addScoreLabel.x = (int)(addScoreFrom
										+ ((addScoreTo - addScoreFrom) * p));
								addScoreAlpha = 1.0f - p;
							}
							else {
								addScoreAlpha = 0.0f;
								addScoreLabel.x = (int)addScoreFrom;
								addScoreState++;
							}
							break;
						}
					// Reached one frame after the exit ends; the label is still drawn once more,
					// at alpha 0.
					default:
						showAddScore = false;
						break;
					}
					addScoreLabel.draw(gl, addScoreAlpha);
				}

				// States 0-1 grow the label in and set comboFinished, state 2 holds with no case
				// of its own, and a caller setting comboState to 3 starts the 500 ms fade-out.
				// Cases 0 and 3 fall through on purpose so the first frame already animates.
				if(showCombo) {
					switch(comboState) {
					// No break: after recording the start time, the same frame runs case 1.
					case 0:
						comboState++;
						comboStart = frameTime;
					case 1:
						long span = frameTime - comboStart;
						if(span >= 500) {
							comboState++;
							span = 500;
							comboFinished = true;
						}
						// rad falls from 1 to 0 over 500 ms, so alpha rises to 1 while the font
						// size shrinks from the start size to the fixed size.
						float rad = FloatMath.cos(((float)span * (float)(Math.PI / 2)) / 500);
						comboAlpha = 1.0f - rad;

						int size0 = resources.getDimensionPixelSize(R.dimen.game_combo_start_font_size);
						int size1 = resources.getDimensionPixelSize(R.dimen.game_combo_fix_font_size);
						// The texture is rebuilt every frame of this phase because the font size
						// changes each frame.
						int size = (int)(size1 + (rad * (size0 - size1)));

						String s = "COMBO x" + String.valueOf(comboCount);
						comboLabel.setFontSize(size);
						comboLabel.strokeEnabled = true;
						comboLabel.setStrokeColor(resources.getColor(R.color.game_combo_outline));
						comboLabel.setText(s);

						float textWidth = comboLabel.width;
						// The ascent is negative in font metrics; its negation is the text height
						// used to centre the label vertically around the chosen fraction of the
						// screen.
						float textHeight = (int)-comboLabel.fontMetrics.ascent;
						comboLabel.align = 3;
						if(GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
							comboLabel.x = (int)((screenWidth - textWidth) / 2);
							comboLabel.y = (int)(0.5873786407766990f * screenHeight - (textHeight / 2));
						}
						else {
							comboLabel.x = (int)((screenWidth - textWidth) / 2);
							comboLabel.y = (int)(0.63274336f * screenHeight - (textHeight / 2));
						}

						comboLabel.createTexture(2, 2, size,
								resources.getColor(R.color.game_combo), s);
						break;
					// No break: the fade-out begins in the same frame the start time is set.
					case 3:
						comboState++;
						comboStart = frameTime;
					case 4:
						span = frameTime - comboStart;
						if(span >= 500) {
							comboState++;
							span = 500;
							showCombo = false;
						}
						// Alpha goes from cos(0) = 1 to cos(π/2) = 0, and showCombo is cleared
						// when 500 ms have passed.
						rad = (span * (float)(Math.PI / 2)) / 500;
						comboAlpha = FloatMath.cos(rad);
						break;
					// State 2 waits here with the full-size label until a caller moves comboState
					// on; state 5 and later draw nothing new.
					default:
						break;
					}
					comboLabel.draw(gl, comboAlpha);
				}
			}
			// Drawn after everything else and outside the timer block, so the result panel covers
			// the rest of the overlay.
			if(showResult) {
				drawResult(gl);
			}
		}
	}

	/**
	 * Builds the "+value" texture centred horizontally at a fixed share of the screen height. That
	 * position becomes the rest point of the slide, and a call during a running slide starts it
	 * over.
	 */
	public final void showAddScore(int value) {
		int size = resources.getDimensionPixelSize(R.dimen.game_addscore_font_size);
		String s = "+" + String.valueOf(value);
		addScoreLabel.setFontSize(size);
		addScoreLabel.strokeEnabled = true;
		addScoreLabel.setStrokeColor(resources.getColor(R.color.game_addscore_outline));
		addScoreLabel.setText(s);

		int w = addScoreLabel.width;
		addScoreLabel.align = 3;
		if(GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			addScoreLabel.x = (screenWidth - w) / 2;
			addScoreLabel.y = (int)(0.5533980582524271f * screenHeight);
		}
		else {
			addScoreLabel.x = (screenWidth - w) / 2;
			addScoreLabel.y = (int)(0.579646f * screenHeight);
		}
		addScoreLabel.createTexture(2, 2, size,
				resources.getColor(R.color.game_addscore), s);
		// State 0 makes the next draw capture addScoreLabel.x as the rest position.
		addScoreState = 0;
		showAddScore = true;
	}

	/**
	 * Label indices that drawResult refers to by name; the other layout indices in showResult are
	 * plain numbers in the same scheme.
	 */
	private static final int RESULT_LABEL_NOWPOINTTITLE   = 0;
	private static final int RESULT_LABEL_BONUSTITLE      = 2;
	private static final int RESULT_LABEL_AVETIMETITLE    = 12;
	private static final int RESULT_LABEL_TOTALSCORETITLE = 15;
	private static final int RESULT_LABEL_TOTALSCORENUM   = 16;
	private static final int RESULT_LABEL_RANK            = 17;
	private static final int RESULT_LABEL_TITLE           = 18;
	private static final int RESULT_LABEL_COUNT           = 19;
	/**
	 * Indices into the textures array; loadTextures chooses each drawable by these values.
	 */
	private static final int TEXTURE_BASE = 0;
	private static final int TEXTURE_HAND = 1;
	private static final int TEXTURE_POINT = 2;
	private static final int TEXTURE_FRAME = 3;
	private static final int TEXTURE_STAR  = 4;
	private static final int TEXTURE_FONT  = 5;
	private static final int TEXTURE_COUNT = 6;
}
