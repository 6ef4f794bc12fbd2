/*
 * Lays out strings with StaticLayout into an ARGB_4444 bitmap, uploads the bitmap to a GL texture
 * only when marked dirty, and draws it with the OES draw-texture extension. drawText renders a
 * whole string at once. setText starts a typewriter mode in which each draw call lays out
 * charsPerStep more characters of fullText. setSize must give a nonzero width and height before
 * anything appears, because rebuildBitmap makes no bitmap otherwise. setBaseY sets the reference
 * used to turn the top-left y into a bottom-left window position.
 */
package jp.co.belvadex.android.globes_common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import jp.co.belvadex.android.GlobalState;

// Canvasに描画した文字列をテクスチャとして表示する
public final class TextTexture
{
	/**
	 * Sized by TextureRenderer.nextPowerOfTwo of width and height; null while either is 0.
	 */
	private Bitmap bitmap = null;
	private Canvas canvas = null;
	public TextPaint paint = null;
	private int color = Color.argb( 255, 255, 255, 255 );
	/**
	 * Kept so setBaseY can reapply it and redraw at the same size.
	 */
	private int textSize = 20;
	/**
	 * Logical text area in pixels: the wrap width, the crop rectangle and the on-screen size use
	 * this, not the bitmap's rounded size.
	 */
	private int width = 0;
	public int height = 0;
	public int x = 0;		// 表示する左上のX座標
	public int y = 0;		// 表示する左上のY座標（内部処理で、左下座標に変換される）
	public boolean animating = false;
	private int originX;			// テキスト先頭のX座標
	private int originY;			// テキスト先頭のY座標
	private int baseY;			// setBaseY()で受け取るY座標
	private boolean dirty;		// 表示すべきデータが変化したか否か
	private String text = null;	// 表示すべき文字列
	private String fullText = null;	// タイプライター表示のとき用
	private int visibleCount;		// タイプライター表示用
	/**
	 * setText resets this to 1, so a larger step has to be set after setText.
	 */
	public int charsPerStep;		// タイプライター表示で一度に進める文字数
	/**
	 * -1 means no texture yet; draw allocates one on its first upload.
	 */
	private int textureId = -1;		// テクスチャID

	// サイズを指定してビットマップを再構築する
	private void rebuildBitmap()
	{
		// Recycles the old bitmap before replacing it; with width or height 0, bitmap and canvas
		// stay null, and drawText and draw then skip drawing on the canvas.
		if( paint == null )
			initPaint();
		if( bitmap != null )
		   bitmap.recycle();
		bitmap = null;
		if( (width > 0) && (height > 0) )
		bitmap = Bitmap.createBitmap( // OGL ES関係の処理は２のべき乗サイズでないと正常に動作しない
			TextureRenderer.nextPowerOfTwo( width ), 
			TextureRenderer.nextPowerOfTwo( height ), 
			Bitmap.Config.ARGB_4444 );
		if( canvas != null )
			canvas = null;
		if( bitmap != null )
			canvas = new Canvas( bitmap );
	}

	// フォントサイズを変更する
	public final void setTextSize( int size )
	{
		textSize = size;
		if( paint == null )
			initPaint();
		paint.setTextSize( textSize );
	}

	// 文字列表示色を変更する
	private void setColor( int textColor )
	{
		color = textColor;
		if( paint == null )
			initPaint();
		paint.setColor( color );
	}

	// TextPaintを生成して表示属性を設定する
	private void initPaint()
	{
		paint = new TextPaint();
		paint.setAntiAlias( true );
		paint.setSubpixelText( true );
	}

	// 文字列の表示高さを取得する
	public final int measureHeight( int size, String str, int width )
	{
		// This leaves textSize at size, which a later setBaseY reuses for its redraw.
		setTextSize( size );
		StaticLayout tempLayout = new StaticLayout( str, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false );
		return tempLayout.getHeight();
	}

	// ビットマップに描かれた文字列をクリアする
	public final void clearBitmap()
	{
		if( bitmap != null )
		{
			bitmap.eraseColor( 0 );	// 透過色で埋める
			// The bitmap changed, so the next draw re-uploads it to the texture.
			dirty = true;
		}
	}

	// サイズを指定してBitmapを生成する
	public final void setSize( int sizeX, int sizeY )
	{
		width = sizeX;
		height = sizeY;
		rebuildBitmap();
	}

	// 画面座標（左上）を指定して、文字列をBitmapに描き込む
	public final void drawText( int left, int top, int size, int textColor, String str )
	{
		if( str != null )
		{
			if( (bitmap == null) || (canvas == null) || (paint == null) )
				rebuildBitmap();
			setTextSize( size );
			setColor( textColor );
			if( canvas != null )	// 描画対象がないと例外発生する
			{
				// The string and position are kept for setBaseY's redraw; left and top are only
				// stored, as the layout is drawn from the bitmap's top-left corner.
				text = str;
				originX = left;
				originY = top;
				StaticLayout tempLayout = new StaticLayout( str, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false );
				clearBitmap();
				tempLayout.draw( canvas );
				dirty = true;
			}
		}
	}

	// タイプライター表示を開始する
	public final void setText( int size, int textColor, String str )
	{
		// Nothing is drawn here; the next draw call renders the first charsPerStep characters.
		fullText = str;
		originX = 0;
		originY = 0;
		visibleCount = 0;
		charsPerStep = 1;	// 一文字ずつインクリメント
		setTextSize( size );
		setColor( textColor );
		animating = true;
	}
	
	// 表示されている字数までテキストを描画する
	public final void draw( GL10 gl, float textAlpha )
	{
		if( animating )
		{
			// fullText must be non-null whenever animating is true; only setText sets
			// animating.
			int totalChars = fullText.length();
			// With fullText "ABC" and charsPerStep 2, the first call shows "AB", the second clamps
			// 4 to 3 and shows "ABC", and the third ends the animation.
			if( totalChars > visibleCount )
			{
				if( (canvas == null) || (bitmap == null) )
					rebuildBitmap();
				visibleCount += charsPerStep;
				if( visibleCount > totalChars )
					visibleCount = totalChars;
				String str = fullText.substring( 0, visibleCount );	// 文字列の先頭からvisibleCount文字ぶんを抽出する
				StaticLayout tempLayout = new StaticLayout( str, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false );
				clearBitmap();
				if( canvas != null )	// 描画対象がないと例外発生する
					tempLayout.draw( canvas );
				dirty = true;
			}
			else
			{
				// Copying into text lets setBaseY redraw the finished string later.
				text = fullText;
				animating = false;
			}
		}
		if( dirty )
		{
			// The texture name is generated on the first upload and reused after that.
			if( textureId < 0 )
				textureId = GlobalState.activity.textureAllocator.genTexture();
			gl.glBindTexture( gl.GL_TEXTURE_2D, textureId );
			if( bitmap != null )
				GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bitmap, 0 );
			dirty = false;
		}

		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );

		gl.glEnable( gl.GL_TEXTURE_2D );
		gl.glActiveTexture( GL10.GL_TEXTURE0 );
		gl.glBindTexture( gl.GL_TEXTURE_2D, textureId );
		gl.glEnable( gl.GL_BLEND );
		gl.glBlendFunc( gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA );
		gl.glDisable( gl.GL_DEPTH_TEST );
    
		int[] crop = new int[]{ 0, height, width, -height };	// 切り出し矩形（left, bottom, width, height）。上下を反転して切り出す
		((GL11)gl).glTexParameteriv( gl.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0 );	// テクスチャの抽出範囲を指定する
		// glDrawTexiOES below takes window coordinates from the bottom left, so baseY - y - height
		// gives the bottom edge: with baseY 800, y 100 and height 50, the text spans 650 to 700,
		// which is 100 pixels below the top.
		gl.glColor4f( 1.0f, 1.0f, 1.0f, textAlpha );	// テキスト全体の不透明度

		((GL11Ext)gl).glDrawTexiOES( x, baseY - y - height, 0, width, height );		// 画面座標に対して、左下から右上へ向かう方向にテクスチャを貼り付ける
	}
	
	// タイプライター表示を最後まで進める
	public final void skipToEnd()
	{
		// Reads fullText, so setText must have run first. With 10 characters, visibleCount becomes
		// 9, the next draw adds the step, clamps to 10 and renders the whole string, and the draw
		// after that ends the animation.
		int totalChars = fullText.length();
		if( totalChars > visibleCount )
			visibleCount = totalChars - 1;	// インクリメントの都合で、最後の一個前まで飛ばす
	}

	// 表示開始Y座標を変更してBitmapとテクスチャを再生成する
	public final void setBaseY( int base )
	{
		// Rebuilds the bitmap blank and replaces the texture name, then redraws a finished static
		// string with its saved position, size and colour; during typewriter mode nothing is
		// redrawn here.
		baseY = base;
		setTextSize( textSize );
		rebuildBitmap();
		if( textureId >= 0 )
		{
			GlobalState.activity.textureAllocator.deleteTexture( textureId );
			textureId = GlobalState.activity.textureAllocator.genTexture();
		}
		if( (text != null) && !animating )
		{
			clearBitmap();
			drawText( originX, originY, textSize, color, text );
		}
	}
}
