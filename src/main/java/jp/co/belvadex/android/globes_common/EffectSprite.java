/*
 * Animates one effect image cut from a shared texture, drawn over the current frame. setKind picks
 * a texel rectangle, timing and start state for an effect kind and fills centred quads. Each draw
 * call then advances a state machine timed in uptime milliseconds: shrink from scale 3 toward 1.2,
 * an additive glow fade-in, a timed hold and a fade-out, with kind 3 pulsing its alpha until
 * cancelled. layoutPlate separately sizes a plate quad that draw shows, unscaled, behind kinds 4
 * and 5. Callers poll finished and set cancelled to end an effect early.
 */
package jp.co.belvadex.android.globes_common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.FloatMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.belvadex.android.globes_lite.R;
import jp.co.belvadex.android.GlobalState;

// 画面に重ねて表示する演出エフェクト（拡大縮小・フェード付き）
public final class EffectSprite
{
	/**
	 * Call order: set screenWidth and screenHeight, then loadTexture, then setKind, then set
	 * visible. Each draw call advances the state machine one step.
	 */
	public boolean visible;
	public int effectType; // 表示する効果の種類(0,1,2...)
	/**
	 * Set true only by the finishing state and cleared by setKind, so a caller can poll it after
	 * each draw to learn that the effect has ended.
	 */
	public boolean finished = false;
	/**
	 * draw handles 10 (waiting for visible), 1000 (shrinking), 1500/1501 (glow fade-in), 2000
	 * (timed hold), 2101, 3000 (fade-out), 99999 (finishing) and 9000 (pulsing); 0 has no case and
	 * idles.
	 */
	public int state;	// 特殊効果の実行ステップ
	/**
	 * One GL texture name, filled by loadTexture; the main and glow quads both sample it.
	 */
	private int[] textureIds = new int[1];		// エフェクト画像のテクスチャ
	/**
	 * GL texture name passed to layoutPlate; 0 until then.
	 */
	public int plateTexture = 0;
	/**
	 * This class only writes -1 here, at construction and when an effect finishes.
	 */
	public int pendingIndex = -1;
	/**
	 * Pixel size of the decoded effects bitmap, recorded by loadTexture; setKind divides texel
	 * bounds by these values.
	 */
	private int textureWidth;
	private int textureHeight;
	/**
	 * Viewport size in pixels; draw builds a centred orthographic projection from these and
	 * layoutPlate sizes the plate from them.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Pixel size of the plate image given to layoutPlate.
	 */
	private int frameWidth;
	private int frameHeight;
	/**
	 * Shift of the effect quads' centre from the screen centre, applied before scaling, so it is
	 * in screen units.
	 */
	private float offsetX = 0f;
	public float offsetY = 0f;
	private float scale = 1f;
	/**
	 * Scale units removed per second while shrinking; for scale 3 over 0.75 s it is 4, so reaching
	 * the 1.2 floor takes (3 - 1.2) / 4 = 0.45 s.
	 */
	private float scaleSpeed;
	/**
	 * Glow opacity ceiling from 0 to 1; the glow uses the smaller of this and alpha, so it fades
	 * in with progress and out with alpha.
	 */
	private float progress;
	/**
	 * Opacity units per second: a fadeInRate of 2 takes progress from 0 to 1 in 0.5 s, and a
	 * fadeOutRate of 4/3 takes alpha from 1 to 0 in 0.75 s.
	 */
	private float fadeInRate;
	private float fadeOutRate;
	/**
	 * Main image opacity: 1 after setKind, lowered during fade-out, and moved between 0.5 and 1 in
	 * state 9000.
	 */
	private float alpha;
	/**
	 * Milliseconds that state 2000 keeps the image before fading; holdStart is the uptime at which
	 * that hold began.
	 */
	private long holdDuration;
	private long holdStart;
	public boolean cancelled = false;
	private boolean drawOverlay = false;	// オーバーレイ画像の描画制御用
	private boolean drawPlate = false;	// プレート画像の描画制御用（効果4,5のとき）
	/**
	 * loadTexture dereferences this, so only sprites built with the Context constructor can load
	 * the texture.
	 */
	private Context context = null;
	/**
	 * Frame timing in uptime milliseconds: now is read at the start of draw, elapsed is the gap
	 * since the previous draw, and lastTime is saved at its end.
	 */
	private long elapsed, lastTime, now;
	/**
	 * Colour multipliers for the effect quads; setKind sets all to 1, and GL_MODULATE multiplies
	 * the texture colour by them.
	 */
	private float tintRed, tintGreen, tintBlue;
	/**
	 * Direct, native-order buffers as GL client arrays need: 12 floats for four x,y,z vertices and
	 * 8 for four u,v pairs; the glow and plate buffers use the same layout.
	 */
	private FloatBuffer vertexBuffer			// エフェクト画像の頂点バッファ
		= ByteBuffer.allocateDirect( 4*12 )
			.order( ByteOrder.nativeOrder() ).asFloatBuffer();
	private FloatBuffer texCoordBuffer		// エフェクト画像のテクスチャ座標
		= ByteBuffer.allocateDirect( 4*8 )
			.order( ByteOrder.nativeOrder() ).asFloatBuffer();
	// オーバーレイ（テクスチャ座標を横に0.5ずらしたもの）
	private FloatBuffer overlayVertices
		= ByteBuffer.allocateDirect( 4*12 )
			.order( ByteOrder.nativeOrder() ).asFloatBuffer();
	private FloatBuffer overlayTexCoords
		= ByteBuffer.allocateDirect( 4*8 )
			.order( ByteOrder.nativeOrder() ).asFloatBuffer();
	// プレート
	private FloatBuffer plateVertices
		= ByteBuffer.allocateDirect( 4*12 )
			.order( ByteOrder.nativeOrder() ).asFloatBuffer();
	private FloatBuffer plateTexCoords
		= ByteBuffer.allocateDirect( 4*8 )
			.order( ByteOrder.nativeOrder() ).asFloatBuffer();
	
	public EffectSprite( Context context )
	{
		this();
		this.context = context;
	}

	public EffectSprite()
	{
	}
	
	/**
	 * Clears the completion flags, and for any kind other than -1 loads that kind's rectangle,
	 * start scale, timings and state, then writes quads centred on the origin whose size in units
	 * equals the rectangle's pixel size. Kind -1 only clears flags and keeps the previous geometry
	 * and timing; unlisted kinds take the default rectangle.
	 */
	public final void setKind( int type )
	{
		effectType = type;
		// The caller sets visible afterwards; state 10 waits for it before starting the animation.
		visible = false;
		finished = false;
		drawPlate = false;
		cancelled = false;

		if( effectType != -1 )
		{
			tintRed = 1f;
			tintGreen = 1f;
			tintBlue = 1f;
			alpha = 1f;	// 不透明度

			float texleft, texright, textop, texbottom;
			switch( effectType )
			{
				case 1:
					texleft = 0f;
					texright = 255f;
					textop = 64f;
					texbottom = 127f;
	
					offsetX = 0;
					offsetY = 0;
					scale = 3f;
					scaleSpeed = scale / 0.75f;	// 0.75秒でスケールが0になる変化速度
					holdDuration = 1500;
					fadeOutRate = 2f;
					fadeInRate = 2f;
					state = 10;
					break;

				case 2:
					texleft = 0f;
					texright = 255f;
					textop = 128f;
					texbottom = 191f;

					offsetX = 0;
					offsetY = 0;
					scale = 3f;
					scaleSpeed = scale / 0.75f;	// 0.75秒でスケールが0になる変化速度
					holdDuration = 1500;
					fadeOutRate = 2f;
					fadeInRate = 1f;
					state = 10;
					break;

				case 3:
					texleft = 0f;
					texright = 256f;
					textop = 192f;
					texbottom = 224f;

					offsetX = 0;
					// With both screen heights at 800, offsetY is 800 - 32 - 400 = 368, which puts
					// the quad's centre 32 pixels above the bottom edge of the centred, y-down
					// projection.
					offsetY = GlobalState.activity.textureAllocator.resultRenderer.screenHeight - 32f - (screenHeight / 2);
					scale = 1;
					state = 9000;	// スケール変化なし、点滅を継続するステップ
					break;

				case 4:
					texleft = 0f;
					texright = 255f;
					textop = 225f;
					texbottom = 255f;

					offsetX = 0;
					offsetY = 0;
					scale = 3f;
					scaleSpeed = scale / 1.5f;	// 1.5秒でスケールが0になる変化速度
					holdDuration = 3000;
					// 4/3 per second empties alpha from 1 in 0.75 s, after a 3 s hold.
					fadeOutRate = 4f / 3f;
					state = 10;
					break;

				case 5:
					texleft = 0f;
					texright = 256f;
					textop = 255f;
					texbottom = 287f;

					offsetX = 0;
					offsetY = 0;
					scale = 3f;
					scaleSpeed = scale / 1.5f;	// 1.5秒でスケールが0になる変化速度
					holdDuration = 3000;
					fadeOutRate = 4f / 3f;
					state = 10;
					break;

				case 6:
					texleft = 0f;
					texright = 255f;
					textop = 288f;
					texbottom = 335f;

					offsetX = 0;
					offsetY = 0;
					scale = 3f;
					scaleSpeed = scale / 0.75f;	// 0.75秒でスケールが0になる変化速度
					holdDuration = 1500;
					fadeOutRate = 2f;
					fadeInRate = 1f;
					state = 10;
					break;

				case 7:
					texleft = 0f;
					texright = 255f;
					textop = 336f;
					texbottom = 391f;

					offsetX = 0;
					offsetY = 0;
					scale = 3f;
					scaleSpeed = scale / 0.75f;	// 0.75秒でスケールが0になる変化速度
					holdDuration = 1500;
					fadeOutRate = 2f;
					fadeInRate = 1f;
					state = 10;
					break;

				default:
					texleft = 0f;
					texright = 255f;
					textop = 0f;
					texbottom = 63f;
	
					offsetX = 0;
					offsetY = 0;
					scale = 3f;
					scaleSpeed = scale / 1.5f;	// 1.5秒でスケールが0になる変化速度
					holdDuration = 1500;
					fadeOutRate = 4f / 3f;
					fadeInRate = 2f;
					state = 10;
					break;
			}

			// Texel bounds are inclusive, so 0..255 is 256 pixels; for case 1 the quad spans x
			// -128..128 and y -32..32.
			float width = texright - texleft + 1;
			float height = texbottom - textop + 1;
			float left = 0f - width / 2f;
			float top = 0f - height / 2f;
			float bottom = top + height;
			float right  = left + width;
			// With a 512-pixel-wide bitmap, for example, 255 maps to about 0.498 and the glow's
			// copy to 0.998; if loadTexture has not run, the divisor is 0 and the coordinates
			// become infinite or NaN.
			float leftTexPer  = texleft  / (float)textureWidth;
			float rightTexPer  = texright  / (float)textureWidth;
			float topTexPer  = textop  / (float)textureHeight;
			float bottomTexPer  = texbottom  / (float)textureHeight;

			float leftTexOverlay = leftTexPer + 0.5f;	// オーバーレイ用は横に0.5ずらしたテクスチャ座標
			float rightTexOverlay = rightTexPer + 0.5f;

			// Vertices go top-left, bottom-left, top-right, bottom-right, the order a four-vertex
			// GL_TRIANGLE_STRIP needs to cover the rectangle; the glow shares the positions and
			// shifts only u.
			vertexBuffer.put( 0, left );
			overlayVertices.put( 0, left );
			vertexBuffer.put( 1, top );
			overlayVertices.put( 1, top );
			vertexBuffer.put( 2, 0f );
			overlayVertices.put( 2, 0f );
			texCoordBuffer.put( 0, leftTexPer );
			overlayTexCoords.put( 0, leftTexOverlay );
			texCoordBuffer.put( 1, topTexPer );
			overlayTexCoords.put( 1, topTexPer );
			
			vertexBuffer.put( 3, left );
			overlayVertices.put( 3, left );
			vertexBuffer.put( 4, bottom );
			overlayVertices.put( 4, bottom );
			vertexBuffer.put( 5, 0f );
			overlayVertices.put( 5, 0f );
			texCoordBuffer.put( 2, leftTexPer );
			overlayTexCoords.put( 2, leftTexOverlay );
			texCoordBuffer.put( 3, bottomTexPer );
			overlayTexCoords.put( 3, bottomTexPer );

			vertexBuffer.put( 6, right );
			overlayVertices.put( 6, right );
			vertexBuffer.put( 7, top );
			overlayVertices.put( 7, top );
			vertexBuffer.put( 8, 0f );
			overlayVertices.put( 8, 0f );
			texCoordBuffer.put( 4, rightTexPer );
			overlayTexCoords.put( 4, rightTexOverlay );
			texCoordBuffer.put( 5, topTexPer );
			overlayTexCoords.put( 5, topTexPer );
			
			vertexBuffer.put( 9, right );
			overlayVertices.put( 9, right );
			vertexBuffer.put( 10, bottom );
			overlayVertices.put( 10, bottom );
			vertexBuffer.put( 11, 0f );
			overlayVertices.put( 11, 0f );
			texCoordBuffer.put( 6, rightTexPer );
			overlayTexCoords.put( 6, rightTexOverlay );
			texCoordBuffer.put( 7, bottomTexPer );
			overlayTexCoords.put( 7, bottomTexPer );
		}
	}

	/**
	 * Stores the plate texture and pixel size, then builds a horizontally centred quad in screen
	 * units whose bottom edge sits 7.5% of the height above centre. The local scale hides the
	 * field, and draw renders the plate before its translate and scale, so the effect's scale does
	 * not touch the plate.
	 */
	public final void layoutPlate( int plateTextureId, int plateWidth, int plateHeight )
	{
		plateTexture = plateTextureId;
		frameWidth = plateWidth;
		frameHeight = plateHeight;

		// With screenHeight 800, the plate's bottom edge is at -60.
		float plateBottom = 0 - (screenHeight * 0.075f);	// プレート下端のY座標

		// テクスチャ内で画像が占める割合
		float plateU = (float)(frameWidth - 1) / (float)TextureRenderer.nextPowerOfTwo( frameWidth );
		float plateV = (float)(frameHeight - 1) / (float)TextureRenderer.nextPowerOfTwo( frameHeight );
		float scale;
		if( GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			// Portrait: the plate is half the screen width wide; a width of 480 with a 240-pixel
			// frame gives scale 1.
			scale = (screenWidth * 0.50f) / (float)frameWidth;
			// Keeps the plate top within 48% of the height above centre. With height 800 and
			// plateBottom -60, the plate is at most 324 tall.
			if( plateBottom - (frameHeight * scale) < -(screenHeight * 0.48f) )
				scale = (plateBottom + (screenHeight * 0.48f)) / (float)frameHeight;
		}
		else
		{
			// Landscape: the plate fills 95% of the span from the top edge down to its bottom.
			// With height 480, the bottom is at -36 and the plate is (240 - 36) * 0.95 = 193.8
			// tall, so its top is at -229.8.
			scale = ((screenHeight * 0.50f) + plateBottom) * 0.95f / (float)frameHeight;
		}
		float plateWidth_ = frameWidth * scale;
		float plateHeight_ = frameHeight * scale;
		float plateLeft = 0 - plateWidth_ / 2f;
		float plateTop = plateBottom - plateHeight_;
		float plateRight = plateLeft + plateWidth_;

		plateVertices.put( 0, plateLeft );
		plateVertices.put( 1, plateTop );
		plateVertices.put( 2, 0f );
		// u and v run only up to plateU and plateV, so texture area past the image is not sampled.
		plateTexCoords.put( 0, 0 );
		plateTexCoords.put( 1, 0 );
		plateVertices.put( 3, plateLeft );
		plateVertices.put( 4, plateBottom );
		plateVertices.put( 5, 0f );
		plateTexCoords.put( 2, 0 );
		plateTexCoords.put( 3, plateV );
		plateVertices.put( 6, plateRight );
		plateVertices.put( 7, plateTop );
		plateVertices.put( 8, 0f );
		plateTexCoords.put( 4, plateU );
		plateTexCoords.put( 5, 0 );
		plateVertices.put( 9, plateRight );
		plateVertices.put( 10, plateBottom );
		plateVertices.put( 11, 0f );
		plateTexCoords.put( 6, plateU );
		plateTexCoords.put( 7, plateV );
	}
	
	/**
	 * Decodes the effects drawable, uploads it as level 0 of a newly generated texture and keeps
	 * its pixel size for setKind's coordinate math; the loop body runs once, for index 0. The
	 * bitmap is recycled right after texImage2D has copied its pixels to GL.
	 */
	public final void loadTexture( GL10 gl )
	{
		Bitmap texture = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Equal densities stop density scaling, so the bitmap keeps the file's pixel size, which
		// the texel bounds in setKind rely on.
		options.inTargetDensity = 1;
		options.inDensity = 1;

		gl.glGenTextures( 1, textureIds, 0 );

		// テクスチャを読み込む
		for( int i = 0 ; i <= 0 ; i++ )
		{
			texture = BitmapFactory.decodeResource( context.getResources(), R.drawable.effects01, options );
			gl.glBindTexture( GL10.GL_TEXTURE_2D, textureIds[i] );
			GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, texture, 0 );
			textureWidth = texture.getWidth();
			textureHeight = texture.getHeight();
			texture.recycle();
		}
	}

	/**
	 * Advances the animation one step by the time since the previous call, applies a pending
	 * cancel, then draws plate, glow and image if visible. It is meant to run every frame,
	 * including while invisible, so lastTime stays current and the first shrink step covers one
	 * frame rather than the whole wait.
	 */
	public final void draw( GL10 gl )
	{
		now = SystemClock.uptimeMillis();
		elapsed = now - lastTime;
		switch( state )
		{
			case 10:	// 初期状態
				if( visible )
				{
					state = 1000;
					if( (effectType == 4) || (effectType == 5) )
						drawPlate = true;
				}
				// setKind does not reset drawOverlay, so this clears any glow left from a previous
				// effect.
				drawOverlay = false;
				break;

			case 1000:	// 縮小中
				// Linear shrink: with scaleSpeed 4 and a 16 ms frame, scale drops by 0.064 per
				// call.
				scale -= (scaleSpeed * elapsed / 1000f);
				// At the 1.2 floor the kind picks the next phase: glow fade-in for 0, 1, 2, 6 and
				// 7, or a direct timed hold for 3, 4 and 5, where 3 also turns the glow on.
				if( scale < 1.2f )
				{
					scale = 1.2f;
					switch( effectType )
					{
						case 0:
						case 1:
						case 2:
						case 6:
						case 7:
							state = 1500;
							break;
						case 4:
						case 5:
							state = 2000;
							holdStart = now;
							break;
						case 3:
							state = 2000;
							holdStart = now;
							drawOverlay = true;
							break;
					}
				}
				break;

			case 1500:	// フェードイン開始
				// Split into 1500 and 1501 so progress is zeroed and the glow enabled in one call
				// before it starts to grow.
				state++;
				progress = 0;	// フェードイン時に必要なパラメータ（不透明度の上限）
				drawOverlay = true;
				break;
			case 1501:
				// A fadeInRate of 2 reaches 1 after 0.5 s, a rate of 1 after 1 s.
				progress += (fadeInRate * elapsed / 1000f);	// 不透明度変化速度
				if( progress >= 1.0f )
				{
					progress = 1;
					switch( effectType )
					{
						case 0:
						case 1:
							state = 2100;
							break;
						default:
							state = 2000;
							holdStart = now;
							break;
					}
				}
				break;

			case 2000:	// 一定時間表示を保持
				// With holdDuration 1500, fade-out starts 1.5 s after the hold began.
				long timeout = holdStart + holdDuration;
				if( timeout <= now )
					state = 3000;
				break;
			case 2101:
				state = 3000;
				break;
			case 3000:	// フェードアウト
				// With fadeOutRate 2, alpha falls from 1 to 0 in 0.5 s; once alpha drops below
				// progress, the glow fades with it.
				alpha -= (fadeOutRate * elapsed / 1000f);	// 不透明度変化速度
				if( alpha <= 0 )
				{
					alpha = 0;
					state = 99999;
				}
				break;
			case 99999:
				// State 0 has no case, so the sprite idles until setKind is called again.
				state = 0;
				// Clearing visible stops drawing from this call on and keeps the cancel check
				// below from setting 99999 again.
				visible = false;
				finished = true;
				drawPlate = false;
				pendingIndex = -1;
			// Also reached by fall-through from 99999. visible is false by then, so that pulse
			// value is never drawn.
			case 9000:
				// For example, now % 1000 = 250 gives angle π/2 and alpha 1.0, and 750 gives alpha
				// 0.5.
				float angle = (now % 1000) * 2f * (float)Math.PI / 1000f;		// 0～2πまでの範囲（１秒周期）
				alpha = (FloatMath.sin( angle ) + 1f) / 4f + 0.5f;			// α値が0.5～1.0までの範囲で動く
				break;
		}
		// Checked after the switch, so the jump to 99999 is handled by the next draw, which resets
		// the sprite; this frame still draws.
		if( (state != 0) && visible && cancelled )	// 中断指示があれば
		{
			state = 99999;	// エフェクトを即座に終了する
		}
		lastTime = now;		// 前回の時刻

		if( visible )
		{
			// Depth test and culling are off so the flat quads show over the scene whichever way
			// they wind.
			gl.glDisable( gl.GL_DEPTH_TEST );
			gl.glDisable( gl.GL_CULL_FACE );

			gl.glPushMatrix();
			gl.glMatrixMode( gl.GL_PROJECTION );
			gl.glLoadIdentity();
			// The origin is at the screen centre and y grows downward because bottom and top are
			// passed swapped, which matches the negative top values from setKind and layoutPlate.
			gl.glOrthof( -screenWidth / 2f, screenWidth / 2f, screenHeight / 2f, -screenHeight / 2f, -1, 1 );
			gl.glMatrixMode( gl.GL_MODELVIEW );
			gl.glLoadIdentity();

			// プレートの表示
			if( drawPlate )
			{
				// The plate is drawn before the translate and scale below, so it stays where
				// layoutPlate put it, opaque, with ordinary alpha blending.
				gl.glEnableClientState( gl.GL_VERTEX_ARRAY );
				gl.glVertexPointer( 3, gl.GL_FLOAT, 0, plateVertices );

				gl.glDisableClientState( gl.GL_COLOR_ARRAY );

				gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
				gl.glBindTexture( gl.GL_TEXTURE_2D, plateTexture );
				gl.glTexCoordPointer( 2, gl.GL_FLOAT, 0, plateTexCoords );

				gl.glEnableClientState( gl.GL_TEXTURE_COORD_ARRAY );
				gl.glTexEnvf( gl.GL_TEXTURE_ENV, gl.GL_TEXTURE_ENV_MODE, gl.GL_MODULATE );
				// Filter parameters apply to the bound texture, so they are set after
				// glBindTexture.
				gl.glTexParameterf( gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR );
				gl.glTexParameterf( gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR );
	
				gl.glEnable( gl.GL_TEXTURE_2D );
				gl.glBlendFunc( gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA );
				gl.glEnable( gl.GL_BLEND );
				gl.glDisable( gl.GL_LIGHTING );
	
				gl.glDrawArrays( gl.GL_TRIANGLE_STRIP, 0, 4 );
			}
			
			gl.glTranslatef( offsetX, offsetY, 0 );	// 表示位置に移動
			// scaledDensity enlarges the effect on denser screens: a 256-unit quad at scale 1.2
			// and density 2 covers about 614 pixels.
			float scaleRatio = scale * GlobalState.activity.displayMetrics.scaledDensity;
			gl.glScalef( scaleRatio, scaleRatio, 1f );

			// オーバーレイの表示（加算合成）
			if( drawOverlay )
			{
				gl.glEnableClientState( gl.GL_VERTEX_ARRAY );
				gl.glVertexPointer( 3, gl.GL_FLOAT, 0, overlayVertices );

				gl.glDisableClientState( gl.GL_COLOR_ARRAY );

				float overlayAlpha;
				if( alpha < progress )
					overlayAlpha = alpha;
				else
					overlayAlpha = progress;	// 小さい方を採用

				gl.glColor4f( tintRed, tintGreen, tintBlue, overlayAlpha );
				gl.glBindTexture( gl.GL_TEXTURE_2D, textureIds[0] );
				gl.glTexCoordPointer( 2, gl.GL_FLOAT, 0, overlayTexCoords );

				gl.glEnableClientState( gl.GL_TEXTURE_COORD_ARRAY );
				gl.glTexEnvf( gl.GL_TEXTURE_ENV, gl.GL_TEXTURE_ENV_MODE, gl.GL_MODULATE );
				gl.glTexParameterf( gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR );
				gl.glTexParameterf( gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR );
	
				gl.glEnable( gl.GL_TEXTURE_2D );
				gl.glBlendFunc( gl.GL_SRC_ALPHA, gl.GL_ONE );
				gl.glEnable( gl.GL_BLEND );
				gl.glDisable( gl.GL_LIGHTING );
	
				gl.glDrawArrays( gl.GL_TRIANGLE_STRIP, 0, 4 );
			}

			// テクスチャの表示
			gl.glEnableClientState( gl.GL_VERTEX_ARRAY );
			// The main image is drawn last, over the glow, with ordinary alpha blending at the
			// current alpha.
			gl.glVertexPointer( 3, gl.GL_FLOAT, 0, vertexBuffer );

			gl.glDisableClientState( gl.GL_COLOR_ARRAY );

			gl.glColor4f( tintRed, tintGreen, tintBlue, alpha );
			gl.glBindTexture( gl.GL_TEXTURE_2D, textureIds[0] );
			gl.glTexCoordPointer( 2, gl.GL_FLOAT, 0, texCoordBuffer );

			gl.glEnableClientState( gl.GL_TEXTURE_COORD_ARRAY );
			gl.glTexEnvf( gl.GL_TEXTURE_ENV, gl.GL_TEXTURE_ENV_MODE, gl.GL_MODULATE );
			gl.glTexParameterf( gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR );
			gl.glTexParameterf( gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR );

			gl.glEnable( gl.GL_TEXTURE_2D );
			gl.glBlendFunc( gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA );
			gl.glEnable( gl.GL_BLEND );
			gl.glDisable( gl.GL_LIGHTING );

			gl.glDrawArrays( gl.GL_TRIANGLE_STRIP, 0, 4 );

			gl.glDisableClientState( gl.GL_VERTEX_ARRAY );
			gl.glDisableClientState( gl.GL_TEXTURE_COORD_ARRAY );
			gl.glPopMatrix();
		}
	}
}
