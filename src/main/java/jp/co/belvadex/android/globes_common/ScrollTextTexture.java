/*
 * Renders wrapped text once into a power-of-two ARGB_4444 bitmap and uploads it to a GL texture
 * only when it changed. Each frame it draws a crop of that texture with the OES draw-texture
 * extension. Callers set width and contentHeight, call prepare to allocate the bitmap and
 * createTexture to paint text into it, then move scrollY and call draw from the GL thread.
 * setScreenHeight supplies the screen height that turns the top-left y into GL's bottom-up window
 * coordinates.
 */
package jp.co.belvadex.android.globes_common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import jp.co.belvadex.android.GlobalState;

/**
 * A multi-line text drawn whole into one texture, of which a window visibleHeight pixels high is
 * shown, starting scrollY pixels below the top of the text (the comment box of the detail screens).
 */
public final class ScrollTextTexture
{
	private Bitmap bitmap = null;
	private Canvas canvas = null;
	public TextPaint paint = null;
	public int x = 0;				// 表示する左上のX座標
	public int y = 0;				// 表示する左上のY座標
	public int width = 0;			// 折り返し幅
	public int contentHeight = 0;	// テキスト全体の高さ（prepare()でこの高さのBitmapを作る）
	public int visibleHeight = 0;	// 表示する窓の高さ
	public int totalHeight = 0;		// createTexture()で描いたテキストの高さ
	public float scrollY = 0.0f;	// 窓の上端のテキスト内Y座標
	private int baseY;				// setScreenHeight()で受け取る画面の高さ
	private boolean dirty;			// Bitmapが変化したか否か
	/**
	 * -1 means no texture name yet; draw generates one on first use.
	 */
	private int textureId = -1;		// テクスチャID

	public ScrollTextTexture()
	{
		paint = new TextPaint();
		paint.setAntiAlias( true );
		paint.setSubpixelText( true );
	}

	// 画面の高さを受け取る。テクスチャ名は取り直し、次のdrawで再転送する
	public final void setScreenHeight( int height )
	{
		baseY = height;
		// Only an existing name is swapped for a new one. If there is none yet, draw generates it
		// later.
		if( textureId >= 0 )
		{
			GlobalState.activity.textureAllocator.deleteTexture( textureId );
			textureId = GlobalState.activity.textureAllocator.genTexture();
		}
		dirty = true;
	}

	// フォントサイズを変更する
	public final void setFontSize( int size )
	{
		paint.setTextSize( size );
	}

	// width x contentHeight の大きさでBitmapを作り直す（どちらかが0以下ならBitmapなし）
	public final void prepare()
	{
		if( bitmap != null )
			bitmap.recycle();
		bitmap = null;
		canvas = null;
		if( (width > 0) && (contentHeight > 0) )
		{
			// Each side goes through TextureRenderer.nextPowerOfTwo, so the bitmap can be larger
			// than width x contentHeight. The text only fills its top-left part, and draw crops by
			// width and the visible window.
			bitmap = Bitmap.createBitmap(
				TextureRenderer.nextPowerOfTwo( width ),
				TextureRenderer.nextPowerOfTwo( contentHeight ),
				Bitmap.Config.ARGB_4444 );
			canvas = new Canvas( bitmap );
		}
	}

	// 文字列をwidthで折り返して、Bitmapの(left, top)から描き込む
	public final void createTexture( int left, int top, int size, int textColor, String str )
	{
		// Does nothing before prepare has made a canvas, or when there is no text. In that case
		// totalHeight and the old picture stay as they were.
		if( (str == null) || (canvas == null) )
			return;
		setFontSize( size );
		paint.setColor( textColor );
		// StaticLayout wraps at width with normal line spacing. totalHeight includes the top
		// offset; for example, top 10 and a layout 60 px high give 70.
		StaticLayout tempLayout = new StaticLayout( str, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false );
		totalHeight = top + tempLayout.getHeight();
		// The whole bitmap is cleared, so each call replaces the earlier text instead of drawing
		// over it.
		bitmap.eraseColor( 0 );	// 透過色で埋める
		canvas.save();
		canvas.translate( left, top );
		tempLayout.draw( canvas );
		canvas.restore();
		dirty = true;
	}

	// scrollYから高さvisibleHeightの窓を(x, y)に描く
	public final void draw( GL10 gl, float textAlpha )
	{
		// Nothing is drawn until prepare has made a bitmap.
		if( bitmap == null )
			return;
		// The texture name is made lazily here, on the thread that holds the GL context passed in.
		if( textureId < 0 )
			textureId = GlobalState.activity.textureAllocator.genTexture();
		gl.glBindTexture( GL10.GL_TEXTURE_2D, textureId );
		// The bitmap is uploaded only after it changed or the texture name was replaced, so steady
		// frames skip the copy.
		if( dirty )
		{
			GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bitmap, 0 );
			dirty = false;
		}

		// Parameters are set every frame on the bound texture. Edge clamping keeps the crop
		// borders from sampling texels from the opposite side.
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );

		gl.glEnable( GL10.GL_TEXTURE_2D );
		gl.glActiveTexture( GL10.GL_TEXTURE0 );
		gl.glBindTexture( GL10.GL_TEXTURE_2D, textureId );
		gl.glEnable( GL10.GL_BLEND );
		gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
		gl.glDisable( GL10.GL_DEPTH_TEST );

		// Bitmap rows run top-down, so the window's bottom row scrollY + visibleHeight is the crop
		// origin and the negative height flips it upright.
		int top = (int)scrollY;
		int[] crop = new int[]{ 0, top + visibleHeight, width, -visibleHeight };
		((GL11)gl).glTexParameteriv( GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0 );
		gl.glColor4f( 1.0f, 1.0f, 1.0f, textAlpha );
		((GL11Ext)gl).glDrawTexiOES( x, baseY - y - visibleHeight, 0, width, visibleHeight );
	}
}
