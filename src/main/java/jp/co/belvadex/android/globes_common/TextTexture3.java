package jp.co.belvadex.android.globes_common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import jp.co.belvadex.android.GlobalState;

/**
 * Renders one string into an ARGB bitmap and draws it as a GL texture. The bitmap is reallocated
 * on resize; the texture is uploaded again whenever the dirty flag is set.
 */
public final class TextTexture3
{
  public boolean strokeEnabled;
  private boolean typing; // タイピング中フラグ
  private String fullText;  // 最終的に表示される文字列
  private int typeStep; // 1回の更新で進める文字数
  private Bitmap bitmap = null; // テクスチャイメージ
  private Canvas canvas = null; // texture draw target
  public Paint paint = null; // texture draw options
  public Paint.FontMetrics fontMetrics;
  public int color;
  public String text;
  private int shadowRed;
  private int shadowGreen;
  private int shadowBlue;
  private int shadowAlpha;
  private int fadeRed;
  private int fadeGreen;
  private int fadeBlue;
  private float fadeTarget;
  private int strokeRed;
  private int strokeGreen;
  private int strokeBlue;
  private int strokeAlpha;
  private boolean dirty;
  private int viewWidth;
  private int viewHeight;
  private float scale;
  private int textSize = 20;
  private int anchorX; // text position
  private int anchorY; // text position
  private float fadeAlpha; // float
  private int visibleCount;
  private int textureId;
  public boolean glowing;
  public boolean fadeEnabled;
  public boolean fadeDone;
  public int align;
  public float density;
  public int x = 0;
  public int y = 0;
  public int width = 0;
  public int height = 0;

  public TextTexture3()
  { 
    // ペイントオプション
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setSubpixelText(true);
    typing = false;
    glowing = false;
    fadeEnabled = false;
    fadeDone = false;
    // 詳細オプション
    align = 3;
    density = 1.0f;
    // 一般
    text = null;
    textureId = -1;
    textureY = 0;
  }

  /**
   * width and height keep the unrounded size. draw() crops to that size, so the extra
   * area of the larger bitmap is never shown.
   */
  private void rebuildBitmap()
  {
    // 文字列サイズを2のべき乗に切り上げた大きさで bitmap を作り直す
    if (bitmap != null)
    {
      bitmap.recycle(); // メモリ解放
      bitmap = null;
    }
    // If either size is 0 or less, bitmap and canvas stay null and createTexture() draws nothing.
    if (width > 0 && height > 0)
    {
      bitmap = Bitmap.createBitmap(TextureRenderer.nextPowerOfTwo(width), TextureRenderer.nextPowerOfTwo(height), Bitmap.Config.ARGB_8888);
    }
    if (canvas != null)
      canvas = null;
    if (bitmap != null)
      canvas = new Canvas(bitmap);
  }

  public final void clear()
  {
    if (bitmap != null)
    {
      // リサイクル不要。する必要があるのはbitmap再構築とテクスチャ解放時だけ。
      bitmap.eraseColor(0x00000000);
      dirty = true;
    }
    textureY = 0;
  }

  /**
   * scale compares the short side of the view with 480; for example, 720x1280 gives 1.5. Before
   * setScreenSize() the view size is 0, so scale is 0 and shadow offsets collapse to 0.
   */
  public final void setFontSize(int ts)
  {
    // 画面の短辺を480とした比率を求めておく
    if (viewWidth > viewHeight)
    {
      scale = viewHeight / 480.0f;
    }
    else
    {
      scale = viewWidth / 480.0f;
    }
    textSize = ts;
    // The paint size is not scaled; only the shadow offsets use scale.
    paint.setTextSize(textSize);
    fontMetrics = paint.getFontMetrics();
  }

  public final void setScreenSize(int vw, int vh)
  {
    viewWidth = vw;
    viewHeight = vh;
    setFontSize(textSize); // immediately scale up/down

    rebuildBitmap();

    // A texture is regenerated only if one already exists; otherwise draw() creates one when first
    // needed.
    if (textureId >= 0)
    {
      GlobalState.activity.textureAllocator.deleteTexture(textureId);
      textureId = GlobalState.activity.textureAllocator.genTexture();
    }

    // Skipped while typing, so the partly typed text is not replaced by the full text.
    if (text != null && !typing)
    {
      redraw();
    }
  }

  private int textX = 0;
  private int textureY = 0;
  private int widthOverride = 0;

  /**
   * Does nothing for a null string, and text and the anchor are left as they were. A missing
   * bitmap is built from the current width and height.
   */
  public final void createTexture(int x, int y, int ts, int col, String s)
  {
    // bitmap に ts, color, text で text 書くだけ

if (s == null)
{
  return;
}

    if (bitmap == null || canvas == null)
    {
      rebuildBitmap(); // 手動でbitmapSize設定する用
    }

    if (canvas != null)
    { // bitmapできてた

      text = s;
      anchorX = x;
      anchorY = y;
      setFontSize(ts);

      // ascent is negative, so y - ascent moves the baseline down until y is the top of the
      // glyphs. Align values not listed keep the previous textureY.
      switch(align)
      {
        case 0:
          textureY = y; // メトリック補正不要
          break;
        case 1: // B
          textureY = (int)(y - fontMetrics.descent);
          break;
        case 2: // RB
          textureY = (int)(y - fontMetrics.descent);
          break;
        case 3: // L
          textureY = (int)(y - fontMetrics.ascent); // top of bitmap, top of baseline
          break;
        case 4: // LT
          textureY = (int)(y - fontMetrics.ascent); // top of baseline to top of bitmap, top of baseline
          break;
        case 5: // CL
          // Centres the glyphs vertically on y.
          textureY = (int)(y - (fontMetrics.ascent+fontMetrics.descent)/2.0f);
          break;
      }

      float[] offsetRatios = { 0.1f, 0.075f, 0.05f, 0.025f };
      int xx, yy, cx, cy;

      if (glowing)
      { // 周囲8方向に4段階ずらして影を描く
        if (fadeEnabled)
        {
          setColor(Color.argb((int)fadeAlpha, fadeRed, fadeGreen, fadeBlue));
        }
        else
        {
        setColor(Color.argb(shadowAlpha, shadowRed, shadowGreen, shadowBlue));
        }
        for (int step = 0; step < 4; step++)
        {
          // Offsets for textSize 20 and scale 1.5 are 3, 2, 1 and 0 px (truncated), which gives 32
          // shadow passes. Shadow takes precedence over stroke.
          cx = (int)(textSize * scale * offsetRatios[step]);
          cy = (int)(textSize * scale * offsetRatios[step]);
          canvas.drawText(s, (float)(x - cx), (float)(textureY - cy), paint);
          canvas.drawText(s, (float)(x - 0),  (float)(textureY - cy), paint);
          canvas.drawText(s, (float)(x + cx), (float)(textureY - cy), paint);
          canvas.drawText(s, (float)(x - cx), (float)(textureY - 0),  paint);
          canvas.drawText(s, (float)(x + cx), (float)(textureY - 0),  paint);
          canvas.drawText(s, (float)(x - cx), (float)(textureY + cy), paint);
          canvas.drawText(s, (float)(x - 0),  (float)(textureY + cy), paint);
          canvas.drawText(s, (float)(x + cx), (float)(textureY + cy), paint);
        }
      }
      else if (strokeEnabled)
      { // 周囲8方向に2pxずらして縁取りを描く
        setColor(Color.argb(strokeAlpha, strokeRed, strokeGreen, strokeBlue));
        xx = 2;
        yy = 2;
        canvas.drawText(s, (float)(x - xx), (float)(textureY - yy), paint);
        canvas.drawText(s, (float)(x - 0),  (float)(textureY - yy), paint);
        canvas.drawText(s, (float)(x + xx), (float)(textureY - yy), paint);
        canvas.drawText(s, (float)(x - xx), (float)(textureY - 0),  paint);
        canvas.drawText(s, (float)(x + xx), (float)(textureY - 0),  paint);
        canvas.drawText(s, (float)(x - xx), (float)(textureY + yy), paint);
        canvas.drawText(s, (float)(x + 0),  (float)(textureY + yy), paint);
        canvas.drawText(s, (float)(x + xx), (float)(textureY + yy), paint);
      }

      // ここでどっちでもない普通の文字を書き込む
      setColor(col);
      // Drawn last so it sits on top. The setColor(col) before it also leaves color as col for
      // redraw().
      canvas.drawText(s, (float)x, (float)textureY, paint);
      dirty = true;
    }
  }

  /**
   * Measures with the current paint size, so call setFontSize() first. This only rebuilds an empty
   * bitmap; it draws nothing.
   */
  public final void setText(String s)
  { // 文字列の大きさに合わせて bitmap を作り直す
    Paint.FontMetrics fm = paint.getFontMetrics();
    int pixelWidth = (int)paint.measureText(s);
    // Rounds up, for example 23.2 becomes 24.
    int pixelHeight = (int)(fm.descent - fm.ascent + 0.99f); // always round up

    if (glowing)
    { // 影の分の余白を追加
      pixelWidth += 3+3;
      pixelHeight += 3+3;
    }
    else if (strokeEnabled)
    { // 縁取りの分の余白を追加
        pixelWidth += 2+2;
        pixelHeight += 2+2;
    }

    width = pixelWidth;
    height = pixelHeight;

    rebuildBitmap();

    text = s;
  }

  /**
   * alpha multiplies the whole texture through glColor4f and the SRC_ALPHA blend.
   */
  public final void draw(GL10 g, float alpha)
  {
    if (typing)
    { // タイピング中
      final int tl = fullText.length();
      if (tl < visibleCount)
      {
        visibleCount += typeStep;
        if (visibleCount > tl)
          visibleCount = tl;
        canvas.drawText(fullText.substring(0, visibleCount), textX, textureY, paint);
        dirty = true;
      }
      else
      {
        typing = false;
      }
    }

    if (fadeEnabled)
    {
      if (fadeDone == false)
      {
      	  // The gap is halved every frame. From 0 toward 255 it is 127.5, 63.75, and so on,
      	  // reaching 0.498 after 9 frames. If fadeAlpha is already at or above the target, it
      	  // snaps on the first frame.
      	  fadeAlpha += (fadeTarget - fadeAlpha)/2.0f; // 目標値との差を半分ずつ詰める

          if (fadeTarget - fadeAlpha <= 0.5f)
              {
            	  fadeAlpha = fadeTarget;
                  fadeDone = true;
              }

        redraw();
      }
    }

    if (dirty)
    {
      // The texture id is allocated when first needed, inside the GL thread's draw call.
      if (textureId < 0)
      {
        textureId = GlobalState.activity.textureAllocator.genTexture();
      }
      g.glBindTexture(GL10.GL_TEXTURE_2D, textureId); // each stage
      if (bitmap != null)
      { // 即時更新
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
      }
      // commit
      dirty = false;
    }

    g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
    g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
    g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    g.glEnable(GL10.GL_TEXTURE_2D);
    g.glActiveTexture(GL10.GL_TEXTURE0);
    g.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    g.glEnable(GL10.GL_BLEND);
    g.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

    g.glDisable(GL10.GL_DEPTH_TEST);

    // 上下反転した切り出し範囲
    int[] crop = { 0, height, width, -height };
    ((GL11)g).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
    g.glColor4f(1.0f, 1.0f, 1.0f, alpha);
    // 幅の上書き指定があればそれを使う
    int dw = width;
    // glDrawTexiOES measures from the bottom-left, so this y puts the top edge y pixels
    // below the top of the view. A positive widthOverride stretches horizontally only.
    if (widthOverride > 0)
      dw = widthOverride;
    ((GL11Ext)g).glDrawTexiOES(x, viewHeight - y - height, 0, dw, height);
  }

  /**
   * Redraws from the stored anchor, size and color, with the current fadeAlpha.
   */
  public final void redraw()
  {
    clear();
    createTexture(anchorX, anchorY, textSize, color, text);
  }

  public final void setColor(int col)
  {
    color = col;
    paint.setColor(color);
  }

  /**
   * Restarts the fade from alpha 0 with the shadow turned on.
   */
  public final void startGlow()
  {
    // フェードを最初からやり直す
    fadeAlpha = 0;
    fadeDone = false;
    glowing = true;
    fadeEnabled = true;
  }

  /**
   * Unpacks an ARGB int; for example, 0x80FF0000 gives alpha 128 and red 255. The masks undo the
   * sign extension of >>.
   */
  public final void setGlowStartColor(int col)
  {
    shadowAlpha = (col >> 24) & 0xff;
    shadowRed = (col >> 16) & 0xff;
    shadowGreen = (col >> 8) & 0xff;
    shadowBlue = col & 0xff;
  }

  public final void setGlowEndColor(int col)
  {
    // The alpha byte becomes the level the fade moves toward.
    fadeTarget = (col >> 24) & 0xff;
    fadeRed = (col >> 16) & 0xff;
    fadeGreen = (col >> 8) & 0xff;
    fadeBlue = col & 0xff;
  }

  public final void setStrokeColor(int col)
  {
    strokeAlpha = (col >> 24) & 0xff;
    strokeRed = (col >> 16) & 0xff;
    strokeGreen = (col >> 8) & 0xff;
    strokeBlue = col & 0xff;
  }
}
