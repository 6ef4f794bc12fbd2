package jp.co.belvadex.android.globes_common;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.belvadex.android.GlobalState;
import jp.co.belvadex.android.globes_lite.R;

/**
 * The static font sizes are shared by every instance and written by onSurfaceChanged, so all
 * layout code reads the sizes from the latest surface change.
 */
public final class GameController {
   /**
    * Pixel font sizes read from dimension resources in onSurfaceChanged; they stay 0 until the
    * first surface change, and setupButtons, updateCountryName and updateHeritageInfo read them to
    * build their labels.
    */
   private static int menuFontSize;
   private static int copyrightFontSize;
   private static int settingTitleFontSize;
   private static int settingTitleFontSizeLarge;
   private static int settingFontSize;
   private static int settingFontSizeLarge;
   private static int commandBarFontSize;
   private static int galleryTitleFontSize;
   private static int galleryTitleFontSizeLarge;
   private static int galleryFontSize;
   private static int flagListTitleFontSize;
   private static int flagListTitleFontSizeLarge;
   private static int countryNameFontSize;
   private static int heritageTitleFontSize;
   private static int heritageTitleFontSizeLarge;
   private static int heritageNameFontSize;
   private static int photoCreditFontSize;
   /**
    * Quad for the title-menu band, built in onSurfaceChanged as a 4-vertex strip; draw rewrites
    * the alpha of its 4 vertex colours with the fade alpha before each draw.
    */
   private FloatBuffer titleBarVertices;
   private FloatBuffer titleBarColors;
   /**
    * Quad across the top of every non-menu screen, filled in onSurfaceChanged with the same colour
    * as the title band; draw rewrites its alphas each frame too.
    */
   private FloatBuffer headerVertices;
   private FloatBuffer headerColors;
   /**
    * Height of the settings sliders, set to 16 scaled pixels when the settings screen is entered;
    * drawSlider also uses it as the width of each square end cap.
    */
   private float sliderHeight;
   /**
    * One 8-vertex strip per command-bar button (left cap, stretched middle, right cap), rebuilt by
    * setupButtons for the button count of the current mode.
    */
   private FloatBuffer[] buttonVertices;
   /**
    * Two texture-coordinate sets: index 0 for a released button and 1 for a pressed one;
    * drawCommandBar picks one from pressed[14 + button].
    */
   private FloatBuffer[] buttonTexCoords;
   private int buttonCount;
   private FloatBuffer commandBarVertices;
   private FloatBuffer commandBarColors;
   /**
    * Carousel rotation in radians inside the current step; drawCarousel keeps it below one
    * carouselStepAngle by moving carouselIndex whenever it crosses a step.
    */
   private float carouselAngle;
   /**
    * Carousel speed in radians per second; a negative value moves toward higher carouselIndex, a
    * positive one toward lower.
    */
   private float carouselVelocity;
   /**
    * Speed that covers exactly one step in 0.2 s, used when a side item is tapped; in portrait, 20
    * degrees over 0.2 s gives about 1.745 rad/s.
    */
   private float carouselTapVelocity;
   private float carouselMinVelocity;
   private float carouselMaxVelocity;
   /**
    * Radians per second squared taken off a fling each second until its speed reaches
    * carouselMinVelocity.
    */
   private float carouselDeceleration;
   /**
    * Angle between neighbouring carousel slots: 20 degrees in portrait or square, 15 degrees in
    * landscape.
    */
   private float carouselStepAngle;
   /**
    * Index of the item drawn in the centre slot 0; the slots to its right hold higher indices and
    * those to its left lower ones.
    */
   private int carouselIndex;
   private int carouselItemCount;
   /**
    * Number of slots laid out: 7 or 9 for the carousel, columns * (rows + 2) for the flag grid.
    */
   private int visibleItemCount;
   /**
    * Left edge and width of the third game button, kept so updateZoomButton can centre a new
    * caption without redoing the whole layout.
    */
   private int zoomButtonX;
   private int zoomButtonWidth;
   /**
    * Gates drawCarousel and drawFlagList; it is cleared while setupFlagList rebuilds the grid.
    */
   private boolean listVisible;
   /**
    * Step of the comment auto-scroll in draw: 0 arms the timer, 1 waits, 2 scrolls until the speed
    * reaches 0, and any other value only lets the present speed decay. onTouchDown sets -1 to halt
    * it.
    */
   private int scrollState;
   private long scrollStartTime;
   /**
    * Comment scroll speed in pixels per second; a positive value raises commentText.scrollY.
    */
   private float scrollSpeed;
   /**
    * Code of the item opened in a detail mode; the detail setup looks its text up by this code.
    */
   private short selectedCode;
   /**
    * Grid slot tapped to open a detail view; when it is not 0, the detail setup moves that slot
    * into slot 0 and parks slot 0 in spare slot 16 until setupFlagList restores it.
    */
   private int selectedSlot;
   public int screenMode;
   /**
    * Horizontal pixel offset of the current grid page during a region slide; the incoming page is
    * drawn one screen width beyond it.
    */
   private float slideOffset;
   /**
    * Region item shown in grid slot 0; it moves by columns on each row rotation and resets to 0
    * after a slide.
    */
   private int firstItemIndex;
   /**
    * Grid scroll in pixels from the top; only its remainder modulo the cell height offsets the
    * rows, because scrollDown and scrollUp keep the slot rows in step with firstItemIndex.
    */
   private float listScrollY;
   /**
    * Grid scroll speed in pixels per second, applied in draw's grid branch and clamped to the
    * scroll range there.
    */
   private float listScrollVelocity;
   private FloatBuffer logoVertices;
   private FloatBuffer logoTexCoords;
   /**
    * Records whether the result timer was counting when the abort dialog paused it.
    */
   boolean wasRunning;
   private float dragStartScroll;
   /**
    * Mode active before the latest switch, set by draw; several setup branches and the back button
    * read it to decide how to enter or leave a screen.
    */
   private int previousMode;
   /**
    * Texture drawn for any slot whose picture is missing or still loading; it is textureIds[2],
    * and the delete branch of releaseItemTexture skips it.
    */
   private int placeholderTexture;
   private float placeholderWidth;
   private float placeholderHeight;
   /**
    * True while a detail mode shows the centre item; drawCarousel then scales slot 0 to fit the
    * screen, and carousel drags and flings are ignored.
    */
   private boolean detailView;
   /**
    * Grid slide steps handled in draw: 0 rebuilds the grid on the next frame, 10 is idle, 20 is a
    * slide requested by a touch or fling, 21 is the slide in progress.
    */
   private int slideState;
   /**
    * Grid geometry set by setupFlagList: 3 columns by 3 rows in portrait, 4 by 2 in landscape.
    */
   private int columns;
   private int rows;
   /**
    * Index into regionFlags and regionNames for the grid; regionItemCount is the size of that
    * region's flag list.
    */
   private int regionIndex;
   private int regionItemCount;
   private int listWidth;
   private int listHeight;
   private int listTop;
   /**
    * True when the grid accepts taps, scrolls and slides; it is false while the grid is being
    * built or is sliding.
    */
   private boolean listReady;
   private boolean sliding;
   /**
    * Slide speed of plus or minus screenWidth / 0.25 pixels per second; its sign picks the slide
    * direction and therefore the region loadNextRegion moves to.
    */
   private float slideVelocity;
   public boolean fadingOut;
   /**
    * Fade rate in alpha units per second; at 2 a fade over 16 ms frames moves alpha by 0.032 a
    * frame.
    */
   public float fadeSpeed;
   /**
    * Pixel height of the bottom command bar, set by setupCommandBar; the game mode uses it to
    * offset the globe in landscape.
    */
   public float commandBarHeight;
   /**
    * When true, the game mode's draw renders the help count label again and clears the flag.
    */
   public boolean helpCountChanged;
   public int nextMode;
   /**
    * White full-screen overlay; draw lowers flashAlpha by 1 per second and clears flashing once it
    * reaches 0.
    */
   public boolean flashing;
   public float flashAlpha;
   private int screenWidth;
   private int screenHeight;
   /**
    * Uptime in milliseconds of the previous and the current frame.
    */
   private long lastFrameTime;
   private long currentTime;
   /**
    * Milliseconds since the previous frame; every animation speed in this class is multiplied by
    * frameDelta / 1000.
    */
   private long frameDelta;
   private long lastTouchTime;
   private Resources resources = GlobalState.activity.getResources();
   public boolean initialized = false;
   /**
    * Hit areas of the four title-menu labels, built in onSurfaceChanged.
    */
   private Rect[] menuRects = new Rect[4];
   /**
    * Fade value multiplied into most drawing; draw moves it toward 1 while fadingIn is set and
    * toward 0 while fadingOut is set.
    */
   public float alpha = 0.0F;
   public boolean fadingIn = false;
   /**
    * True while the carousel should keep stepping after a tap on a side item or on entering a
    * carousel mode; onTouchUp clears it.
    */
   private boolean carouselHolding = false;
   /**
    * Set by carousel drags and flings and by grid flings; drawCarousel decelerates the carousel
    * only while it is true.
    */
   private boolean flinging = false;
   private boolean textDragging = false;
   public boolean modeChangeRequested = false;
   /**
    * 0 means draw has not yet run the setup of the current mode; every mode switch sets it back to
    * 0.
    */
   private int modeInitStep = 0;
   /**
    * GL names from loadTextures: 0 slider bar, 1 buttons, 2 placeholder, 3 splash logo, 4 arrows,
    * 5 title graphic. The width and height arrays hold the decoded image sizes, used to turn texel
    * positions into texture coordinates.
    */
   private int[] textureIds = new int[6];
   private float[] textureWidths = new float[6];
   private float[] textureHeights = new float[6];
   public TextTexture3[] buttonLabels = new TextTexture3[4];
   /**
    * Hit areas by index: 0-8 settings labels, 9-10 gallery entries, 11 and 12 right and left
    * carousel sides, 13 centre item, 14-16 command buttons, 17 comment box, 18-21 grid arrows,
    * 22-37 grid cells.
    */
   private Rect[] touchRects = new Rect[38];
   /**
    * Pressed flag for each hit area, same indexing as touchRects; drawCommandBar reads entries 14
    * to 16.
    */
   public boolean[] pressed = new boolean[touchRects.length];
   /**
    * The three settings sliders; sliderX eases toward sliderTargetX in draw while sliderY and
    * sliderWidth stay fixed.
    */
   private float[] sliderX;
   private float[] sliderY;
   private float[] sliderWidth;
   /**
    * Per-slot picture state: a resource id of 0 or more with itemLoaded false means itemTextures
    * holds an allocator handle, with itemLoaded true it holds a GL texture name; a width of 0
    * marks an empty slot.
    */
   private int[] itemTextures;
   private int[] itemResourceIds;
   private boolean[] itemLoaded;
   private float[] itemWidths;
   private float[] itemHeights;
   private float[] itemScales;
   private float[] itemX;
   private float[] itemY;
   private FloatBuffer[] itemVertices;
   private FloatBuffer[] itemTexCoords;
   /**
    * Buffers for the incoming region during a slide; 9 entries hold the largest page of 3 by 3.
    */
   private int[] nextTextures;
   private int[] nextResourceIds;
   private boolean[] nextLoaded;
   private float[] nextWidths;
   private float[] nextHeights;
   private float[] nextScales;
   private float[] nextX;
   private float[] nextY;
   private FloatBuffer[] nextVertices;
   private FloatBuffer[] nextTexCoords;
   /**
    * Quad for the picture in a detail mode; it is drawn with itemTexCoords[0].
    */
   private FloatBuffer detailVertices;
   /**
    * Grid arrows in order up, down, left, right, built in setupFlagList.
    */
   private FloatBuffer[] arrowVertices;
   private FloatBuffer[] arrowTexCoords;
   public TextTexture3[] menuLabels;
   private TextTexture3 copyrightLabel;
   private ScrollTextTexture commentText;
   private TextTexture3 settingTitleLabel;
   public TextTexture3[] settingLabels;
   private TextTexture3 helpCountLabel;
   private TextTexture3 galleryTitleLabel;
   public TextTexture3[] galleryLabels;
   private TextTexture3 completeRateLabel;
   private TextTexture3 flagListTitleLabel;
   private TextTexture3 countryNameLabel;
   private TextTexture3 heritageTitleLabel;
   private TextTexture3 photoCreditLabel;
   private TextTexture3 heritageCountryLabel;
   private TextTexture heritageNameText;
   private TextTexture3[] flagNameLabels;
   /**
    * Region display names indexed by regionIndex; index 0 is an empty string.
    */
   private String[] regionNames;

   /**
    * Allocates every buffer and label once; their contents are filled later by the setup methods,
    * so a mode must be set up before draw uses its buffers.
    */
   public GameController() {
      // All 38 hit areas start empty, so contains() finds nothing until a setup fills them.
      for (int i = 0; i < pressed.length; i++) {
         touchRects[i] = new Rect(0, 0, 0, 0);
         pressed[i] = false;
      }
      sliderX = new float[3];
      sliderY = new float[3];
      sliderWidth = new float[3];
      itemTextures = new int[17];
      itemResourceIds = new int[17];
      itemLoaded = new boolean[17];
      // Texture and resource id -1 mark a slot that was never filled; pollTextures skips it
      // because of the negative resource id.
      for (int i = 0; i < itemTextures.length; i++) {
         itemTextures[i] = -1;
         itemResourceIds[i] = -1;
      }
      // 17 sizes so spare slot 16 can keep a size through copyItem; the scale, position and buffer
      // arrays cover only the 16 drawable slots.
      itemWidths = new float[17];
      itemHeights = new float[17];
      itemScales = new float[16];
      itemX = new float[16];
      itemY = new float[16];
      itemVertices = new FloatBuffer[16];
      for (int i = 0; i < itemVertices.length; i++) {
         // 48 bytes are 12 floats: x, y, z for the 4 strip vertices of each quad.
         itemVertices[i] = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
      }
      itemTexCoords = new FloatBuffer[16];
      for (int i = 0; i < itemTexCoords.length; i++) {
         // 32 bytes are 8 floats: u and v for the same 4 vertices.
         itemTexCoords[i] = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
      }
      nextTextures = new int[9];
      nextResourceIds = new int[9];
      nextLoaded = new boolean[9];
      for (int i = 0; i < nextTextures.length; i++) {
         nextTextures[i] = -1;
         nextResourceIds[i] = -1;
      }
      nextWidths = new float[9];
      nextHeights = new float[9];
      nextScales = new float[9];
      nextX = new float[9];
      nextY = new float[9];
      nextVertices = new FloatBuffer[9];
      for (int i = 0; i < nextVertices.length; i++) {
         nextVertices[i] = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
      }
      nextTexCoords = new FloatBuffer[9];
      for (int i = 0; i < nextTexCoords.length; i++) {
         nextTexCoords[i] = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
      }
      detailVertices = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
      arrowVertices = new FloatBuffer[4];
      arrowTexCoords = new FloatBuffer[4];
      // Buffers for the four grid arrows; setupFlagList writes their geometry and touch areas.
      for (int i = 0; i < 4; i++) {
         arrowVertices[i] = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
         arrowTexCoords[i] = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
      }
      menuLabels = new TextTexture3[4];
      for (int i = 0; i < 4; i++) {
         menuLabels[i] = new TextTexture3();
      }
      copyrightLabel = new TextTexture3();
      commentText = new ScrollTextTexture();
      settingTitleLabel = new TextTexture3();
      settingLabels = new TextTexture3[9];
      for (int i = 0; i < 9; i++) {
         settingLabels[i] = new TextTexture3();
      }
      for (int i = 0; i < 4; i++) {
         buttonLabels[i] = new TextTexture3();
      }
      helpCountLabel = new TextTexture3();
      galleryTitleLabel = new TextTexture3();
      galleryLabels = new TextTexture3[2];
      for (int i = 0; i < 2; i++) {
         galleryLabels[i] = new TextTexture3();
      }
      completeRateLabel = new TextTexture3();
      flagListTitleLabel = new TextTexture3();
      countryNameLabel = new TextTexture3();
      heritageTitleLabel = new TextTexture3();
      photoCreditLabel = new TextTexture3();
      heritageCountryLabel = new TextTexture3();
      heritageNameText = new TextTexture();
      // One name label per grid slot; the outline is set once here, and updateFlagName only
      // changes size and text.
      flagNameLabels = new TextTexture3[16];
      for (int i = 0; i < flagNameLabels.length; i++) {
         flagNameLabels[i] = new TextTexture3();
         flagNameLabels[i].strokeEnabled = true;
         flagNameLabels[i].setStrokeColor(resources.getColor(R.color.game_combo_outline));
      }
      // The array slot of each name equals the region index that updateCountryName reads in the
      // grid mode.
      regionNames = new String[19];
      regionNames[0] = "";
      regionNames[1] = resources.getString(R.string.region_01);
      regionNames[2] = resources.getString(R.string.region_02);
      regionNames[3] = resources.getString(R.string.region_03);
      regionNames[4] = resources.getString(R.string.region_04);
      regionNames[5] = resources.getString(R.string.region_05);
      regionNames[6] = resources.getString(R.string.region_06);
      regionNames[7] = resources.getString(R.string.region_07);
      regionNames[8] = resources.getString(R.string.region_08);
      regionNames[9] = resources.getString(R.string.region_09);
      regionNames[10] = resources.getString(R.string.region_10);
      regionNames[11] = resources.getString(R.string.region_11);
      regionNames[12] = resources.getString(R.string.region_12);
      regionNames[13] = resources.getString(R.string.region_13);
      regionNames[14] = resources.getString(R.string.region_14);
      regionNames[15] = resources.getString(R.string.region_15);
      regionNames[16] = resources.getString(R.string.region_16);
      regionNames[17] = resources.getString(R.string.region_17);
      regionNames[18] = resources.getString(R.string.region_18);
   }

   /**
    * Renders the help label as the btn_help_mul text followed by the count, so a count of 2 shows
    * that text then 2. At a count of 0 or less it also recolours the help button label with the
    * disabled colour, which is the colour onTouchDown checks before it accepts a help tap.
    */
   private void updateHelpCount(int count) {
      String text = new StringBuilder(String.valueOf(GlobalState.activity.getString(R.string.btn_help_mul)))
            .append(String.valueOf(count)).toString();
      int fontSize = resources.getDimensionPixelSize(R.dimen.help_remain_font_size);
      int color = resources.getColor(R.color.help_remain);
      helpCountLabel.align = 3;
      helpCountLabel.setFontSize(fontSize);
      helpCountLabel.strokeEnabled = false;
      helpCountLabel.setText(text);
      helpCountLabel.createTexture(0, 0, fontSize, color, text);
      if (count <= 0) {
         buttonLabels[1].setColor(resources.getColor(R.color.help_remain_disable));
         buttonLabels[1].redraw();
      }
   }

   /**
    * Fills grid slot index for a flag code. A code above 0 gets the placeholder size first, so the
    * cell has geometry while its picture loads, and pollTextures later replaces size and texture.
    * A code of 0 or less empties the slot: width 0 makes drawFlagList skip it.
    */
   private void setFlagItem(int index, short code) {
      if (code > 0) {
         itemWidths[index] = placeholderWidth;
         itemHeights[index] = placeholderHeight;
         // A flag that is not available keeps the placeholder with resource id -1, so drawing
         // binds the placeholder for it.
         if (GlobalState.activity.gameData.isFlagAvailable(code)) {
            // The picture resource is found by name, f followed by the code, among the package's
            // drawables.
            int resId = resources.getIdentifier("f" + String.valueOf(code), "drawable",
                  GlobalState.activity.getPackageName());
            // addBitmap hands back an allocator handle; itemLoaded false tells pollTextures to
            // replace it with the texture name once loaded.
            Bitmap bitmap = GlobalState.activity.textureAllocator.loadBitmap(resId);
            itemTextures[index] = GlobalState.activity.textureAllocator.addBitmap(resId, bitmap);
            itemResourceIds[index] = resId;
            itemLoaded[index] = false;
         } else {
            itemTextures[index] = placeholderTexture;
            itemResourceIds[index] = -1;
         }
         updateItemVertices(index);
      } else {
         itemWidths[index] = 0.0F;
         itemTextures[index] = 0;
         itemResourceIds[index] = -1;
      }
      // Name labels are only built in the grid mode, which draws them under each cell.
      if (screenMode == 6) {
         updateFlagName(index, code);
      }
   }

   /**
    * Grows or shrinks rect around its centre by factor, truncating to int. Example: (100, 40, 200,
    * 80) with factor 1.5 has centre (150, 60), half sizes 75 and 30, and becomes (75, 30, 225,
    * 90). The setup methods use it to make touch areas larger than what is drawn.
    */
   private static void scaleRect(Rect rect, float factor) {
      float width = rect.right - rect.left;
      float height = rect.bottom - rect.top;
      float centerX = rect.left + width / 2.0F;
      float centerY = rect.top + height / 2.0F;
      float halfWidth = width * factor / 2.0F;
      float halfHeight = height * factor / 2.0F;
      rect.left = (int) (centerX - halfWidth);
      rect.top = (int) (centerY - halfHeight);
      rect.right = (int) (halfWidth + centerX);
      rect.bottom = (int) (centerY + halfHeight);
   }

   /**
    * Draws the command-bar gradient at barAlpha, then every button and its label at the alpha
    * field. It needs setupCommandBar and setupButtons to have run for the current mode, because it
    * reads their buffers and buttonCount.
    */
   private void drawCommandBar(GL10 gl, float barAlpha) {
      // Only the alpha component, every fourth float, of the 4 vertex colours changes; the
      // gradient colours stay as setupCommandBar wrote them.
      for (int i = 0; i < 4; i++) {
         commandBarColors.put(i * 4 + 3, barAlpha);
      }
      gl.glVertexPointer(3, GL10.GL_FLOAT, 0, commandBarVertices);
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glColorPointer(4, GL10.GL_FLOAT, 0, commandBarColors);
      gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      // Texturing is off, so the strip takes the per-vertex gradient
      // colours.
      gl.glDisable(GL10.GL_TEXTURE_2D);
      gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
      // Switches to textured drawing for the buttons; with the colour array off, glColor4f sets
      // one tint for all of them.
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1]);
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      gl.glEnable(GL10.GL_TEXTURE_2D);
      gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
      gl.glColor4f(1.0F, 1.0F, 1.0F, alpha);
      for (int i = 0; i < buttonCount; i++) {
         gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buttonVertices[i]);
         // A pressed button, pressed[14 + i], samples the second texture-coordinate set.
         gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, buttonTexCoords[pressed[i + 14] ? 1 : 0]);
         // 8 vertices draw the left cap, the stretched middle and the right cap laid out by
         // setupButtons.
         gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 8);
      }
      // Labels are drawn after all buttons so no button quad covers a label.
      for (int i = 0; i < buttonCount; i++) {
         buttonLabels[i].draw(gl, alpha);
      }
   }

   /**
    * Draws one slider as an 8-vertex strip: a square cap of side height at each end and a
    * stretched middle. Example: x 24, width 192 and height 16 give vertex x values 24, 40, 200 and
    * 216. The buffers are allocated anew on each call.
    */
   private void drawSlider(GL10 gl, float x, float y, float width, float height) {
      FloatBuffer vertices = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
      FloatBuffer texCoords = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
      FloatBuffer colors = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder()).asFloatBuffer();
      vertices.put(0, x);
      vertices.put(1, y);
      vertices.put(2, 0.0F);
      vertices.put(3, x);
      vertices.put(4, y + height);
      vertices.put(5, 0.0F);
      vertices.put(6, x + height);
      vertices.put(7, y);
      vertices.put(8, 0.0F);
      vertices.put(9, x + height);
      vertices.put(10, y + height);
      vertices.put(11, 0.0F);
      vertices.put(12, x + width - height);
      vertices.put(13, y);
      vertices.put(14, 0.0F);
      vertices.put(15, x + width - height);
      vertices.put(16, y + height);
      vertices.put(17, 0.0F);
      vertices.put(18, x + width);
      vertices.put(19, y);
      vertices.put(20, 0.0F);
      vertices.put(21, x + width);
      vertices.put(22, y + height);
      vertices.put(23, 0.0F);
      // Texture coordinates cover a 14 by 14 texel corner of textureIds[0]: columns 0 to 7 for the
      // left cap, column 7 for the whole middle, and 7 to 14 for the right cap. With a
      // 16-texel-wide texture, 7 texels become 0.4375.
      texCoords.put(0, 0.0F);
      texCoords.put(1, 0.0F);
      texCoords.put(2, 0.0F);
      texCoords.put(3, 14.0F / textureHeights[0]);
      texCoords.put(4, 7.0F / textureWidths[0]);
      texCoords.put(5, 0.0F);
      texCoords.put(6, 7.0F / textureWidths[0]);
      texCoords.put(7, 14.0F / textureHeights[0]);
      texCoords.put(8, 7.0F / textureWidths[0]);
      texCoords.put(9, 0.0F);
      texCoords.put(10, 7.0F / textureWidths[0]);
      texCoords.put(11, 14.0F / textureHeights[0]);
      texCoords.put(12, 14.0F / textureWidths[0]);
      texCoords.put(13, 0.0F);
      texCoords.put(14, 14.0F / textureWidths[0]);
      texCoords.put(15, 14.0F / textureHeights[0]);
      // Each of the 8 vertex colours is white with the fade alpha.
      float sliderAlpha = alpha;
      int index = 0;
      for (int vertex = 0; vertex < 8; vertex++) {
         colors.put(index, 1.0F);
         index++;
         colors.put(index, 1.0F);
         index++;
         colors.put(index, 1.0F);
         index++;
         colors.put(index, sliderAlpha);
         index++;
      }
      gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
      gl.glEnable(GL10.GL_TEXTURE_2D);
      // Additive blending is used only for the slider, and the normal alpha blend is set back
      // right after the draw.
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
      gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
      gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
      gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 8);
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
   }

   /**
    * Draws a solid untextured rectangle in one colour. It leaves texturing and the colour and
    * texture-coordinate arrays turned off, so a caller drawing textured quads afterwards turns
    * them on again, as drawFlagList does after its bars.
    */
   public static void drawColoredQuad(GL10 gl, float left, float top, float right, float bottom, float red, float green,
         float blue, float alphaValue) {
      FloatBuffer vertices = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
      vertices.put(0, left);
      vertices.put(1, top);
      vertices.put(2, 0.0F);
      vertices.put(3, left);
      vertices.put(4, bottom);
      vertices.put(5, 0.0F);
      vertices.put(6, right);
      vertices.put(7, top);
      vertices.put(8, 0.0F);
      vertices.put(9, right);
      vertices.put(10, bottom);
      vertices.put(11, 0.0F);
      gl.glColor4f(red, green, blue, alphaValue);
      gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glDisable(GL10.GL_TEXTURE_2D);
      gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
   }

   /**
    * Returns the left-edge x of the left or right screen half for settings row row: the slider is
    * 80% of a half wide and centred in it. Example: width 480 gives half 240, slider 192, left x
    * 24 and right x 264.
    */
   private float sliderTargetX(int row) {
      float width = screenWidth / 2 * 0.8F;
      float leftX = (screenWidth / 2 - width) / 2.0F;
      float rightX = screenWidth / 2 + leftX;
      // Row 1 follows soundEnabled: enabled gives the left half, disabled the right.
      switch (row) {
         case 1:
            if (!GlobalState.activity.gameData.soundEnabled) {
               leftX = rightX;
            }
            break;
         // Row 2 follows screenRotation: 1 gives the left half and any other value the right.
         case 2:
            switch (GlobalState.activity.gameData.screenRotation) {
               case 1:
                  return leftX;
               default:
                  leftX = rightX;
                  return leftX;
            }
         // Row 0, and any other row number, follows textureMode: 0 gives the left half and any
         // other value the right.
         default:
            if (GlobalState.activity.gameData.textureMode == 0) {
               break;
            }
            leftX = rightX;
            break;
      }
      return leftX;
   }

   /**
    * Copies slot from into slot to. Both slots then hold the same texture handle or name, so only
    * one of them should later be released. Vertices are rebuilt only for target slots below 16,
    * because spare slot 16 has no buffers.
    */
   private void copyItem(int from, int to) {
      itemTextures[to] = itemTextures[from];
      itemResourceIds[to] = itemResourceIds[from];
      itemWidths[to] = itemWidths[from];
      itemHeights[to] = itemHeights[from];
      itemLoaded[to] = itemLoaded[from];
      if (to < 16) {
         updateItemVertices(to);
      }
   }

   /**
    * Same as setFlagItem, but fills the incoming-region buffers used during a slide and builds no
    * name label.
    */
   private void setNextFlagItem(int index, short code) {
      if (code > 0) {
         nextWidths[index] = placeholderWidth;
         nextHeights[index] = placeholderHeight;
         if (GlobalState.activity.gameData.isFlagAvailable(code)) {
            int resId = resources.getIdentifier("f" + String.valueOf(code), "drawable",
                  GlobalState.activity.getPackageName());
            Bitmap bitmap = GlobalState.activity.textureAllocator.loadBitmap(resId);
            nextTextures[index] = GlobalState.activity.textureAllocator.addBitmap(resId, bitmap);
            nextResourceIds[index] = resId;
            nextLoaded[index] = false;
         } else {
            nextTextures[index] = placeholderTexture;
            nextResourceIds[index] = -1;
         }
         updateNextItemVertices(index);
      } else {
         nextWidths[index] = 0.0F;
         nextTextures[index] = 0;
         nextResourceIds[index] = -1;
      }
   }

   /**
    * Advances and draws the carousel for one frame. It integrates carouselVelocity into
    * carouselAngle, shifts the slot contents by one item each time the angle passes a step, then
    * lays out and draws the visible slots from the outermost to slot 0 so the centre item ends on
    * top.
    */
   private void drawCarousel(GL10 gl, float itemAlpha) {
      if (listVisible) {
         gl.glDisable(GL10.GL_DEPTH_TEST);
         gl.glDisable(GL10.GL_CULL_FACE);
         gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
         gl.glEnable(GL10.GL_BLEND);
         gl.glDisable(GL10.GL_LIGHTING);
         // Speeds below 1e-5 count as stopped, so the angle is left alone.
         if (Math.abs(carouselVelocity) > 1e-05F) {
            // A fling loses carouselDeceleration each second, but its magnitude is not taken below
            // carouselMinVelocity, so it always reaches the next step boundary.
            if (flinging) {
               if (carouselVelocity > carouselMinVelocity) {
                  carouselVelocity -= carouselDeceleration * frameDelta / 1000.0F;
                  if (carouselVelocity <= carouselMinVelocity) {
                     carouselVelocity = carouselMinVelocity;
                  }
               } else if (carouselVelocity < -carouselMinVelocity) {
                  carouselVelocity += carouselDeceleration * frameDelta / 1000.0F;
                  if (carouselVelocity >= -carouselMinVelocity) {
                     carouselVelocity = -carouselMinVelocity;
                  }
               }
            }
            // Example: 1.745 rad/s over a 16 ms frame adds about 0.028 rad, so a 20-degree step
            // takes about 12 frames.
            carouselAngle += carouselVelocity * frameDelta / 1000.0F;
            // Crossing a step wraps the angle back by one step and moves carouselIndex one item in
            // the direction of motion.
            if (Math.abs(carouselAngle) >= carouselStepAngle) {
               if (carouselVelocity < 0.0F) {
                  // Moving toward higher indices works only before the last item; at the end
                  // onTouchUp drops the hold so the stop test below ends the motion.
                  if (carouselIndex < carouselItemCount - 1) {
                     carouselIndex++;
                     shiftCarousel(1);
                  } else {
                     onTouchUp();
                  }
                  carouselAngle += carouselStepAngle;
               } else {
                  if (carouselIndex > 0) {
                     carouselIndex--;
                     shiftCarousel(-1);
                  } else {
                     onTouchUp();
                  }
                  carouselAngle -= carouselStepAngle;
               }
               // The motion stops after this step unless a hold continues it or a fling is still
               // faster than the minimum; reaching the first or last item stops it in every case.
               if (!carouselHolding && !flinging || flinging && Math.abs(carouselVelocity) <= carouselMinVelocity
                     || carouselIndex <= 0 || carouselIndex >= carouselItemCount - 1) {
                  carouselAngle = 0.0F;
                  carouselVelocity = 0.0F;
                  if (flinging) {
                     flinging = false;
                     carouselVelocity = 0.0F;
                  }
               }
            }
         }
         // Picks up pictures that finished loading before positions and sizes are read below.
         pollTextures();
         layoutCarousel();
         gl.glPushMatrix();
         // Even slots are right of centre with items carouselIndex + i / 2, odd slots are left
         // with carouselIndex - (i + 1) / 2; slot 4 shows index + 2 and slot 3 shows index - 2.
         // Slots past either end of the list are skipped.
         for (int i = visibleItemCount - 1; i >= 0; i--) {
            if (i % 2 != 0 ? carouselIndex - (i + 1) / 2 >= 0 : carouselIndex + i / 2 < carouselItemCount) {
               gl.glMatrixMode(GL10.GL_MODELVIEW);
               gl.glLoadIdentity();
               gl.glTranslatef(itemX[i], itemY[i], 0.0F);
               // Only the centre slot gets a special scale, and its drawn bounds become touch area
               // 13 each frame.
               if (i == 0) {
                  float scale;
                  if (detailView) {
                     float width = itemWidths[i];
                     float height = itemHeights[i];
                     // In a detail view the centre picture is fitted to 90% of the width and 90%
                     // of a fixed share of the height, taking the smaller scale; a 240-pixel-wide
                     // picture on a 480-wide screen gets at most 1.8.
                     scale = screenWidth * 0.9F / width;
                     float heightScale = screenHeight * 0.7184466F * 0.9F / height;
                     if (scale > heightScale) {
                        scale = heightScale;
                     }
                  } else {
                     scale = itemScales[i];
                  }
                  gl.glScalef(scale, scale, 1.0F);
                  // The touch area is the picture's half size times its scale on each side of its
                  // centre.
                  touchRects[13].top = (int) (itemY[0] - itemHeights[0] * scale / 2.0F);
                  touchRects[13].bottom = (int) (itemY[0] + itemHeights[0] * scale / 2.0F);
                  touchRects[13].left = (int) (itemX[0] - itemWidths[0] * scale / 2.0F);
                  touchRects[13].right = (int) (scale * itemWidths[0] / 2.0F + itemX[0]);
               } else {
                  gl.glScalef(itemScales[i], itemScales[i], 1.0F);
               }
               gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
               gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
               gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
               gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
               gl.glVertexPointer(3, GL10.GL_FLOAT, 0, itemVertices[i]);
               gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
               gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, itemTexCoords[i]);
               gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
               gl.glColor4f(1.0F, 1.0F, 1.0F, itemAlpha);
               gl.glEnable(GL10.GL_TEXTURE_2D);
               // A slot still waiting for its picture, or one without a resource, binds the
               // placeholder.
               if (itemLoaded[i] && itemResourceIds[i] >= 0) {
                  gl.glBindTexture(GL10.GL_TEXTURE_2D, itemTextures[i]);
               } else {
                  gl.glBindTexture(GL10.GL_TEXTURE_2D, placeholderTexture);
               }
               gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            }
         }
         gl.glPopMatrix();
      }
   }

   /**
    * Builds slot index's quad centred on the origin, sized in picture pixels truncated to int, so
    * the translate and scale in the draw methods place and size it on screen. The order (-w,-h),
    * (-w,+h), (+w,-h), (+w,+h) suits a triangle strip, and drawFlagList reads floats 0, 1, 6 and 4
    * as left, top, right and bottom.
    */
   private void updateItemVertices(int index) {
      int width = (int) itemWidths[index];
      int height = (int) itemHeights[index];
      float halfWidth = width / 2.0F;
      float halfHeight = height / 2.0F;
      itemVertices[index].put(0, -halfWidth);
      itemVertices[index].put(1, -halfHeight);
      itemVertices[index].put(2, 0.0F);
      itemVertices[index].put(3, -halfWidth);
      itemVertices[index].put(4, halfHeight);
      itemVertices[index].put(5, 0.0F);
      itemVertices[index].put(6, halfWidth);
      itemVertices[index].put(7, -halfHeight);
      itemVertices[index].put(8, 0.0F);
      itemVertices[index].put(9, halfWidth);
      itemVertices[index].put(10, halfHeight);
      itemVertices[index].put(11, 0.0F);
      // The picture sits in the top-left of a texture padded to a power of two, so texture
      // coordinates stop at (size - 1) / padded size; a width of 100 padded to 128 gives 99/128,
      // about 0.773.
      float texRight = (float) (width - 1) / TextureRenderer.nextPowerOfTwo(width);
      float texBottom = (float) (height - 1) / TextureRenderer.nextPowerOfTwo(height);
      itemTexCoords[index].put(0, 0.0F);
      itemTexCoords[index].put(1, 0.0F);
      itemTexCoords[index].put(2, 0.0F);
      itemTexCoords[index].put(3, texBottom);
      itemTexCoords[index].put(4, texRight);
      itemTexCoords[index].put(5, 0.0F);
      itemTexCoords[index].put(6, texRight);
      itemTexCoords[index].put(7, texBottom);
   }

   /**
    * Renders the name of the flag with code under grid slot index, shortened to fit 90% of a cell
    * width: 480 pixels over 3 columns gives a limit of 144. For a code of 0 or less the label is
    * left as it was; drawFlagList does not draw labels of empty slots.
    */
   private void updateFlagName(int index, short code) {
      int fontSize = resources.getDimensionPixelSize(R.dimen.un_flaglist_name_font_size);
      if (code > 0) {
         ListItem key = new ListItem();
         key.itemId = code;
         // The country is found with indexOf and a key that carries only the item id.
         int position = GlobalState.activity.gameData.countryList.indexOf(key);
         String name = GlobalState.activity.gameData.countryList.get(position).label;
         int maxWidth = (int) (screenWidth / columns * 0.9F);
         TextTexture3 label = flagNameLabels[index];
         label.setFontSize(fontSize);
         label.setText(name);
         // shorten the name until it fits into its cell
         for (int width = label.width; width > maxWidth; width = label.width) {
            name = name.substring(0, name.length() - 1);
            label.setText(new StringBuilder(String.valueOf(name)).append("..").toString());
         }
         label.align = 3;
         label.createTexture(0, 0, fontSize, resources.getColor(R.color.str_default), label.text);
      }
   }

   /**
    * Lays out and draws the flag grid for one frame: item positions, scales and cell touch areas,
    * the incoming page during a slide, two coloured bars, and the scroll and page arrows. All
    * cells are clipped to the list area with a scissor.
    */
   private void drawFlagList(GL10 gl, float itemAlpha) {
      if (listVisible) {
         gl.glDisable(GL10.GL_DEPTH_TEST);
         gl.glDisable(GL10.GL_CULL_FACE);
         gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
         gl.glEnable(GL10.GL_BLEND);
         gl.glDisable(GL10.GL_LIGHTING);
         gl.glPushMatrix();
         pollTextures();
         // Cell size is the list size over columns and rows, truncated to int.
         int cellWidth = (int) ((float) listWidth / columns);
         int cellHeight = (int) ((float) listHeight / rows);
         if (!sliding) {
            // Rows shift only by the remainder within one cell, because scrolling by a full row
            // rotates the slot contents. Example: cell height 100 and listScrollY 250 give an
            // offset of 50, so row 0's centre moves from listTop + 50 up to listTop.
            int scrollOffset = (int) listScrollY % cellHeight;
            int index = 0;
            // rows + 2 slot rows: the visible rows, one row below to scroll in, and a last row
            // that sits one cell above the top.
            for (int row = 0; row < rows + 2; row++) {
               int column = 0;
               while (column < columns) {
                  if (itemWidths[index] > 0.0F) {
                     itemX[index] = cellWidth * column + cellWidth / 2;
                     // Rows below rows + 1 follow on downward; the final slot row is the buffer
                     // placed above the first row for scrolling up.
                     if (row < rows + 1) {
                        itemY[index] = listTop + cellHeight * row + cellHeight / 2 - scrollOffset;
                     } else {
                        itemY[index] = listTop - cellHeight + cellHeight / 2 - scrollOffset;
                     }
                     // Each picture fills at most 92% of its cell in the tighter direction.
                     float widthScale = cellWidth * 0.92F / itemWidths[index];
                     float heightScale = cellHeight * 0.92F / itemHeights[index];
                     if (widthScale > heightScale) {
                        itemScales[index] = heightScale;
                     } else {
                        itemScales[index] = widthScale;
                     }
                     // The cell's touch area is the scaled quad: floats 0 and 6 give left and
                     // right, 1 and 4 give top and bottom.
                     touchRects[index + 22].left = (int) (itemVertices[index].get(0) * itemScales[index] + itemX[index]);
                     touchRects[index + 22].top = (int) (itemVertices[index].get(1) * itemScales[index] + itemY[index]);
                     touchRects[index + 22].right = (int) (itemVertices[index].get(6) * itemScales[index] + itemX[index]);
                     touchRects[index + 22].bottom = (int) (itemVertices[index].get(4) * itemScales[index] + itemY[index]);
                     // The name sits at the bottom of the cell: its top is 0.49 of a cell below
                     // the item centre minus the label height.
                     flagNameLabels[index].y = (int) (0.49F * cellHeight + itemY[index] - flagNameLabels[index].height);
                     flagNameLabels[index].x = (int) (-flagNameLabels[index].width / 2.0F + itemX[index]);
                  }
                  column++;
                  index++;
               }
            }
         } else {
            // During a slide only the x positions change; y and scale keep the values from the
            // last idle frame.
            int offset = (int) slideOffset;
            int index = 0;
            for (int row = 0; row < rows + 2; row++) {
               int column = 0;
               while (column < columns) {
                  if (itemWidths[index] > 0.0F) {
                     itemX[index] = cellWidth * column + cellWidth / 2 + offset;
                     flagNameLabels[index].x = (int) (-flagNameLabels[index].width / 2.0F + itemX[index]);
                  }
                  column++;
                  index++;
               }
            }
            // The incoming page sits one screen width beyond the current one on the opposite side:
            // with width 480, an offset of 100 gives -380 and an offset of -100 gives 380.
            int nextOffset = offset > 0 ? offset - screenWidth : offset + screenWidth;
            int nextIndex = 0;
            for (int row = 0; row < rows; row++) {
               int column = 0;
               while (column < columns) {
                  // Only the visible rows of the new region are placed; it always starts at its
                  // first item.
                  if (nextWidths[nextIndex] > 0.0F) {
                     nextX[nextIndex] = cellWidth * column + cellWidth / 2 + nextOffset;
                     nextY[nextIndex] = listTop + cellHeight * row + cellHeight / 2;
                     float widthScale = cellWidth * 0.95F / nextWidths[nextIndex];
                     float heightScale = cellHeight * 0.95F / nextHeights[nextIndex];
                     if (widthScale > heightScale) {
                        nextScales[nextIndex] = heightScale;
                     } else {
                        nextScales[nextIndex] = widthScale;
                     }
                  }
                  column++;
                  nextIndex++;
               }
            }
         }
         // GL scissor y counts up from the bottom of the window: with height 824, listTop 144 and
         // list height 508 the box starts at 172.
         gl.glScissor(0, screenHeight - listTop - listHeight, listWidth, listHeight);
         gl.glEnable(GL10.GL_SCISSOR_TEST);
         gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
         gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
         gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
         gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
         gl.glColor4f(1.0F, 1.0F, 1.0F, itemAlpha);
         gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
         gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
         gl.glEnable(GL10.GL_TEXTURE_2D);
         // Every slot with a picture is drawn, including the off-screen rows, whose parts outside
         // the list are clipped away.
         for (int i = 0; i < visibleItemCount; i++) {
            if (itemWidths[i] > 0.0F) {
               gl.glMatrixMode(GL10.GL_MODELVIEW);
               gl.glLoadIdentity();
               gl.glTranslatef(itemX[i], itemY[i], 0.0F);
               gl.glScalef(itemScales[i], itemScales[i], 1.0F);
               gl.glVertexPointer(3, GL10.GL_FLOAT, 0, itemVertices[i]);
               gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, itemTexCoords[i]);
               if (itemLoaded[i] && itemResourceIds[i] >= 0) {
                  gl.glBindTexture(GL10.GL_TEXTURE_2D, itemTextures[i]);
               } else {
                  gl.glBindTexture(GL10.GL_TEXTURE_2D, placeholderTexture);
               }
               gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
               flagNameLabels[i].draw(gl, itemAlpha);
            }
         }
         // The incoming page is drawn over the same clip box.
         if (sliding) {
            for (int i = 0; i < columns * rows; i++) {
               if (nextWidths[i] > 0.0F) {
                  gl.glMatrixMode(GL10.GL_MODELVIEW);
                  gl.glLoadIdentity();
                  gl.glTranslatef(nextX[i], nextY[i], 0.0F);
                  gl.glScalef(nextScales[i], nextScales[i], 1.0F);
                  gl.glVertexPointer(3, GL10.GL_FLOAT, 0, nextVertices[i]);
                  gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, nextTexCoords[i]);
                  if (nextLoaded[i] && nextResourceIds[i] >= 0) {
                     gl.glBindTexture(GL10.GL_TEXTURE_2D, nextTextures[i]);
                  } else {
                     gl.glBindTexture(GL10.GL_TEXTURE_2D, placeholderTexture);
                  }
                  gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
               }
            }
         }
         gl.glDisable(GL10.GL_SCISSOR_TEST);
         gl.glPopMatrix();
         // The bar colour's own alpha is multiplied by the item alpha, so the bars fade with
         // everything else.
         int barColor = resources.getColor(R.color.menu_flaglist_bar);
         float red = Color.red(barColor) / 255.0F;
         float green = Color.green(barColor) / 255.0F;
         float blue = Color.blue(barColor) / 255.0F;
         float barAlpha = Color.alpha(barColor) / 255.0F * itemAlpha;
         // Two bars: the first just above the list top, the second at a fixed fraction of the
         // screen height.
         if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            float barY = listTop - screenHeight * 0.0315534F;
            for (int i = 0; i < 2; i++) {
               drawColoredQuad(gl, 0.0F, barY, screenWidth + 0.0F, barY + screenHeight * 0.029126214F, red, green, blue, barAlpha);
               barY = screenHeight * 0.7936893F - 1.0F;
            }
         } else {
            float barY = listTop - screenHeight * 0.070953436F;
            for (int i = 0; i < 2; i++) {
               drawColoredQuad(gl, 0.0F, barY, screenWidth + 0.0F, barY + screenHeight * 0.05321508F, red, green, blue, barAlpha);
               barY = screenHeight * 0.6370112F - 1.0F;
            }
         }
         // Texturing is turned on again because drawColoredQuad left it off.
         gl.glEnable(GL10.GL_TEXTURE_2D);
         gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[4]);
         gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
         gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
         gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
         gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
         gl.glColor4f(1.0F, 1.0F, 1.0F, itemAlpha);
         // Arrows are hidden while the page slides.
         if (!sliding) {
            for (int arrow = 0; arrow < 4; arrow++) {
               boolean shown = false;
               switch (arrow) {
                  case 0:
                     // The up arrow shows once the list is scrolled down at all.
                     if (listScrollY > 0.0F) {
                        shown = true;
                     }
                     break;
                  case 1: {
                     // The down arrow shows while the scroll is short of the last item row minus a
                     // tenth of a row. Example: 20 items in 3 columns make 7 rows; with list
                     // height 300 and 3 rows, 100 times 6.9 minus 300 gives 390.
                     float maxScroll = (float) listHeight / rows * ((regionItemCount + columns - 1) / columns - 0.1F) - listHeight;
                     if (listScrollY < maxScroll) {
                        shown = true;
                     }
                     break;
                  }
                  case 2:
                  // The page arrows are always shown.
                  case 3:
                     shown = true;
                     break;
                  default:
                     break;
               }
               if (shown) {
                  gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                  gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                  gl.glVertexPointer(3, GL10.GL_FLOAT, 0, arrowVertices[arrow]);
                  gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, arrowTexCoords[arrow]);
                  gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
               }
            }
         }
      }
   }

   /**
    * Same quad and texture-coordinate building as updateItemVertices, for the incoming-region
    * buffers.
    */
   private void updateNextItemVertices(int index) {
      int width = (int) nextWidths[index];
      int height = (int) nextHeights[index];
      float halfWidth = width / 2.0F;
      float halfHeight = height / 2.0F;
      nextVertices[index].put(0, -halfWidth);
      nextVertices[index].put(1, -halfHeight);
      nextVertices[index].put(2, 0.0F);
      nextVertices[index].put(3, -halfWidth);
      nextVertices[index].put(4, halfHeight);
      nextVertices[index].put(5, 0.0F);
      nextVertices[index].put(6, halfWidth);
      nextVertices[index].put(7, -halfHeight);
      nextVertices[index].put(8, 0.0F);
      nextVertices[index].put(9, halfWidth);
      nextVertices[index].put(10, halfHeight);
      nextVertices[index].put(11, 0.0F);
      float texRight = (float) (width - 1) / TextureRenderer.nextPowerOfTwo(width);
      float texBottom = (float) (height - 1) / TextureRenderer.nextPowerOfTwo(height);
      nextTexCoords[index].put(0, 0.0F);
      nextTexCoords[index].put(1, 0.0F);
      nextTexCoords[index].put(2, 0.0F);
      nextTexCoords[index].put(3, texBottom);
      nextTexCoords[index].put(4, texRight);
      nextTexCoords[index].put(5, 0.0F);
      nextTexCoords[index].put(6, texRight);
      nextTexCoords[index].put(7, texBottom);
   }

   /**
    * Moves the carousel slots one item after drawCarousel has changed carouselIndex; direction
    * above 0 means the index went up. Slot contents move one place along the left-to-right order,
    * the slot falling off the end releases its texture, and the slot entering at the other end
    * gets the item half the visible count from the centre.
    */
   private void shiftCarousel(int direction) {
      // carousel slots ordered from the leftmost to the rightmost item
      int[][] slotOrders = new int[2][];
      slotOrders[0] = new int[]{5, 3, 1, 0, 2, 4, 6};
      slotOrders[1] = new int[]{7, 5, 3, 1, 0, 2, 4, 6, 8};
      // A click sound and the caption for the new centre item accompany every step; the flag mode
      // refreshes the country name, the others the heritage text.
      GlobalState.activity.soundPlayer.play(0);
      if (screenMode == 4) {
         updateCountryName();
      } else {
         updateHeritageInfo();
      }
      int orientationIndex;
      // The slot order must match visibleItemCount: portrait and square use 7 slots, landscape 9.
      switch (GlobalState.activity.configuration.orientation) {
         case Configuration.ORIENTATION_LANDSCAPE:
            orientationIndex = 1;
            break;
         default:
            orientationIndex = 0;
            break;
      }
      int[] order = slotOrders[orientationIndex];
      int newItem;
      int slot;
      // Example in portrait with the index now 10: slot 5 is released, each slot takes the content
      // of the next one to its right, and rightmost slot 6 receives item 10 + 3 = 13.
      if (direction > 0) {
         releaseItemTexture(order[0]);
         for (int n = 0; n < order.length - 1; n++) {
            itemWidths[order[n]] = itemWidths[order[n + 1]];
            itemHeights[order[n]] = itemHeights[order[n + 1]];
            // A slot whose new width is 0 is empty, so it gets texture 0 and resource -1 instead
            // of a copied handle.
            if (itemWidths[order[n]] > 0.0F) {
               itemTextures[order[n]] = itemTextures[order[n + 1]];
               itemResourceIds[order[n]] = itemResourceIds[order[n + 1]];
               itemLoaded[order[n]] = itemLoaded[order[n + 1]];
            } else {
               itemTextures[order[n]] = 0;
               itemResourceIds[order[n]] = -1;
            }
         }
         slot = order[order.length - 1];
         newItem = carouselIndex + visibleItemCount / 2;
      } else {
         // Moving back mirrors this: the rightmost slot is released, contents move right, and the
         // leftmost slot gets item index minus half the visible count.
         releaseItemTexture(order[order.length - 1]);
         for (int n = order.length - 1; n > 0; n--) {
            itemWidths[order[n]] = itemWidths[order[n - 1]];
            itemHeights[order[n]] = itemHeights[order[n - 1]];
            if (itemWidths[order[n]] > 0.0F) {
               itemTextures[order[n]] = itemTextures[order[n - 1]];
               itemResourceIds[order[n]] = itemResourceIds[order[n - 1]];
               itemLoaded[order[n]] = itemLoaded[order[n - 1]];
            } else {
               itemTextures[order[n]] = 0;
               itemResourceIds[order[n]] = -1;
            }
         }
         slot = order[0];
         newItem = carouselIndex - visibleItemCount / 2;
      }
      // Items outside the list leave the entering slot empty with width 0.
      if (newItem >= 0 && newItem < carouselItemCount) {
         if (screenMode == 4) {
            short code = GlobalState.activity.gameData.flagCodes.get(newItem);
            if (GlobalState.activity.gameData.isFlagAvailable(code)) {
               int resId = resources.getIdentifier("f" + String.valueOf(code), "drawable",
                     GlobalState.activity.getPackageName());
               Bitmap bitmap = GlobalState.activity.textureAllocator.loadBitmap(resId);
               itemTextures[slot] = GlobalState.activity.textureAllocator.addBitmap(resId, bitmap);
               itemResourceIds[slot] = resId;
               itemLoaded[slot] = false;
            } else {
               itemTextures[slot] = placeholderTexture;
               itemResourceIds[slot] = -1;
            }
         } else {
            // Heritage pictures use the resource name h followed by the heritage id, in the same
            // way flags use f.
            short code = (short) GlobalState.activity.gameData.heritages.get(newItem).id;
            if (GlobalState.activity.gameData.isHeritageAvailable(code)) {
               int resId = resources.getIdentifier("h" + String.valueOf(code), "drawable",
                     GlobalState.activity.getPackageName());
               Bitmap bitmap = GlobalState.activity.textureAllocator.loadBitmap(resId);
               itemTextures[slot] = GlobalState.activity.textureAllocator.addBitmap(resId, bitmap);
               itemResourceIds[slot] = resId;
               itemLoaded[slot] = false;
            } else {
               itemTextures[slot] = placeholderTexture;
               itemResourceIds[slot] = -1;
            }
         }
         // The entering slot takes the placeholder size until pollTextures learns the real one.
         itemWidths[slot] = placeholderWidth;
         itemHeights[slot] = placeholderHeight;
      } else {
         itemTextures[slot] = 0;
         itemWidths[slot] = 0.0F;
      }
      // All visible quads are rebuilt, because the shift copied sizes without buffers.
      for (int n = 0; n < visibleItemCount; n++) {
         updateItemVertices(n);
      }
   }

   /**
    * Places the globe for the carousel modes: offsetY is derived from fixed fractions of the
    * screen height, and the zoom target scales with the shorter side over 320. Example: on 480 by
    * 824 the scale is 1.5, so zoomTarget is 2340 and offsetY is about 146.9 - 296.0 = -149.1.
    */
   private void adjustGlobePosition() {
      float height = screenHeight * 0.35664266F;
      float scale = screenWidth <= screenHeight ? screenWidth / 320.0F : screenHeight / 320.0F;
      GlobalState.activity.textureAllocator.globeRenderer.offsetY = height / 2.0F + screenHeight * -0.3592233F;
      GlobalState.activity.textureAllocator.globeRenderer.zoomTarget = scale * 1560.0F;
   }

   /**
    * Frees the picture in slot index according to its state: a pending load gives back its
    * allocator slot, and a loaded texture other than the placeholder is deleted as a GL texture.
    * Both branches reset the slot to texture 0 and resource -1.
    */
   private void releaseItemTexture(int index) {
      if (!itemLoaded[index] && itemResourceIds[index] >= 0) {
         int handle = itemTextures[index];
         GlobalState.activity.textureAllocator.releaseSlot(handle);
         itemTextures[index] = 0;
         itemResourceIds[index] = -1;
      } else if (itemTextures[index] != placeholderTexture) {
         GlobalState.activity.textureAllocator.deleteTexture(itemTextures[index]);
         itemTextures[index] = 0;
         itemResourceIds[index] = -1;
      }
   }

   /**
    * Shows the collected share of flags in the flag modes, or of heritages in the others, counting
    * every non-zero entry of the collected array against the list size. The percentage is
    * truncated: 37 of 193 is 19.17, shown as 19%. The label is aligned to the bottom of the
    * current title label, so the titles must be laid out first by onSurfaceChanged.
    */
   private void updateCompleteRate() {
      float collected = 0.0F;
      int titleY;
      float total;
      int titleHeight;
      if (screenMode == 4) {
         total = GlobalState.activity.gameData.flagCodes.size();
         for (int i = 0; i < GlobalState.activity.gameData.flagCollected.length; i++) {
            if (GlobalState.activity.gameData.flagCollected[i] != 0) {
               collected += 1.0F;
            }
         }
         titleY = flagListTitleLabel.y;
         titleHeight = flagListTitleLabel.height;
      } else {
         total = GlobalState.activity.gameData.heritages.size();
         for (int i = 0; i < GlobalState.activity.gameData.heritageCollected.length; i++) {
            if (GlobalState.activity.gameData.heritageCollected[i] != 0) {
               collected += 1.0F;
            }
         }
         titleY = heritageTitleLabel.y;
         titleHeight = heritageTitleLabel.height;
      }
      int percent = (int) (collected / total * 100.0F);
      String text = new StringBuilder(String.valueOf(GlobalState.activity.getString(R.string.complete)))
            .append("  ").append(String.valueOf(percent)).append("%").toString();
      int fontSize = resources.getDimensionPixelSize(R.dimen.complete_rate_font_size);
      completeRateLabel.setFontSize(fontSize);
      completeRateLabel.setText(text);
      int width = completeRateLabel.width;
      int height = completeRateLabel.height;
      // Right-aligned with a margin of 2% of its own width: a 150-pixel label on a 480 screen
      // starts at 327.
      completeRateLabel.x = (int) (screenWidth - width * 1.02F);
      completeRateLabel.y = titleHeight + titleY - height;
      completeRateLabel.align = 3;
      completeRateLabel.createTexture(0, 0, fontSize, resources.getColor(R.color.str_default), text);
   }

   /**
    * Builds the bottom command bar as a vertical gradient quad and then lays out its buttons. The
    * bar is a fixed fraction of the screen height: on 824 pixels in portrait it is about 56 pixels
    * high and starts at 768.
    */
   private void setupCommandBar() {
      commandBarVertices = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
      commandBarColors = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
      float barHeight;
      if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         barHeight = screenHeight * 0.067961164F;
      } else {
         barHeight = screenHeight * 0.123893805F;
      }
      commandBarHeight = barHeight;
      float barTop = screenHeight - barHeight;
      float barWidth = screenWidth;
      // Vertex order top-left, bottom-left, top-right, bottom-right, so colours 0 and 2 form the
      // top edge and 1 and 3 the bottom edge.
      commandBarVertices.put(0, 0.0F);
      commandBarVertices.put(1, barTop);
      commandBarVertices.put(2, 0.0F);
      commandBarVertices.put(3, 0.0F);
      commandBarVertices.put(4, barTop + barHeight);
      commandBarVertices.put(5, 0.0F);
      commandBarVertices.put(6, 0.0F + barWidth);
      commandBarVertices.put(7, barTop);
      commandBarVertices.put(8, 0.0F);
      commandBarVertices.put(9, barWidth + 0.0F);
      commandBarVertices.put(10, barHeight + barTop);
      commandBarVertices.put(11, 0.0F);
      int topColor = resources.getColor(R.color.cb_gradation_top);
      float topRed = Color.red(topColor) / 255.0F;
      float topGreen = Color.green(topColor) / 255.0F;
      float topBlue = Color.blue(topColor) / 255.0F;
      float topAlpha = Color.alpha(topColor) / 255.0F;
      int bottomColor = resources.getColor(R.color.cb_gradation_bottom);
      float bottomRed = Color.red(bottomColor) / 255.0F;
      float bottomGreen = Color.green(bottomColor) / 255.0F;
      float bottomBlue = Color.blue(bottomColor) / 255.0F;
      float bottomAlpha = Color.alpha(bottomColor) / 255.0F;
      commandBarColors.put(0, topRed);
      commandBarColors.put(1, topGreen);
      commandBarColors.put(2, topBlue);
      commandBarColors.put(3, topAlpha);
      commandBarColors.put(4, bottomRed);
      commandBarColors.put(5, bottomGreen);
      commandBarColors.put(6, bottomBlue);
      commandBarColors.put(7, bottomAlpha);
      commandBarColors.put(8, topRed);
      commandBarColors.put(9, topGreen);
      commandBarColors.put(10, topBlue);
      commandBarColors.put(11, topAlpha);
      commandBarColors.put(12, bottomRed);
      commandBarColors.put(13, bottomGreen);
      commandBarColors.put(14, bottomBlue);
      commandBarColors.put(15, bottomAlpha);
      setupButtons();
   }

   /**
    * Builds the command-bar buttons for screenMode: captions, button sizes, label textures,
    * 8-vertex strips, touch areas 14 and up, and two texture-coordinate sets. The button height is
    * a fixed fraction of the screen, and unit maps one texel of the 45-texel-high button art to
    * screen pixels.
    */
   private void setupButtons() {
      float[] minWidths = new float[4];
      float textureWidth = textureWidths[1];
      float textureHeight = textureHeights[1];
      Rect bounds = new Rect(0, 0, 0, 0);
      float scaledDensity = GlobalState.activity.displayMetrics.scaledDensity;
      float barHeight;
      float buttonHeight;
      if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         barHeight = screenHeight * 0.067961164F;
         // In portrait on 824 pixels this gives a 50-pixel button, unit 1.111, spacing 4.44 and a
         // smallest width of 100.
         buttonHeight = screenHeight * 25.0F / 412.0F;
      } else {
         barHeight = screenHeight * 0.123893805F;
         buttonHeight = screenHeight * 25.0F / 226.0F;
      }
      float unit = buttonHeight / 45.0F;
      float spacing = 4.0F * unit;
      String[] captions;
      int count;
      switch (screenMode) {
         // The settings screen gets two buttons, back and erase data.
         case 2:
            captions = new String[]{GlobalState.activity.getString(R.string.btn_back),
                  GlobalState.activity.getString(R.string.btn_erasedata)};
            for (int n = 0; n < 2; n++) {
               minWidths[n] = 0.0F;
            }
            count = 2;
            break;
         // These modes get only the back button.
         case 3:
         case 5:
         case 7:
         case 8:
            captions = new String[]{GlobalState.activity.getString(R.string.btn_back)};
            for (int n = 0; n <= 0; n++) {
               minWidths[0] = 0.0F;
            }
            count = 1;
            break;
         case 4:
            captions = new String[]{GlobalState.activity.getString(R.string.btn_back),
                  GlobalState.activity.getString(R.string.btn_list)};
            for (int n = 0; n < 2; n++) {
               minWidths[n] = 0.0F;
            }
            count = 2;
            break;
         case 6:
            captions = new String[]{GlobalState.activity.getString(R.string.btn_back),
                  GlobalState.activity.getString(R.string.btn_slide)};
            for (int n = 0; n < 2; n++) {
               minWidths[n] = 0.0F;
            }
            count = 2;
            break;
         // The game mode lists four captions but lays out three buttons; the fourth caption is
         // only measured for the zoom button's width.
         case 9: {
            captions = new String[]{GlobalState.activity.getString(R.string.btn_abort),
                  GlobalState.activity.getString(R.string.btn_help),
                  GlobalState.activity.getString(R.string.btn_tele),
                  GlobalState.activity.getString(R.string.btn_wide)};
            minWidths[0] = 0.0F;
            minWidths[1] = 0.0F;
            // the zoom button must fit both of its captions
            buttonLabels[2].setFontSize(commandBarFontSize);
            String teleCaption = captions[2];
            buttonLabels[2].paint.getTextBounds(teleCaption, 0, teleCaption.length(), bounds);
            buttonLabels[2].setText(teleCaption);
            minWidths[2] = buttonLabels[2].width;
            buttonLabels[2].setText(captions[3]);
            float wideWidth = buttonLabels[2].width;
            if (minWidths[2] < wideWidth) {
               minWidths[2] = wideWidth;
            }
            // Adding the text height gives half a line of padding on each side, as for the other
            // buttons.
            minWidths[2] += buttonLabels[2].height;
            count = 3;
            break;
         }
         default:
            // Any other mode has no captions, so callers use setupButtons only in the modes listed
            // here.
            captions = null;
            count = 1;
            break;
      }
      buttonCount = count;
      buttonVertices = new FloatBuffer[count];
      for (int n = 0; n < count; n++) {
         buttonVertices[n] = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
      }
      buttonTexCoords = new FloatBuffer[2];
      for (int n = 0; n < 2; n++) {
         buttonTexCoords[n] = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
      }
      float buttonX = 0.0F;
      // Buttons are centred vertically in the bar.
      float buttonY = screenHeight - barHeight + (barHeight - buttonHeight) / 2.0F;
      for (int n = 0; n < count; n++) {
         String caption = captions[n];
         buttonLabels[n].setFontSize(commandBarFontSize);
         buttonLabels[n].setText(caption);
         float textWidth = buttonLabels[n].width;
         float textHeight = buttonLabels[n].height;
         float buttonWidth;
         // A button is its text width plus one text height, or the reserved width plus one text
         // height, but never narrower than 90 units.
         if (minWidths[n] <= 0.0F) {
            buttonWidth = textWidth + textHeight;
         } else {
            buttonWidth = minWidths[n] + textHeight;
         }
         if (buttonWidth < 90.0F * unit) {
            buttonWidth = 90.0F * unit;
         }
         // The zoom button and the second button of a two-button bar are pushed to the right edge
         // with one spacing of margin; with a 100-pixel button on a 480 screen it starts at about
         // 375.6.
         if (screenMode == 9 && n == 2) {
            buttonX = screenWidth - buttonWidth - spacing;
            zoomButtonX = (int) buttonX;
            zoomButtonWidth = (int) buttonWidth;
         } else if (count == 2 && n == 1) {
            buttonX = screenWidth - buttonWidth - spacing;
         }
         // The game mode's help button starts in the disabled colour; updateHelpCount only sets
         // that colour again for a count of 0.
         int color = screenMode == 9 && n == 1 ? resources.getColor(R.color.help_remain_disable)
               : resources.getColor(R.color.btn_str_default);
         buttonLabels[n].density = scaledDensity;
         buttonLabels[n].align = 5;
         // The label is centred across the button and raised slightly with 0.85 of its height.
         buttonLabels[n].x = (int) ((buttonWidth - textWidth) / 2.0F + buttonX);
         buttonLabels[n].y = (int) ((buttonHeight - 0.85F * textHeight) / 2.0F + buttonY);
         buttonLabels[n].createTexture(0, (int) (textHeight / 2.0F), commandBarFontSize, color, caption);
         buttonVertices[n].put(0, buttonX);
         buttonVertices[n].put(1, buttonY);
         buttonVertices[n].put(2, 0.0F);
         buttonVertices[n].put(3, buttonX);
         buttonVertices[n].put(4, buttonY + buttonHeight);
         buttonVertices[n].put(5, 0.0F);
         // Each cap is 45 units wide, so a 100-pixel button has 50-pixel caps and a zero-width
         // middle.
         buttonVertices[n].put(6, 45.0F * unit + buttonX);
         buttonVertices[n].put(7, buttonY);
         buttonVertices[n].put(8, 0.0F);
         buttonVertices[n].put(9, 45.0F * unit + buttonX);
         buttonVertices[n].put(10, buttonY + buttonHeight);
         buttonVertices[n].put(11, 0.0F);
         buttonVertices[n].put(12, buttonX + buttonWidth - 45.0F * unit);
         buttonVertices[n].put(13, buttonY);
         buttonVertices[n].put(14, 0.0F);
         buttonVertices[n].put(15, buttonX + buttonWidth - 45.0F * unit);
         buttonVertices[n].put(16, buttonY + buttonHeight);
         buttonVertices[n].put(17, 0.0F);
         buttonVertices[n].put(18, buttonX + buttonWidth);
         buttonVertices[n].put(19, buttonY);
         buttonVertices[n].put(20, 0.0F);
         buttonVertices[n].put(21, buttonX + buttonWidth);
         buttonVertices[n].put(22, buttonY + buttonHeight);
         buttonVertices[n].put(23, 0.0F);
         // Touch areas are the button bounds grown by 1.2 around their centre.
         int rectIndex = n + 14;
         touchRects[rectIndex].left = (int) buttonX;
         touchRects[rectIndex].top = (int) buttonY;
         touchRects[rectIndex].right = (int) (buttonX + buttonWidth);
         touchRects[rectIndex].bottom = (int) (buttonY + buttonHeight);
         scaleRect(touchRects[rectIndex], 1.2F);
         buttonX = buttonWidth + spacing + buttonX;
         // The help count label follows directly after the help button.
         if (screenMode == 9 && n == 1) {
            helpCountLabel.x = (int) buttonX;
            helpCountLabel.y = buttonLabels[n].y;
         }
      }
      // The two sets lie side by side in the texture: texels 0, 23, 23, 45 for released and 46,
      // 69, 69, 91 for pressed. Both middle vertex pairs use the centre column, so the stretched
      // middle repeats one column.
      float texCenter = 23.0F;
      float texStart = 0.0F;
      float texEnd = 45.0F;
      for (int n = 0; n < 2; n++) {
         buttonTexCoords[n].put(0, texStart / textureWidth);
         buttonTexCoords[n].put(1, 0.0F);
         buttonTexCoords[n].put(2, texStart / textureWidth);
         buttonTexCoords[n].put(3, 45.0F / textureHeight);
         buttonTexCoords[n].put(4, texCenter / textureWidth);
         buttonTexCoords[n].put(5, 0.0F);
         buttonTexCoords[n].put(6, texCenter / textureWidth);
         buttonTexCoords[n].put(7, 45.0F / textureHeight);
         buttonTexCoords[n].put(8, texCenter / textureWidth);
         buttonTexCoords[n].put(9, 0.0F);
         buttonTexCoords[n].put(10, texCenter / textureWidth);
         buttonTexCoords[n].put(11, 45.0F / textureHeight);
         buttonTexCoords[n].put(12, texEnd / textureWidth);
         buttonTexCoords[n].put(13, 0.0F);
         buttonTexCoords[n].put(14, texEnd / textureWidth);
         buttonTexCoords[n].put(15, 45.0F / textureHeight);
         texStart += 46.0F;
         texCenter += 46.0F;
         texEnd += 46.0F;
      }
   }

   /**
    * Rebuilds the carousel around carouselIndex: resets motion, reads the item count, chooses slot
    * count and step angle for the orientation, releases every old slot, loads the visible items,
    * and sets touch areas 11 and 12 for the two neighbours of the centre. loadTextures must have
    * filled textureIds[2], which becomes the placeholder.
    */
   private void setupCarousel() {
      carouselAngle = 0.0F;
      carouselVelocity = 0.0F;
      carouselDeceleration = 2.0F;
      carouselMinVelocity = 2.0F;
      carouselMaxVelocity = 5.0F;
      if (screenMode == 4) {
         updateCountryName();
         carouselItemCount = GlobalState.activity.gameData.flagCodes.size();
      } else {
         updateHeritageInfo();
         carouselItemCount = GlobalState.activity.gameData.heritages.size();
      }
      switch (GlobalState.activity.configuration.orientation) {
         case Configuration.ORIENTATION_PORTRAIT:
         case Configuration.ORIENTATION_SQUARE:
            visibleItemCount = 7;
            carouselStepAngle = (float) Math.toRadians(20.0);
            break;
         case Configuration.ORIENTATION_LANDSCAPE:
            visibleItemCount = 9;
            carouselStepAngle = (float) Math.toRadians(15.0);
            break;
         default:
            break;
      }
      // One step in 0.2 s: 20 degrees, about 0.349 rad, gives 1.745 rad/s.
      carouselTapVelocity = carouselStepAngle / 0.2F;
      placeholderTexture = textureIds[2];
      placeholderWidth = textureWidths[2];
      placeholderHeight = textureHeights[2];
      // All 17 slots are freed first, so pictures left from a previous screen are released before
      // new ones are requested.
      for (int i = 0; i < itemTextures.length; i++) {
         releaseItemTexture(i);
         itemTextures[i] = placeholderTexture;
      }
      for (int i = 0; i < visibleItemCount; i++) {
         int item;
         // Same mapping as drawCarousel: even slots right of centre with higher items, odd slots
         // left with lower ones.
         if (i % 2 == 0) {
            item = carouselIndex + i / 2;
         } else {
            item = carouselIndex - (i + 1) / 2;
         }
         // Slots before the first item are emptied; slots past the last item get placeholder size
         // and resource -1, and drawCarousel skips them by index.
         if (item < 0) {
            itemTextures[i] = 0;
            itemResourceIds[i] = -1;
            itemWidths[i] = 0.0F;
         } else {
            int resId;
            if (screenMode == 4) {
               if (item < GlobalState.activity.gameData.flagCodes.size()) {
                  short code = GlobalState.activity.gameData.flagCodes.get(item);
                  if (GlobalState.activity.gameData.isFlagAvailable(code)) {
                     resId = resources.getIdentifier("f" + String.valueOf(code), "drawable",
                           GlobalState.activity.getPackageName());
                  } else {
                     resId = -1;
                  }
               } else {
                  resId = -1;
               }
            } else if (item < GlobalState.activity.gameData.heritages.size()) {
               short code = (short) GlobalState.activity.gameData.heritages.get(item).id;
               if (GlobalState.activity.gameData.isHeritageAvailable(code)) {
                  resId = resources.getIdentifier("h" + String.valueOf(code), "drawable",
                        GlobalState.activity.getPackageName());
               } else {
                  resId = -1;
               }
            } else {
               resId = -1;
            }
            itemResourceIds[i] = resId;
            // Only real pictures are requested; the rest keep the placeholder set above.
            if (resId >= 0) {
               Bitmap bitmap = GlobalState.activity.textureAllocator.loadBitmap(resId);
               itemTextures[i] = GlobalState.activity.textureAllocator.addBitmap(resId, bitmap);
               itemLoaded[i] = false;
            }
            itemWidths[i] = placeholderWidth;
            itemHeights[i] = placeholderHeight;
         }
      }
      for (int i = 0; i < visibleItemCount; i++) {
         updateItemVertices(i);
      }
      // Layout runs now so the neighbour positions for the touch areas below exist.
      layoutCarousel();
      // Both side areas use slot 2's scaled half size. Area 11 spans from the left edge of the
      // right neighbour to the screen edge, and area 12 from the left screen edge to the right
      // edge of the left neighbour.
      int halfWidth = (int) (itemWidths[2] * itemScales[2] / 2.0F);
      int halfHeight = (int) (itemHeights[2] * itemScales[2] / 2.0F);
      int rightX = (int) itemX[2];
      int rightY = (int) itemY[2];
      touchRects[11] = new Rect(rightX - halfWidth, rightY - halfHeight, screenWidth, rightY + halfHeight);
      int leftX = (int) itemX[1];
      int leftY = (int) itemY[1];
      touchRects[12] = new Rect(0, leftY - halfHeight, halfWidth + leftX, halfHeight + leftY);
   }

   /**
    * Places each carousel slot on a projected arc: slot i sits at k steps from the centre, where k
    * is (i + 1) / 2, right for even i and left for odd i, shifted by the current angle. x is the
    * tangent of that angle times a radius, y moves with x by a depth factor, and the scale shrinks
    * with distance from the centre.
    */
   private void layoutCarousel() {
      // The integer division happens first: 480 / (7 - 2) is 96, times 3 gives a radius of 288; in
      // landscape 854 / 7 is 122, giving 366.
      float radius = screenWidth / (visibleItemCount - 2) * 3.0F;
      float baseScale;
      float baseY;
      float depthFactor;
      if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         // The base scale shows the placeholder 96 pixels wide per 240 screen pixels, so it is 192
         // pixels wide on a 480 screen.
         baseScale = screenWidth / 240.0F * 96.0F / placeholderWidth;
         baseY = screenHeight * 0.68446606F / 4.0F * 3.0F + screenHeight * 0.1407767F;
         depthFactor = -0.25F;
      } else {
         baseScale = screenWidth / 427.0F * 96.0F / placeholderWidth;
         baseY = screenMode == 4 ? screenHeight * 0.6061947F / 4.0F * 3.0F + screenHeight * 0.10176991F
               : screenHeight * 0.5176991F / 2.0F + screenHeight * 0.10176991F;
         depthFactor = -0.18F;
      }
      float centerX = screenWidth / 2;
      for (int i = 0; i < visibleItemCount; i++) {
         float side = i % 2 == 0 ? 1.0F : -1.0F;
         float angle = carouselAngle;
         // Example at rest in portrait: slot 2 is at 20 degrees, tan is about 0.364, so it sits
         // 104.8 pixels right of centre.
         float offset = (float) Math.tan(side * carouselStepAngle * ((i + 1) / 2) + angle) * radius;
         itemX[i] = centerX + offset;
         // With depth factor -0.25 that same slot is drawn 26.2 pixels higher than the centre
         // item.
         itemY[i] = offset * depthFactor + baseY;
         // Its scale becomes 1 - 104.8 * 0.0005, about 0.948 of the base.
         itemScales[i] = (1.0F - Math.abs(offset) * 0.0005F) * baseScale;
      }
   }

   /**
    * Swaps finished loads into place: for each pending visible slot the allocator is asked whether
    * its handle is loaded, and if so the real texture name and picture size replace the handle and
    * placeholder size, the allocator slot is given back, and the quad is rebuilt. The
    * incoming-region buffers are polled only during a slide.
    */
   private void pollTextures() {
      int[] info = new int[4];
      for (int i = 0; i < visibleItemCount; i++) {
         if (!itemLoaded[i] && itemResourceIds[i] >= 0) {
            int handle = itemTextures[i];
            if (GlobalState.activity.textureAllocator.isLoaded(handle)) {
               // info[1] is the texture name, info[2] and info[3] the picture width and height.
               GlobalState.activity.textureAllocator.getTextureInfo(handle, info);
               GlobalState.activity.textureAllocator.releaseSlot(handle);
               itemTextures[i] = info[1];
               itemWidths[i] = info[2];
               itemHeights[i] = info[3];
               itemLoaded[i] = true;
               updateItemVertices(i);
            }
         }
      }
      if (sliding) {
         for (int i = 0; i < nextTextures.length; i++) {
            if (!nextLoaded[i] && nextResourceIds[i] >= 0) {
               int handle = nextTextures[i];
               // A pending incoming slot that has been emptied is released at once instead of
               // waited for.
               if (nextWidths[i] <= 0.0F) {
                  GlobalState.activity.textureAllocator.releaseSlot(handle);
                  nextTextures[i] = 0;
                  nextResourceIds[i] = -1;
               } else if (GlobalState.activity.textureAllocator.isLoaded(handle)) {
                  GlobalState.activity.textureAllocator.getTextureInfo(handle, info);
                  GlobalState.activity.textureAllocator.releaseSlot(handle);
                  nextTextures[i] = info[1];
                  nextWidths[i] = info[2];
                  nextHeights[i] = info[3];
                  nextLoaded[i] = true;
                  updateNextItemVertices(i);
               }
            }
         }
      }
   }

   /**
    * Renders the caption under the carousel or grid and, in the flag carousel and flag detail,
    * turns the globe toward that country. Modes 4, 5 and 8 show a country name, from the carousel
    * index in mode 4 or from selectedCode otherwise; any other mode shows the current region name.
    * The font shrinks one step at a time until the text fits the allowed width.
    */
   private void updateCountryName() {
      ListItem country;
      String name;
      int maxWidth;
      if (screenMode != 4 && screenMode != 5 && screenMode != 8) {
         name = regionNames[regionIndex];
         maxWidth = (int) (screenWidth * 0.7791667F);
         country = null;
      } else {
         short code = screenMode == 4
               ? GlobalState.activity.gameData.flagCodes.get(carouselIndex) : selectedCode;
         ListItem key = new ListItem();
         key.itemId = code;
         int position = GlobalState.activity.gameData.countryList.indexOf(key);
         country = GlobalState.activity.gameData.countryList.get(position);
         name = country.label;
         // In landscape detail the text column is only 60% of the width, so the name must fit 95%
         // of that.
         if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && (screenMode == 5 || screenMode == 8)) {
            maxWidth = (int) (screenWidth * 0.6F * 0.95F);
         } else {
            maxWidth = (int) (screenWidth * 0.95F);
         }
      }
      float scaledDensity = GlobalState.activity.displayMetrics.scaledDensity;
      // Starting one above the configured size makes the first pass use the configured size
      // itself, because the loop lowers it before measuring.
      int fontSize = countryNameFontSize + 1;
      int width;
      // reduce the font size until the name fits
      do {
         fontSize--;
         countryNameLabel.setFontSize(fontSize);
         countryNameLabel.setText(name);
         width = countryNameLabel.width;
      } while (width >= maxWidth);
      int height = countryNameLabel.height;
      countryNameLabel.density = scaledDensity;
      // The label is centred on a fixed line: the anchor minus half of descent minus ascent, where
      // ascent is negative.
      float labelY = (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? screenHeight * 0.8786408F : screenHeight * 0.7920354F)
            - (-countryNameLabel.fontMetrics.ascent + countryNameLabel.fontMetrics.descent) / 2.0F;
      countryNameLabel.y = (int) labelY;
      countryNameLabel.x = (screenWidth - width) / 2;
      countryNameLabel.align = 5;
      countryNameLabel.createTexture(0, height / 2, fontSize, resources.getColor(R.color.str_default), name);
      // country is only null for region captions, and this branch runs only in modes 4 and 5.
      if (screenMode == 4 || screenMode == 5) {
         GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.setTarget(country.detail.x, country.detail.y);
         GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.visible = true;
         GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch = GlobeRenderer.normalizeAngle(GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch);
         GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw = GlobeRenderer.normalizeAngle(GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw);
         // The globe turns to the inverse of the overlay's normalised yaw and pitch.
         float longitude = -GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw;
         float latitude = -GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch;
         // The latitude is clamped to plus or minus 45, so a pitch of 60 normalises to a latitude
         // of -60 and then to -45.
         if (latitude > 45.0F) {
            latitude = 45.0F;
         } else if (latitude < -45.0F) {
            latitude = -45.0F;
         }
         GlobalState.activity.textureAllocator.globeRenderer.animateTo(longitude, latitude, 500);
      }
   }

   /**
    * Lays out the heritage caption for carouselIndex: the name, wrapped when it does not fit on
    * one line, with its country below and a photo credit elsewhere on the screen. Positions depend
    * on orientation and on whether the detail mode 8 is active. The globe is then turned toward
    * the heritage position, as for countries.
    */
   private void updateHeritageInfo() {
      float scaledDensity = GlobalState.activity.displayMetrics.scaledDensity;
      Rect bounds = new Rect();
      RecordItem heritage = GlobalState.activity.gameData.heritages.get(carouselIndex);
      String name = heritage.name;
      int maxWidth;
      // The landscape detail view has a text column 60% of the screen wide, so the name may use
      // 90% of it.
      if (screenMode == 8 && GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
         maxWidth = (int) (screenWidth * 0.6F * 0.9F);
      } else {
         maxWidth = (int) (screenWidth * 0.9F);
      }
      int maxHeight = (int) (screenHeight * 0.1407767F);
      heritageNameText.setTextSize(heritageNameFontSize);
      heritageNameText.setSize(maxWidth, maxHeight);
      heritageNameText.paint.getTextBounds(name, 0, name.length(), bounds);
      int textWidth = bounds.right - bounds.left;
      float textHeight;
      // A name that fits on one line is 1.2 times its bounds tall; a longer one is measured as
      // wrapped text at the full width.
      if (textWidth < maxWidth) {
         textHeight = (bounds.bottom - bounds.top) * 1.2F;
      } else {
         textHeight = heritageNameText.measureHeight(heritageNameFontSize, name, maxWidth);
         textWidth = maxWidth;
      }
      heritageNameText.setSize(maxWidth, (int) textHeight);
      int countryFontSize = heritageNameFontSize;
      ListItem country = new ListItem();
      country.itemId = (short) heritage.countryCode;
      int position = GlobalState.activity.gameData.heritageCountries.indexOf(country);
      // A heritage whose country is not listed gets an empty country caption.
      if (position < 0) {
         country.label = "";
      } else {
         country = GlobalState.activity.gameData.heritageCountries.get(position);
      }
      heritageCountryLabel.setFontSize(countryFontSize);
      heritageCountryLabel.density = scaledDensity;
      heritageCountryLabel.setText(country.label);
      int countryWidth = heritageCountryLabel.width;
      int countryHeight = heritageCountryLabel.height;
      heritageNameText.x = (screenWidth - textWidth) / 2;
      heritageCountryLabel.x = (screenWidth - countryWidth) / 2;
      if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         heritageNameText.y = (int) (screenHeight * 0.93203884F - screenHeight * 0.1407767F
               + (screenHeight * 0.1407767F - textHeight - countryHeight) / 2.0F);
      } else if (screenMode == 8) {
         float nameMargin = screenWidth * 0.4F;
         heritageNameText.x = (int) ((screenWidth * 0.6F - textWidth) / 2.0F + nameMargin);
         float countryMargin = screenWidth * 0.4F;
         heritageCountryLabel.x = (int) ((screenWidth * 0.6F - countryWidth) / 2.0F + countryMargin);
      } else {
         heritageNameText.y = (int) (screenHeight * 0.8761062F - screenHeight * 0.25663716F
               + (screenHeight * 0.25663716F - textHeight - countryHeight) / 2.0F);
      }
      heritageNameText.drawText(0, 0, heritageNameFontSize, resources.getColor(R.color.str_default), name);
      // The country line sits directly under the name block.
      heritageCountryLabel.y = (int) (heritageNameText.y + textHeight);
      heritageCountryLabel.align = 3;
      heritageCountryLabel.createTexture(0, 0, countryFontSize, resources.getColor(R.color.str_default), country.label);
      // The credit is cleared first, so a heritage without an available picture or without a
      // subtitle shows no credit.
      photoCreditLabel.clear();
      String credit = heritage.subtitle;
      if (GlobalState.activity.gameData.isHeritageAvailable((short) heritage.id) && credit.length() > 0) {
         String creditText = new StringBuilder(String.valueOf(GlobalState.activity.getString(R.string.copyright_mark)))
               .append(credit).toString();
         int creditFontSize = photoCreditFontSize;
         photoCreditLabel.setFontSize(creditFontSize);
         photoCreditLabel.density = scaledDensity;
         photoCreditLabel.setText(creditText);
         int creditWidth = photoCreditLabel.width;
         photoCreditLabel.x = (screenWidth - creditWidth) / 2;
         photoCreditLabel.align = 3;
         photoCreditLabel.createTexture(0, 0, creditFontSize, resources.getColor(R.color.str_default), creditText);
         if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            photoCreditLabel.y = (int) (screenHeight * 0.79126215F - photoCreditLabel.height * 1.1F);
         } else if (screenMode == 8) {
            photoCreditLabel.x = (int) ((screenWidth * 0.4F - photoCreditLabel.width) / 2.0F);
            photoCreditLabel.y = (int) (screenHeight * 0.8761062F - photoCreditLabel.height * 1.1F);
         } else {
            photoCreditLabel.y = (int) (screenHeight * 0.61946905F - photoCreditLabel.height * 1.1F);
         }
      }
      // Same globe turn as updateCountryName, toward the heritage's own position, with latitude
      // clamped to plus or minus 45.
      GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.setTarget(heritage.posX, heritage.posY);
      GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.visible = true;
      GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch = GlobeRenderer.normalizeAngle(GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch);
      GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw = GlobeRenderer.normalizeAngle(GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw);
      float longitude = -GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.yaw;
      float latitude = -GlobalState.activity.textureAllocator.globeRenderer.dragOverlay.pitch;
      if (latitude > 45.0F) {
         latitude = 45.0F;
      } else if (latitude < -45.0F) {
         latitude = -45.0F;
      }
      GlobalState.activity.textureAllocator.globeRenderer.animateTo(longitude, latitude, 500);
   }

   /**
    * Builds the flag grid for the current region unless the previous mode was the flag detail. It
    * sets grid geometry for the orientation, moves regionIndex to the first region with flags,
    * fills the slots from firstItemIndex, and lays out the four arrows and their touch areas 18 to
    * 21. When returning from detail it only restores slot 0.
    */
   private void setupFlagList() {
      listScrollVelocity = 0.0F;
      listReady = false;
      sliding = false;
      slideVelocity = 0.0F;
      slideOffset = 0.0F;
      if (previousMode != 5) {
         if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            columns = 3;
            rows = 3;
            listWidth = screenWidth;
            listHeight = (int) (screenHeight * 0.6165049F);
            listTop = (int) (screenHeight * 0.17475727F);
         } else {
            columns = 4;
            rows = 2;
            listWidth = screenWidth;
            listHeight = (int) (screenHeight * 0.42881107F);
            listTop = (int) (screenHeight * 0.1904617F);
         }
         // Two extra slot rows: one below the visible rows and one parked above the first row.
         visibleItemCount = columns * (rows + 2);
         if (regionIndex < 0 || regionIndex >= GlobalState.activity.gameData.regionFlags.length) {
            regionIndex = 0;
         }
         // Empty regions are skipped, wrapping to 0 after the last.
         while ((regionItemCount = GlobalState.activity.gameData.regionFlags[regionIndex].size()) <= 0) {
            regionIndex++;
            if (regionIndex >= GlobalState.activity.gameData.regionFlags.length) {
               regionIndex = 0;
            }
         }
         int slot;
         // Slots up to columns * (rows + 1) take consecutive items starting at firstItemIndex.
         for (slot = 0; slot < columns * (rows + 1); slot++) {
            int item = firstItemIndex + slot;
            if (item < regionItemCount) {
               setFlagItem(slot, GlobalState.activity.gameData.regionFlags[regionIndex].get(item));
            } else {
               setFlagItem(slot, (short) -1);
            }
         }
         // The last slot row takes the row before firstItemIndex: in portrait with firstItemIndex
         // 6, slots 12 to 14 get items 6 + 12 - 15 = 3 up to 5.
         for (; slot < columns * (rows + 2); slot++) {
            int item = firstItemIndex + slot - columns * (rows + 2);
            if (item >= 0 && item < regionItemCount) {
               setFlagItem(slot, GlobalState.activity.gameData.regionFlags[regionIndex].get(item));
            } else {
               setFlagItem(slot, (short) -1);
            }
         }
         float centerX = screenWidth / 2.0F;
         float arrowHalfWidth;
         float upArrowY;
         float arrowHalfHeight;
         if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            upArrowY = listTop - screenHeight * 0.016990291F - 1.0F;
            arrowHalfWidth = screenWidth * 29.0F / 480.0F / 2.0F;
            arrowHalfHeight = screenHeight * 25.0F / 824.0F / 2.0F;
         } else {
            upArrowY = listTop - screenHeight * 0.0443459F - 1.0F;
            arrowHalfWidth = screenWidth * 29.0F / 854.0F / 2.0F;
            arrowHalfHeight = screenHeight * 25.0F / 451.0F / 2.0F;
         }
         // The up arrow samples a 29 by 25 texel region at the texture's top-left.
         float arrowTexRight = 29.0F / textureWidths[4];
         float arrowTexBottom = 25.0F / textureHeights[4];
         arrowVertices[0].put(0, centerX - arrowHalfWidth);
         arrowVertices[0].put(1, upArrowY - arrowHalfHeight);
         arrowVertices[0].put(2, 0.0F);
         arrowVertices[0].put(3, centerX - arrowHalfWidth);
         arrowVertices[0].put(4, upArrowY + arrowHalfHeight);
         arrowVertices[0].put(5, 0.0F);
         arrowVertices[0].put(6, centerX + arrowHalfWidth);
         arrowVertices[0].put(7, upArrowY - arrowHalfHeight);
         arrowVertices[0].put(8, 0.0F);
         arrowVertices[0].put(9, centerX + arrowHalfWidth);
         arrowVertices[0].put(10, upArrowY + arrowHalfHeight);
         arrowVertices[0].put(11, 0.0F);
         arrowTexCoords[0].put(0, 0.0F);
         arrowTexCoords[0].put(1, 0.0F);
         arrowTexCoords[0].put(2, 0.0F);
         arrowTexCoords[0].put(3, arrowTexBottom);
         arrowTexCoords[0].put(4, arrowTexRight);
         arrowTexCoords[0].put(5, 0.0F);
         arrowTexCoords[0].put(6, arrowTexRight);
         arrowTexCoords[0].put(7, arrowTexBottom);
         float downArrowY;
         if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            downArrowY = screenHeight * 0.8082524F + 1.0F;
         } else {
            downArrowY = screenHeight * 0.6636187F + 1.0F;
         }
         arrowVertices[1].put(0, centerX - arrowHalfWidth);
         arrowVertices[1].put(1, downArrowY - arrowHalfHeight);
         arrowVertices[1].put(2, 0.0F);
         arrowVertices[1].put(3, centerX - arrowHalfWidth);
         arrowVertices[1].put(4, downArrowY + arrowHalfHeight);
         arrowVertices[1].put(5, 0.0F);
         arrowVertices[1].put(6, centerX + arrowHalfWidth);
         arrowVertices[1].put(7, downArrowY - arrowHalfHeight);
         arrowVertices[1].put(8, 0.0F);
         arrowVertices[1].put(9, centerX + arrowHalfWidth);
         arrowVertices[1].put(10, arrowHalfHeight + downArrowY);
         arrowVertices[1].put(11, 0.0F);
         // The down arrow samples the same region with v swapped, drawing it upside down.
         arrowTexCoords[1].put(0, 0.0F);
         arrowTexCoords[1].put(1, arrowTexBottom);
         arrowTexCoords[1].put(2, 0.0F);
         arrowTexCoords[1].put(3, 0.0F);
         arrowTexCoords[1].put(4, arrowTexRight);
         arrowTexCoords[1].put(5, arrowTexBottom);
         arrowTexCoords[1].put(6, arrowTexRight);
         arrowTexCoords[1].put(7, 0.0F);
         float sideHalfWidth;
         float sideHalfHeight;
         float leftArrowX;
         float sideArrowY;
         if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            sideHalfWidth = screenWidth * 39.0F / 480.0F / 2.0F;
            sideHalfHeight = screenHeight * 39.0F / 824.0F / 2.0F;
            leftArrowX = screenWidth * 0.0024271845F + sideHalfWidth;
            sideArrowY = screenHeight * 0.8786408F;
         } else {
            sideHalfWidth = screenWidth * 39.0F / 854.0F / 2.0F;
            sideHalfHeight = screenHeight * 39.0F / 451.0F / 2.0F;
            leftArrowX = screenWidth * 0.017738359F + sideHalfWidth;
            sideArrowY = screenHeight * 0.7920354F;
         }
         // The side arrows sample rows 25 to 64 and columns 0 to 39 of the arrow texture.
         float sideTexTop = 25.0F / textureHeights[4];
         float sideTexRight = 39.0F / textureWidths[4];
         float sideTexBottom = 64.0F / textureHeights[4];
         arrowVertices[2].put(0, leftArrowX - sideHalfWidth);
         arrowVertices[2].put(1, sideArrowY - sideHalfHeight);
         arrowVertices[2].put(2, 0.0F);
         arrowVertices[2].put(3, leftArrowX - sideHalfWidth);
         arrowVertices[2].put(4, sideArrowY + sideHalfHeight);
         arrowVertices[2].put(5, 0.0F);
         arrowVertices[2].put(6, leftArrowX + sideHalfWidth);
         arrowVertices[2].put(7, sideArrowY - sideHalfHeight);
         arrowVertices[2].put(8, 0.0F);
         arrowVertices[2].put(9, leftArrowX + sideHalfWidth);
         arrowVertices[2].put(10, sideArrowY + sideHalfHeight);
         arrowVertices[2].put(11, 0.0F);
         arrowTexCoords[2].put(0, 0.0F);
         arrowTexCoords[2].put(1, sideTexTop);
         arrowTexCoords[2].put(2, 0.0F);
         arrowTexCoords[2].put(3, sideTexBottom);
         arrowTexCoords[2].put(4, sideTexRight);
         arrowTexCoords[2].put(5, sideTexTop);
         arrowTexCoords[2].put(6, sideTexRight);
         arrowTexCoords[2].put(7, sideTexBottom);
         float rightArrowX;
         if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rightArrowX = screenWidth - sideHalfWidth - screenWidth * 0.0024271845F;
         } else {
            rightArrowX = screenWidth - sideHalfWidth - screenWidth * 0.017738359F;
         }
         arrowVertices[3].put(0, rightArrowX - sideHalfWidth);
         arrowVertices[3].put(1, sideArrowY - sideHalfHeight);
         arrowVertices[3].put(2, 0.0F);
         arrowVertices[3].put(3, rightArrowX - sideHalfWidth);
         arrowVertices[3].put(4, sideArrowY + sideHalfHeight);
         arrowVertices[3].put(5, 0.0F);
         arrowVertices[3].put(6, rightArrowX + sideHalfWidth);
         arrowVertices[3].put(7, sideArrowY - sideHalfHeight);
         arrowVertices[3].put(8, 0.0F);
         arrowVertices[3].put(9, sideHalfWidth + rightArrowX);
         arrowVertices[3].put(10, sideHalfHeight + sideArrowY);
         arrowVertices[3].put(11, 0.0F);
         // The right arrow swaps u, mirroring the left one.
         arrowTexCoords[3].put(0, sideTexRight);
         arrowTexCoords[3].put(1, sideTexTop);
         arrowTexCoords[3].put(2, sideTexRight);
         arrowTexCoords[3].put(3, sideTexBottom);
         arrowTexCoords[3].put(4, 0.0F);
         arrowTexCoords[3].put(5, sideTexTop);
         arrowTexCoords[3].put(6, 0.0F);
         arrowTexCoords[3].put(7, sideTexBottom);
         // Touch areas match the arrow quads grown 1.5 times around their centres.
         for (int arrow = 0; arrow < 4; arrow++) {
            touchRects[arrow + 18].top = (int) arrowVertices[arrow].get(1);
            touchRects[arrow + 18].bottom = (int) arrowVertices[arrow].get(4);
            touchRects[arrow + 18].left = (int) arrowVertices[arrow].get(0);
            touchRects[arrow + 18].right = (int) arrowVertices[arrow].get(6);
            scaleRect(touchRects[arrow + 18], 1.5F);
         }
         return;
      }
      // After a detail opened from another cell, slot 0 gets back the content that the detail
      // setup kept in spare slot 16.
      if (selectedSlot != 0) {
         copyItem(16, 0);
      }
   }

   /**
    * Moves regionIndex to the next region with flags in the slide direction, wrapping at both
    * ends, and loads its first page into the incoming buffers.
    */
   private void loadNextRegion() {
      // A positive slide velocity, from the left arrow or a rightward fling, goes to the previous
      // region.
      int step = slideVelocity > 0.0F ? -1 : 1;
      do {
         regionIndex += step;
         if (regionIndex < 0) {
            regionIndex = GlobalState.activity.gameData.regionFlags.length - 1;
         } else if (regionIndex >= GlobalState.activity.gameData.regionFlags.length) {
            regionIndex = 0;
         }
      } while ((regionItemCount = GlobalState.activity.gameData.regionFlags[regionIndex].size()) <= 0);
      for (int slot = 0; slot < columns * rows; slot++) {
         if (slot < regionItemCount) {
            setNextFlagItem(slot, GlobalState.activity.gameData.regionFlags[regionIndex].get(slot));
         } else {
            setNextFlagItem(slot, (short) -1);
         }
      }
   }

   /**
    * Makes the incoming page the current one at the end of a slide. The first columns * rows slots
    * take over the incoming buffers after their old pictures are released, the scroll-in row loads
    * the next items of the new region, and the row above is emptied. Slot numbers equal item
    * numbers here because draw resets firstItemIndex to 0 right after.
    */
   private void finishSlide() {
      int slot;
      for (slot = 0; slot < columns * rows; slot++) {
         releaseItemTexture(slot);
         itemTextures[slot] = nextTextures[slot];
         itemResourceIds[slot] = nextResourceIds[slot];
         itemWidths[slot] = nextWidths[slot];
         itemHeights[slot] = nextHeights[slot];
         itemLoaded[slot] = nextLoaded[slot];
         updateItemVertices(slot);
         updateFlagName(slot, slot < GlobalState.activity.gameData.regionFlags[regionIndex].size()
               ? GlobalState.activity.gameData.regionFlags[regionIndex].get(slot) : (short) -1);
      }
      // Example in portrait: slots 9 to 11 load items 9 to 11 of the new region when it has that
      // many.
      for (; slot < columns * (rows + 1); slot++) {
         releaseItemTexture(slot);
         if (slot < regionItemCount) {
            setFlagItem(slot, GlobalState.activity.gameData.regionFlags[regionIndex].get(slot));
            updateItemVertices(slot);
         } else {
            setFlagItem(slot, (short) -1);
         }
      }
      // There are no items before the first row, so the parked row is cleared.
      for (; slot < columns * (rows + 2); slot++) {
         releaseItemTexture(slot);
         setFlagItem(slot, (short) -1);
      }
   }

   /**
    * Scrolls the grid by one item row downward. The top row moves into the parked row above, every
    * other row moves up one, firstItemIndex grows by columns, and the scroll-in row loads the next
    * items. Example in portrait with firstItemIndex 0: slots 0 to 2 go to 12 to 14, slots 3 to 11
    * go to 0 to 8, firstItemIndex becomes 3, and slots 9 to 11 load items 12 to 14.
    */
   private void scrollDown() {
      int slot;
      for (slot = 0; slot < columns; slot++) {
         int target = slot + columns * (rows + 1);
         // The parked row is released first because its content is replaced.
         releaseItemTexture(target);
         copyItem(slot, target);
         int item = firstItemIndex + slot;
         updateFlagName(target, item < regionItemCount
               ? GlobalState.activity.gameData.regionFlags[regionIndex].get(item) : (short) -1);
      }
      for (; slot < columns * (rows + 1); slot++) {
         int target = slot - columns;
         copyItem(slot, target);
         int item = firstItemIndex + slot;
         updateFlagName(target, item < regionItemCount
               ? GlobalState.activity.gameData.regionFlags[regionIndex].get(item) : (short) -1);
      }
      // The names above were rendered with the old firstItemIndex; the new scroll-in row gets its
      // names from setFlagItem.
      firstItemIndex += columns;
      for (int n = columns * rows; n < columns * (rows + 1); n++) {
         if (firstItemIndex + n < regionItemCount) {
            setFlagItem(n, GlobalState.activity.gameData.regionFlags[regionIndex].get(firstItemIndex + n));
         } else {
            setFlagItem(n, (short) -1);
         }
      }
   }

   /**
    * Scrolls the grid by one item row upward, the reverse of scrollDown. The scroll-in row is
    * released, the visible rows move down one, the parked row becomes the top row, firstItemIndex
    * drops by columns, and the parked row loads the row above. Example in portrait with
    * firstItemIndex 3: slots 9 to 11 are released, slots 0 to 8 move to 3 to 11, slots 12 to 14
    * move to 0 to 2, and the parked row gets items -3 to -1, which are empty.
    */
   private void scrollUp() {
      for (int n = 0; n < columns; n++) {
         releaseItemTexture(columns * rows + n);
      }
      // Going from the last slot backward keeps each source from being overwritten before it is
      // copied.
      for (int slot = columns * rows - 1; slot >= 0; slot--) {
         int target = slot + columns;
         copyItem(slot, target);
         int item = firstItemIndex + slot;
         updateFlagName(target, item >= 0 && item < regionItemCount
               ? GlobalState.activity.gameData.regionFlags[regionIndex].get(item) : (short) -1);
      }
      for (int slot = 0; slot < columns; slot++) {
         copyItem(columns * (rows + 1) + slot, slot);
         int item = firstItemIndex + slot - columns;
         updateFlagName(slot, item >= 0 && item < regionItemCount
               ? GlobalState.activity.gameData.regionFlags[regionIndex].get(item) : (short) -1);
      }
      firstItemIndex -= columns;
      // The parked row is not released before reloading, because its texture now belongs to the
      // top row.
      for (int n = 0; n < columns; n++) {
         int slot = n + columns * (rows + 1);
         int item = firstItemIndex + n - columns;
         if (item >= 0) {
            setFlagItem(slot, GlobalState.activity.gameData.regionFlags[regionIndex].get(item));
         } else {
            setFlagItem(slot, (short) -1);
         }
      }
   }

   /**
    * Asks for every picture again, for current and incoming slots alike: a pending handle is given
    * back, a loaded texture other than the placeholder is deleted, and any slot with a resource id
    * gets a new pending load. onSurfaceChanged calls it at its end.
    */
   private void reloadTextures() {
      for (int i = 0; i < itemResourceIds.length; i++) {
         if (!itemLoaded[i]) {
            int handle = itemTextures[i];
            GlobalState.activity.textureAllocator.releaseSlot(handle);
         } else if (itemTextures[i] != placeholderTexture) {
            GlobalState.activity.textureAllocator.deleteTexture(itemTextures[i]);
         }
         int resId = itemResourceIds[i];
         if (resId >= 0) {
            Bitmap bitmap = GlobalState.activity.textureAllocator.loadBitmap(resId);
            itemTextures[i] = GlobalState.activity.textureAllocator.addBitmap(resId, bitmap);
            itemLoaded[i] = false;
         }
      }
      for (int i = 0; i < nextResourceIds.length; i++) {
         if (!nextLoaded[i]) {
            int handle = nextTextures[i];
            GlobalState.activity.textureAllocator.releaseSlot(handle);
         } else if (nextTextures[i] != placeholderTexture) {
            GlobalState.activity.textureAllocator.deleteTexture(nextTextures[i]);
         }
         int resId = nextResourceIds[i];
         if (resId >= 0) {
            Bitmap bitmap = GlobalState.activity.textureAllocator.loadBitmap(resId);
            nextTextures[i] = GlobalState.activity.textureAllocator.addBitmap(resId, bitmap);
            nextLoaded[i] = false;
         }
      }
   }

   /**
    * Handles a finger going down in the current mode and returns the touched hit-area index or -1.
    * y is taken relative to GlobeRenderer.topOffset, the same frame the touch areas use. Some
    * touches act at once, such as mode switches, carousel steps, page slides and dialogs; others
    * only set the matching pressed flag for drawing.
    */
   public final int onTouchDown(MotionEvent event) {
      int x = (int) event.getX();
      int y = (int) event.getY() - GlobeRenderer.topOffset;
      int index;
      switch (screenMode) {
         case 1:
            // The title menu returns the label index 0 to 3 and sets no pressed flag.
            for (index = 0; index < 4; index++) {
               if (menuRects[index].contains(x, y)) {
                  return index;
               }
            }
            break;
         case 2:
            for (index = 0; index < 9; index++) {
               // Areas 0, 3 and 6 are the setting headings and do not take taps.
               if (index != 0 && index != 3 && index != 6 && touchRects[index].contains(x, y)) {
                  pressed[index] = true;
                  return index;
               }
            }
            if (touchRects[14].contains(x, y)) {
               pressed[14] = true;
               return 14;
            }
            if (touchRects[15].contains(x, y)) {
               pressed[15] = true;
               return 15;
            }
            break;
         case 3:
            if (touchRects[14].contains(x, y)) {
               pressed[14] = true;
               return 14;
            }
            // The gallery returns entry 0 or 1 while marking pressed flags 9 or 10.
            for (index = 0; index < 2; index++) {
               if (touchRects[index + 9].contains(x, y)) {
                  pressed[index + 9] = true;
                  return index;
               }
            }
            break;
         case 4:
         case 7:
            if (touchRects[14].contains(x, y)) {
               pressed[14] = true;
               return 14;
            }
            // The list button switches the flag carousel to the grid; in the heritage carousel the
            // touch ends here without effect.
            if (touchRects[15].contains(x, y)) {
               if (screenMode == 4) {
                  nextMode = 6;
                  modeChangeRequested = true;
                  GlobalState.activity.soundPlayer.play(1);
               }
               break;
            }
            // A touch during a fling caps the speed at the minimum, so the carousel stops at the
            // next step.
            if (flinging) {
               carouselHolding = false;
               if (carouselVelocity > carouselMinVelocity) {
                  carouselVelocity = carouselMinVelocity;
                  break;
               }
               if (carouselVelocity < -carouselMinVelocity) {
                  carouselVelocity = -carouselMinVelocity;
               }
               break;
            }
            // A touch on the centre item starts nothing here; onSingleTapUp opens it.
            if (!touchRects[13].contains(x, y)) {
               // A tap on the right side steps toward the next item at the tap speed, and holding
               // keeps stepping until onTouchUp.
               if (carouselIndex < carouselItemCount - 1 && touchRects[11].contains(x, y)) {
                  carouselVelocity = -carouselTapVelocity;
                  carouselHolding = true;
                  break;
               }
               if (carouselIndex > 0 && touchRects[12].contains(x, y)) {
                  carouselVelocity = carouselTapVelocity;
                  carouselHolding = true;
               }
            }
            break;
         case 5:
         case 8:
            if (touchRects[14].contains(x, y)) {
               // Back returns to the mode the detail came from, but to the flag carousel when that
               // mode was the detail itself.
               if (previousMode == 5) {
                  nextMode = 4;
               } else {
                  nextMode = previousMode;
               }
               modeChangeRequested = true;
               detailView = false;
               GlobalState.activity.soundPlayer.play(3);
               break;
            }
            // Touching the comment stops auto-scroll: state -1 falls to the decay branch with zero
            // speed.
            if (touchRects[17].contains(x, y)) {
               scrollSpeed = 0.0F;
               scrollState = -1;
            }
            break;
         case 6:
            if (touchRects[14].contains(x, y)) {
               pressed[14] = true;
               return 14;
            }
            if (touchRects[15].contains(x, y)) {
               nextMode = 4;
               modeChangeRequested = true;
               GlobalState.activity.soundPlayer.play(1);
               break;
            }
            // Other grid touches only stop a running scroll fling.
            if (listReady) {
               if (!touchRects[20].contains(x, y) && !touchRects[21].contains(x, y)) {
                  if (flinging) {
                     flinging = false;
                     listScrollVelocity = 0.0F;
                  }
                  break;
               }
               // The left arrow gives a positive slide speed, one screen width in 0.25 s.
               if (touchRects[20].contains(x, y)) {
                  slideVelocity = screenWidth / 0.25F;
               } else {
                  slideVelocity = -screenWidth / 0.25F;
               }
               slideState = 20;
               GlobalState.activity.soundPlayer.play(0);
            }
            break;
         case 9:
            // lastTouchTime records every touch in the game mode.
            lastTouchTime = currentTime;
            if (touchRects[16].contains(x, y)) {
               pressed[16] = true;
               // The zoom flag flips here; updateZoomButton later changes the caption while
               // pressed[16] is set.
               GlobalState.activity.textureAllocator.globeRenderer.zoomed = !GlobalState.activity.textureAllocator.globeRenderer.zoomed;
               return 16;
            }
            if (touchRects[14].contains(x, y)) {
               pressed[14] = true;
               // The result timer is paused while the dialog is open, and wasRunning records
               // whether it was counting.
               wasRunning = GlobalState.activity.textureAllocator.resultRenderer.timerCountdown;
               if (wasRunning) {
                  GlobalState.activity.textureAllocator.resultRenderer.timerCountdown = false;
               }
               AlertDialog.Builder builder = new AlertDialog.Builder(GlobalState.activity);
               GlobalState.activity.dialogBuilder = builder;
               builder.setMessage(GlobalState.activity.getString(R.string.dlg_abort_game));
               builder.setPositiveButton(GlobalState.activity.getString(R.string.dlg_yes),
                     new AbortConfirmListener(this));
               builder.setNegativeButton(GlobalState.activity.getString(R.string.dlg_no),
                     new ReturnDialogListener(this));
               ((GameThread) GlobalState.activity.gameEngine.manager).handler.post(new ShowAlertRunnable(this));
               return 14;
            }
            // Help is offered only while its label is not in the disabled colour, the manager's
            // state equals 2010 and at least one help remains.
            if (buttonLabels[1].color != resources.getColor(R.color.help_remain_disable)
                  && ((GameThread) GlobalState.activity.gameEngine.manager).state == 2010
                  && ((GameThread) GlobalState.activity.gameEngine.manager).helpCount > 0
                  && touchRects[15].contains(x, y)) {
               pressed[15] = true;
               GlobalState.activity.textureAllocator.resultRenderer.timerCountdown = false;
               AlertDialog.Builder builder = new AlertDialog.Builder(GlobalState.activity);
               GlobalState.activity.dialogBuilder = builder;
               builder.setMessage(GlobalState.activity.getString(R.string.dlg_help));
               builder.setPositiveButton(GlobalState.activity.getString(R.string.dlg_yes),
                     new ConfirmDialogListener(this));
               builder.setNegativeButton(GlobalState.activity.getString(R.string.dlg_no),
                     new ResetDialogListener(this));
               ((GameThread) GlobalState.activity.gameEngine.manager).handler.post(new ShowPromptRunnable(this));
               return 15;
            }
            break;
         default:
            break;
      }
      return -1;
   }

   /**
    * Switches to the splash mode with alpha 0 and builds the centred logo quad: full screen width
    * in portrait, 80% in landscape, keeping the aspect ratio. Example: a 400 by 100 logo on 480 by
    * 824 scales by 1.2 to 480 by 120 at y 352. It reads textureWidths[3], so loadTextures must run
    * first.
    */
   public final void initLogo() {
      screenMode = 0;
      alpha = 0.0F;
      fadingIn = false;
      fadingOut = false;
      float scale;
      if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         scale = screenWidth * 1.0F / textureWidths[3];
      } else {
         scale = screenWidth * 0.8F / textureWidths[3];
      }
      float logoWidth = textureWidths[3] * scale;
      float logoHeight = scale * textureHeights[3];
      float logoX = (screenWidth - logoWidth) / 2.0F;
      float logoY = (screenHeight - logoHeight) / 2.0F;
      logoVertices = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
      logoVertices.put(0, logoX);
      logoVertices.put(1, logoY);
      logoVertices.put(2, 0.0F);
      logoVertices.put(3, logoX);
      logoVertices.put(4, logoY + logoHeight);
      logoVertices.put(5, 0.0F);
      logoVertices.put(6, logoX + logoWidth);
      logoVertices.put(7, logoY);
      logoVertices.put(8, 0.0F);
      logoVertices.put(9, logoWidth + logoX);
      logoVertices.put(10, logoHeight + logoY);
      logoVertices.put(11, 0.0F);
      logoTexCoords = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
      // As in updateItemVertices, coordinates stop at (size - 1) over the padded size.
      float texRight = (textureWidths[3] - 1.0F) / TextureRenderer.nextPowerOfTwo((int) textureWidths[3]);
      float texBottom = (textureHeights[3] - 1.0F) / TextureRenderer.nextPowerOfTwo((int) textureHeights[3]);
      logoTexCoords.put(0, 0.0F);
      logoTexCoords.put(1, 0.0F);
      logoTexCoords.put(2, 0.0F);
      logoTexCoords.put(3, texBottom);
      logoTexCoords.put(4, texRight);
      logoTexCoords.put(5, 0.0F);
      logoTexCoords.put(6, texRight);
      logoTexCoords.put(7, texBottom);
   }

   public final void onSurfaceChanged(int width, int height) {
      float scaledDensity = GlobalState.activity.displayMetrics.scaledDensity;
      String[] menuTitles = {GlobalState.activity.getString(R.string.title_menu_1),
            GlobalState.activity.getString(R.string.title_menu_2),
            GlobalState.activity.getString(R.string.title_menu_3),
            GlobalState.activity.getString(R.string.title_menu_4)};
      String[] settingTexts = {GlobalState.activity.getString(R.string.setting_str_tex),
            GlobalState.activity.getString(R.string.setting_str_tex_map),
            GlobalState.activity.getString(R.string.setting_str_tex_photo),
            GlobalState.activity.getString(R.string.setting_str_sound),
            GlobalState.activity.getString(R.string.setting_str_sound_on),
            GlobalState.activity.getString(R.string.setting_str_sound_off),
            GlobalState.activity.getString(R.string.setting_str_screen_rot),
            GlobalState.activity.getString(R.string.setting_str_screen_rot_portrait),
            GlobalState.activity.getString(R.string.setting_str_screen_rot_landscape)};
      String[] galleryTexts = {GlobalState.activity.getString(R.string.gallery_un),
            GlobalState.activity.getString(R.string.gallery_heritage)};
      screenWidth = width;
      screenHeight = height;
      menuFontSize = resources.getDimensionPixelSize(R.dimen.title_menu_font_size);
      copyrightFontSize = resources.getDimensionPixelSize(R.dimen.title_copyright_font_size);
      galleryTitleFontSize = settingTitleFontSize = resources.getDimensionPixelSize(R.dimen.submenu_title_font_size);
      galleryTitleFontSizeLarge = settingTitleFontSizeLarge = resources.getDimensionPixelSize(R.dimen.submenu_title_font_size_l);
      settingFontSize = resources.getDimensionPixelSize(R.dimen.setting_font_size);
      settingFontSizeLarge = resources.getDimensionPixelSize(R.dimen.setting_font_size_l);
      galleryFontSize = resources.getDimensionPixelSize(R.dimen.gallery_font_size);
      heritageTitleFontSize = flagListTitleFontSize = resources.getDimensionPixelSize(R.dimen.gallery_title_font_size);
      heritageTitleFontSizeLarge = flagListTitleFontSizeLarge = resources.getDimensionPixelSize(R.dimen.gallery_title_font_size_l);
      countryNameFontSize = resources.getDimensionPixelSize(R.dimen.un_font_size);
      heritageNameFontSize = resources.getDimensionPixelSize(R.dimen.wh_font_size);
      photoCreditFontSize = resources.getDimensionPixelSize(R.dimen.copyright_font_size);
      commandBarFontSize = resources.getDimensionPixelSize(R.dimen.commandbar_font_size);
      float menuSpacing;
      float menuTop;
      int titleBarHeight;
      int copyrightY;
      int titleBarCenterY;
      if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         titleBarCenterY = (int) (screenHeight * 0.36893204F);
         titleBarHeight = (int) (screenHeight * 0.23058252F);
         copyrightY = (int) (screenHeight * 0.9563107F);
         menuTop = screenHeight * 0.55F;
         // Menu items start at 55% of the height in portrait and are 9.5% apart: on 824 pixels
         // they sit at 453, 531, 609 and 688.
         menuSpacing = screenHeight * 0.095F;
      } else {
         titleBarCenterY = (int) (screenHeight * 0.31858408F);
         titleBarHeight = (int) (screenHeight * 0.30088496F);
         copyrightY = (int) (screenHeight * 0.9380531F);
         menuTop = screenHeight * 0.48F;
         menuSpacing = screenHeight * 0.11F;
      }
      for (int n = 0; n < 4; n++) {
         String title = menuTitles[n];
         menuLabels[n].setScreenSize(width, height);
         menuLabels[n].setFontSize(menuFontSize);
         menuLabels[n].density = scaledDensity;
         menuLabels[n].glowing = true;
         menuLabels[n].setGlowStartColor(resources.getColor(R.color.menu_glow_1));
         menuLabels[n].setGlowEndColor(resources.getColor(R.color.menu_glow_2));
         menuLabels[n].setText(title);
         int labelWidth = menuLabels[n].width;
         int labelHeight = menuLabels[n].height;
         menuLabels[n].x = (screenWidth - labelWidth) / 2;
         menuLabels[n].y = (int) (n * menuSpacing + menuTop);
         menuLabels[n].align = 5;
         menuLabels[n].createTexture(4, labelHeight / 2, menuFontSize, resources.getColor(R.color.str_menu), title);
         // Menu touch areas are the exact label bounds, without the enlargement used elsewhere.
         menuRects[n] = new Rect(menuLabels[n].x, menuLabels[n].y, menuLabels[n].x + labelWidth, menuLabels[n].y + labelHeight);
      }
      copyrightLabel.setScreenSize(width, height);
      String copyright = GlobalState.activity.getString(R.string.copyright);
      copyrightLabel.setFontSize(copyrightFontSize);
      copyrightLabel.density = scaledDensity;
      copyrightLabel.setText(copyright);
      int copyrightWidth = copyrightLabel.width;
      int copyrightHeight = copyrightLabel.height;
      copyrightLabel.x = (screenWidth - copyrightWidth) / 2;
      copyrightLabel.y = copyrightY;
      copyrightLabel.align = 5;
      copyrightLabel.createTexture(0, copyrightHeight / 2, copyrightFontSize, resources.getColor(R.color.str_copyright), copyright);
      titleBarVertices = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
      titleBarColors = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
      // The band is centred on titleBarCenterY; its strip runs top-left, top-right, bottom-left,
      // bottom-right.
      float barTop = titleBarCenterY - titleBarHeight / 2;
      float barRight = screenWidth;
      float barBottom = titleBarHeight + barTop;
      titleBarVertices.put(0, 0.0F);
      titleBarVertices.put(1, barTop);
      titleBarVertices.put(2, 0.0F);
      titleBarVertices.put(3, barRight);
      titleBarVertices.put(4, barTop);
      titleBarVertices.put(5, 0.0F);
      titleBarVertices.put(6, 0.0F);
      titleBarVertices.put(7, barBottom);
      titleBarVertices.put(8, 0.0F);
      titleBarVertices.put(9, barRight);
      titleBarVertices.put(10, barBottom);
      titleBarVertices.put(11, 0.0F);
      int barColor = resources.getColor(R.color.menu_title_bar);
      float red = Color.red(barColor) / 255.0F;
      float green = Color.green(barColor) / 255.0F;
      float blue = Color.blue(barColor) / 255.0F;
      float barAlpha = Color.alpha(barColor) / 255.0F;
      titleBarColors.put(0, red);
      titleBarColors.put(1, green);
      titleBarColors.put(2, blue);
      titleBarColors.put(3, barAlpha);
      titleBarColors.put(4, red);
      titleBarColors.put(5, green);
      titleBarColors.put(6, blue);
      titleBarColors.put(7, barAlpha);
      titleBarColors.put(8, red);
      titleBarColors.put(9, green);
      titleBarColors.put(10, blue);
      titleBarColors.put(11, barAlpha);
      titleBarColors.put(12, red);
      titleBarColors.put(13, green);
      titleBarColors.put(14, blue);
      titleBarColors.put(15, barAlpha);
      int headerHeight;
      int itemFontSize;
      int titleFontSize;
      int titleY;
      if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         titleFontSize = settingTitleFontSize;
         itemFontSize = settingFontSize;
         titleY = (int) (screenHeight * 0.07038835F);
         headerHeight = (int) (screenHeight * 0.1407767F);
      } else {
         titleFontSize = settingTitleFontSizeLarge;
         itemFontSize = settingFontSizeLarge;
         titleY = (int) (screenHeight * 0.050884955F);
         headerHeight = (int) (screenHeight * 0.10176991F);
      }
      settingTitleLabel.setScreenSize(width, height);
      String settingTitle = GlobalState.activity.getString(R.string.setting_title);
      settingTitleLabel.setFontSize(titleFontSize);
      settingTitleLabel.density = scaledDensity;
      settingTitleLabel.setText(settingTitle);
      int settingTitleWidth = settingTitleLabel.width;
      int settingTitleHeight = settingTitleLabel.height;
      settingTitleLabel.x = (screenWidth - settingTitleWidth) / 2;
      settingTitleLabel.y = titleY - settingTitleHeight / 2;
      settingTitleLabel.align = 5;
      settingTitleLabel.createTexture(0, settingTitleHeight / 2, titleFontSize, resources.getColor(R.color.str_default), settingTitle);
      headerVertices = ByteBuffer.allocateDirect(titleFontSize * 4 * 3).order(ByteOrder.nativeOrder()).asFloatBuffer();
      headerColors = ByteBuffer.allocateDirect(titleFontSize * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
      for (int n = 0; n < 9; n++) {
         String text = settingTexts[n];
         settingLabels[n].setScreenSize(width, height);
         settingLabels[n].setFontSize(itemFontSize);
         settingLabels[n].density = scaledDensity;
         settingLabels[n].glowing = true;
         settingLabels[n].setText(text);
         int labelWidth = settingLabels[n].width;
         int labelHeight = settingLabels[n].height;
         // Labels 0, 3 and 6 are headings centred on the screen; the other two of each group are
         // centred in the left and right halves, where the sliders run.
         switch (n) {
            case 0:
            case 3:
            case 6:
               settingLabels[n].x = (screenWidth - labelWidth) / 2;
               break;
            case 1:
            case 4:
            case 7:
               settingLabels[n].x = (screenWidth / 2 - labelWidth) / 2;
               break;
            case 2:
            case 5:
            case 8:
               settingLabels[n].x = (screenWidth / 2 - labelWidth) / 2 + screenWidth / 2;
               break;
            default:
               break;
         }
         // Group r has its heading at (0.1917 + 0.2184 r) of the height and its options 0.0850
         // lower: on 824 pixels group 1 gives 338 and 408.
         if (n % 3 == 0) {
            settingLabels[n].y = (int) (screenHeight * (0.19174758F + 0.2184466F * (n / 3)));
         } else {
            int row = n / 3;
            settingLabels[n].y = (int) ((row * 0.2184466F + 0.19174758F + 0.08495145F) * screenHeight);
         }
         settingLabels[n].align = 5;
         settingLabels[n].createTexture(0, labelHeight / 2, itemFontSize, resources.getColor(R.color.str_default), text);
         touchRects[n] = new Rect(settingLabels[n].x, settingLabels[n].y, settingLabels[n].x + labelWidth, settingLabels[n].y + labelHeight);
         // Setting touch areas are enlarged 1.5 times, like the gallery entries and the grid
         // arrows.
         scaleRect(touchRects[n], 1.5F);
      }
      float headerRight = screenWidth;
      float headerBottom = 0.0F + headerHeight;
      headerVertices.put(0, 0.0F);
      headerVertices.put(1, 0.0F);
      headerVertices.put(2, 0.0F);
      headerVertices.put(3, headerRight);
      headerVertices.put(4, 0.0F);
      headerVertices.put(5, 0.0F);
      headerVertices.put(6, 0.0F);
      headerVertices.put(7, headerBottom);
      headerVertices.put(8, 0.0F);
      headerVertices.put(9, headerRight);
      headerVertices.put(10, headerBottom);
      headerVertices.put(11, 0.0F);
      headerColors.put(0, red);
      headerColors.put(1, green);
      headerColors.put(2, blue);
      headerColors.put(3, barAlpha);
      headerColors.put(4, red);
      headerColors.put(5, green);
      headerColors.put(6, blue);
      headerColors.put(7, barAlpha);
      headerColors.put(8, red);
      headerColors.put(9, green);
      headerColors.put(10, blue);
      headerColors.put(11, barAlpha);
      headerColors.put(12, red);
      headerColors.put(13, green);
      headerColors.put(14, blue);
      headerColors.put(15, barAlpha);
      for (int n = 0; n < 4; n++) {
         buttonLabels[n].setScreenSize(width, height);
      }
      helpCountLabel.setScreenSize(width, height);
      int galleryTitleY;
      int galleryTitleFont;
      if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         galleryTitleFont = galleryTitleFontSize;
         galleryTitleY = (int) (screenHeight * 0.07038835F);
      } else {
         galleryTitleFont = galleryTitleFontSizeLarge;
         galleryTitleY = (int) (screenHeight * 0.050884955F);
      }
      galleryTitleLabel.setScreenSize(width, height);
      String galleryTitle = GlobalState.activity.getString(R.string.gallery_title);
      galleryTitleLabel.setFontSize(galleryTitleFont);
      galleryTitleLabel.density = scaledDensity;
      galleryTitleLabel.setText(galleryTitle);
      int galleryTitleWidth = galleryTitleLabel.width;
      int galleryTitleHeight = galleryTitleLabel.height;
      galleryTitleLabel.x = (screenWidth - galleryTitleWidth) / 2;
      galleryTitleLabel.y = galleryTitleY - galleryTitleHeight / 2;
      galleryTitleLabel.align = 5;
      galleryTitleLabel.createTexture(0, galleryTitleHeight / 2, galleryTitleFont, resources.getColor(R.color.str_default), galleryTitle);
      for (int n = 0; n < 2; n++) {
         String text = galleryTexts[n];
         galleryLabels[n].setScreenSize(width, height);
         galleryLabels[n].setFontSize(galleryFontSize);
         galleryLabels[n].density = scaledDensity;
         galleryLabels[n].glowing = true;
         galleryLabels[n].setText(text);
         int labelWidth = galleryLabels[n].width;
         int labelHeight = galleryLabels[n].height;
         galleryLabels[n].x = (screenWidth - labelWidth) / 2;
         if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            galleryLabels[n].y = (int) (screenHeight * (0.40048543F + 0.1407767F * n));
         } else {
            galleryLabels[n].y = (int) (screenHeight * (0.30088496F + 0.25663716F * n));
         }
         galleryLabels[n].setGlowStartColor(resources.getColor(R.color.menu_glow_1));
         galleryLabels[n].setGlowEndColor(resources.getColor(R.color.menu_glow_2));
         galleryLabels[n].align = 5;
         galleryLabels[n].createTexture(0, labelHeight / 2, galleryFontSize, resources.getColor(R.color.str_menu), text);
         touchRects[n + 9] = new Rect(galleryLabels[n].x, galleryLabels[n].y, galleryLabels[n].x + labelWidth, galleryLabels[n].y + labelHeight);
         scaleRect(touchRects[n + 9], 1.5F);
      }
      int flagListTitleFont;
      if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         flagListTitleFont = flagListTitleFontSize;
      } else {
         flagListTitleFont = flagListTitleFontSizeLarge;
      }
      flagListTitleLabel.setScreenSize(width, height);
      String flagListTitle = GlobalState.activity.getString(R.string.gallery_un);
      flagListTitleLabel.setFontSize(flagListTitleFont);
      flagListTitleLabel.density = scaledDensity;
      flagListTitleLabel.setText(flagListTitle);
      int flagListTitleWidth = flagListTitleLabel.width;
      int flagListTitleHeight = flagListTitleLabel.height;
      flagListTitleLabel.x = (screenWidth - flagListTitleWidth) / 2;
      flagListTitleLabel.y = galleryTitleY - flagListTitleHeight / 2;
      flagListTitleLabel.align = 5;
      flagListTitleLabel.createTexture(0, flagListTitleHeight / 2, flagListTitleFont, resources.getColor(R.color.str_default), flagListTitle);
      countryNameLabel.setScreenSize(width, height);
      commentText.setScreenHeight(height);
      completeRateLabel.setScreenSize(width, height);
      int heritageTitleFont;
      if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         heritageTitleFont = heritageTitleFontSize;
      } else {
         heritageTitleFont = heritageTitleFontSizeLarge;
      }
      heritageTitleLabel.setScreenSize(width, height);
      String heritageTitle = GlobalState.activity.getString(R.string.gallery_heritage);
      heritageTitleLabel.setFontSize(heritageTitleFont);
      heritageTitleLabel.density = scaledDensity;
      heritageTitleLabel.setText(heritageTitle);
      int heritageTitleWidth = heritageTitleLabel.width;
      int heritageTitleHeight = heritageTitleLabel.height;
      heritageTitleLabel.x = (screenWidth - heritageTitleWidth) / 2;
      heritageTitleLabel.y = galleryTitleY - heritageTitleHeight / 2;
      heritageTitleLabel.align = 5;
      heritageTitleLabel.createTexture(0, heritageTitleHeight / 2, heritageTitleFont, resources.getColor(R.color.str_default), heritageTitle);
      heritageNameText.setBaseY(height);
      photoCreditLabel.setScreenSize(width, height);
      heritageCountryLabel.setScreenSize(width, height);
      for (int n = 0; n < flagNameLabels.length; n++) {
         flagNameLabels[n].setScreenSize(width, height);
      }
      reloadTextures();
   }

   /**
    * Renders one frame of the current mode. Before initialized it only tracks time. Otherwise it
    * applies a pending mode switch, runs that mode's one-time setup, moves the fade, sets a y-down
    * orthographic projection, and draws the mode's content first, then the header band, labels and
    * command bar, then any flash. lastFrameTime is updated last so the next frameDelta covers this
    * whole frame.
    */
   public final void draw(GL10 gl) {
      currentTime = SystemClock.uptimeMillis();
      if (!initialized) {
         lastFrameTime = currentTime;
      } else {
         if (modeChangeRequested) {
            modeChangeRequested = false;
            // previousMode is recorded before the switch, and the setup branches read it.
            previousMode = screenMode;
            screenMode = nextMode;
            modeInitStep = 0;
         }
         switch (screenMode) {
            case 2:
               // Settings setup: pressed flags are cleared, slider positions start at their
               // targets, and the labels of the current choices glow.
               if (modeInitStep == 0) {
                  modeInitStep++;
                  for (int i = 0; i < pressed.length; i++) {
                     pressed[i] = false;
                  }
                  GlobalState.activity.textureAllocator.globeRenderer.textureIndex = GlobalState.activity.gameData.textureMode;
                  sliderHeight = 16.0F * GlobalState.activity.displayMetrics.scaledDensity;
                  for (int i = 0; i < 9; i++) {
                     settingLabels[i].glowing = false;
                     settingLabels[i].fadeDone = false;
                     settingLabels[i].setGlowEndColor(resources.getColor(R.color.menu_glow_2));
                     settingLabels[i].redraw();
                  }
                  for (int i = 0; i < 3; i++) {
                     sliderX[i] = sliderTargetX(i);
                     sliderWidth[i] = screenWidth / 2 * 0.8F;
                     // Each slider sits 6 scaled pixels below the first option label of its group.
                     sliderY[i] = settingLabels[i * 3 + 1].y + 6.0F * GlobalState.activity.displayMetrics.scaledDensity;
                  }
                  int textureLabel;
                  // Texture mode 0 selects option label 1, otherwise label 2; sound on selects 4,
                  // off 5; rotation 1 or 2 selects 7 or 8.
                  if (GlobalState.activity.gameData.textureMode == 0) {
                     textureLabel = 1;
                  } else {
                     textureLabel = 2;
                  }
                  settingLabels[textureLabel].glowing = true;
                  settingLabels[textureLabel].startGlow();
                  int selected;
                  if (GlobalState.activity.gameData.soundEnabled) {
                     selected = 4;
                  } else {
                     selected = 5;
                  }
                  settingLabels[selected].glowing = true;
                  settingLabels[selected].startGlow();
                  switch (GlobalState.activity.gameData.screenRotation) {
                     case 1:
                        selected = 7;
                        break;
                     case 2:
                        selected = 8;
                        break;
                     default:
                        break;
                  }
                  settingLabels[selected].glowing = true;
                  settingLabels[selected].startGlow();
                  setupCommandBar();
               }
               break;
            case 3:
               if (modeInitStep == 0) {
                  modeInitStep++;
                  for (int i = 0; i < pressed.length; i++) {
                     pressed[i] = false;
                  }
                  for (int i = 0; i < 2; i++) {
                     galleryLabels[i].fadeEnabled = false;
                     galleryLabels[i].fadeDone = false;
                     galleryLabels[i].redraw();
                  }
                  // Entering the gallery resets carousel and grid positions, so either gallery
                  // starts at its first item and the grid at region 1.
                  GlobalState.activity.textureAllocator.globeRenderer.textureIndex = 2;
                  GlobalState.activity.textureAllocator.globeRenderer.reset();
                  carouselIndex = 0;
                  regionIndex = 1;
                  firstItemIndex = 0;
                  listScrollY = 0.0F;
                  setupCommandBar();
               }
               break;
            case 4:
               if (modeInitStep == 0) {
                  modeInitStep++;
                  carouselHolding = true;
                  for (int i = 0; i < pressed.length; i++) {
                     pressed[i] = false;
                  }
                  listVisible = true;
                  // When the previous mode equals this one only the name is refreshed; otherwise
                  // the carousel is rebuilt, and it fades in unless the grid was shown before.
                  if (previousMode == screenMode) {
                     updateCountryName();
                  } else {
                     setupCarousel();
                     if (previousMode != 6) {
                        alpha = 0.0F;
                        fadingIn = true;
                     }
                  }
                  setupCommandBar();
                  detailView = false;
                  GlobalState.activity.textureAllocator.globeRenderer.textureIndex = GlobalState.activity.gameData.textureMode;
                  GlobalState.activity.textureAllocator.globeRenderer.paused = false;
                  updateCompleteRate();
                  adjustGlobePosition();
               }
               break;
            case 5:
            case 8:
               if (modeInitStep == 0) {
                  modeInitStep++;
                  // Detail setup: the comment text is taken from the heritage list, or from the
                  // country description when coming from the flag carousel or grid.
                  detailView = true;
                  int commentFontSize = resources.getDimensionPixelSize(R.dimen.un_comment_font_size);
                  short code = selectedCode;
                  String comment;
                  if (previousMode != 4 && previousMode != 6) {
                     RecordItem key = new RecordItem();
                     key.id = code;
                     int position = GlobalState.activity.gameData.heritages.indexOf(key);
                     comment = GlobalState.activity.gameData.heritages.get(position).label;
                  } else {
                     ListItem key = new ListItem();
                     key.itemId = code;
                     int position = GlobalState.activity.gameData.countryList.indexOf(key);
                     comment = GlobalState.activity.gameData.countryList.get(position).description;
                  }
                  // From the grid, the tapped slot's picture is moved into slot 0 for the detail
                  // image, and spare slot 16 keeps the old slot 0 for setupFlagList to restore.
                  if (previousMode == 6) {
                     if (selectedSlot != 0) {
                        copyItem(0, 16);
                        copyItem(selectedSlot, 0);
                     }
                     updateCountryName();
                  }
                  int textWidth;
                  int boxHeight;
                  // Portrait puts the comment box across the width with 3.75% margins; landscape
                  // uses the right 60% of the screen.
                  if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                     int margin = (int) (screenWidth * 0.0375F);
                     textWidth = screenWidth - margin * 2;
                     if (screenMode == 5) {
                        boxHeight = (int) (screenHeight * 0.39578456F - margin);
                        commentText.y = (int) (screenHeight * 0.5362543F);
                        countryNameLabel.y = (int) (commentText.y - screenHeight * 0.106796116F / 2.0F);
                     } else {
                        boxHeight = (int) (screenHeight * 0.31615925F - margin);
                        commentText.y = (int) (screenHeight * 0.6158796F);
                        heritageNameText.y = (int) (commentText.y - screenHeight * 0.1407767F
                              + (screenHeight * 0.1407767F - heritageNameText.height - heritageCountryLabel.height) / 2.0F);
                        heritageCountryLabel.y = heritageNameText.y + heritageNameText.height;
                        photoCreditLabel.y = (int) (commentText.y - screenHeight * 0.1407767F - photoCreditLabel.height * 1.1F);
                     }
                     commentText.x = margin;
                  } else {
                     int margin = (int) (screenWidth * 0.021077283F);
                     textWidth = (int) (screenWidth * 0.6F - margin * 2);
                     if (screenMode == 5) {
                        boxHeight = (int) (screenHeight * 0.6061947F - margin);
                        commentText.x = screenWidth - textWidth - margin;
                        commentText.y = (int) (screenHeight * 0.26991153F);
                        updateCountryName();
                        countryNameLabel.x = (int) (screenWidth * 0.4F + (screenWidth * 0.6F - countryNameLabel.width) / 2.0F);
                        countryNameLabel.y = (int) (commentText.y - screenHeight * 0.16814159F / 2.0F);
                     } else {
                        boxHeight = (int) (screenHeight * 0.5176991F - margin);
                        commentText.x = screenWidth - textWidth - margin;
                        commentText.y = (int) (screenHeight * 0.35840708F);
                        updateHeritageInfo();
                        heritageNameText.y = (int) (commentText.y - screenHeight * 0.25663716F
                              + (screenHeight * 0.25663716F - heritageNameText.height - heritageCountryLabel.height) / 2.0F);
                        heritageCountryLabel.y = heritageNameText.y + heritageNameText.height;
                     }
                  }
                  if (screenMode == 5) {
                     countryNameLabel.y = (int) (countryNameLabel.y
                           - (-countryNameLabel.fontMetrics.ascent + countryNameLabel.fontMetrics.descent) / 2.0F);
                  }
                  commentText.setFontSize(commentFontSize);
                  // The comment's laid-out height decides whether it scrolls: the box is never
                  // taller than the text, and a shorter box gets a scroll bar below.
                  int layoutHeight = new StaticLayout(comment, commentText.paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F,
                        false).getHeight();
                  if (boxHeight > layoutHeight) {
                     boxHeight = layoutHeight;
                  }
                  commentText.width = textWidth;
                  commentText.contentHeight = layoutHeight;
                  commentText.visibleHeight = boxHeight;
                  commentText.prepare();
                  commentText.createTexture(0, 0, commentFontSize, resources.getColor(R.color.str_default), comment);
                  commentText.scrollY = 0.0F;
                  // Area 17 covers the comment box for drag, fling and touch-to-stop.
                  touchRects[17].top = commentText.y;
                  touchRects[17].bottom = commentText.y + boxHeight;
                  touchRects[17].left = commentText.x;
                  touchRects[17].right = commentText.x + textWidth;
                  // Auto-scroll restarts from its first step for each detail view.
                  scrollState = 0;
                  // The picture size is the one pollTextures recorded for slot 0, or the
                  // placeholder size if it is still loading.
                  float imageWidth = itemWidths[0];
                  float imageHeight = itemHeights[0];
                  float centerX;
                  float drawHeight;
                  float centerY;
                  float drawWidth;
                  if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                     centerX = screenWidth / 2.0F;
                     float areaHeight;
                     if (screenMode == 5) {
                        areaHeight = screenHeight * 0.28868145F;
                     } else {
                        areaHeight = screenHeight * 0.3343262F;
                     }
                     centerY = screenHeight * 0.1407767F + areaHeight / 2.0F;
                     // Portrait fits 95% of the picture area's height, then narrows to 95% of the
                     // width if needed. Example: a 200 by 100 picture in an area 237.9 high
                     // becomes 226 high and 452 wide, under the 456-pixel limit on a 480 screen.
                     drawHeight = areaHeight * 0.95F;
                     drawWidth = drawHeight * imageWidth / imageHeight;
                     if (drawWidth > screenWidth * 0.95F) {
                        drawWidth = screenWidth * 0.95F;
                        drawHeight = imageHeight * drawWidth / imageWidth;
                     }
                  } else {
                     // Landscape fits 95% of the left 40% column's width, then limits by the area
                     // height.
                     float areaWidth = screenWidth * 0.4F;
                     centerX = areaWidth / 2.0F;
                     drawWidth = areaWidth * 0.95F;
                     float areaHeight = screenHeight * 0.7743363F;
                     centerY = screenHeight * 0.10176991F + areaHeight / 2.0F;
                     if (drawWidth * imageHeight / imageWidth > areaHeight) {
                        drawHeight = 0.95F * areaHeight;
                        drawWidth = imageWidth * drawHeight / imageHeight;
                     } else {
                        drawHeight = imageHeight * drawWidth / imageWidth;
                     }
                  }
                  float halfHeight = drawHeight / 2.0F;
                  float halfWidth = drawWidth / 2.0F;
                  detailVertices.put(0, centerX - halfWidth);
                  detailVertices.put(1, centerY - halfHeight);
                  detailVertices.put(2, 0.0F);
                  detailVertices.put(3, centerX - halfWidth);
                  detailVertices.put(4, centerY + halfHeight);
                  detailVertices.put(5, 0.0F);
                  detailVertices.put(6, centerX + halfWidth);
                  detailVertices.put(7, centerY - halfHeight);
                  detailVertices.put(8, 0.0F);
                  detailVertices.put(9, centerX + halfWidth);
                  detailVertices.put(10, halfHeight + centerY);
                  detailVertices.put(11, 0.0F);
                  // Only the buttons are rebuilt; the command bar quad from the previous mode is
                  // kept.
                  setupButtons();
               }
               break;
            case 6:
               if (modeInitStep == 0) {
                  modeInitStep++;
                  carouselHolding = true;
                  // slideState 0 makes the grid branch below build the grid on this mode's first
                  // drawn frame.
                  slideState = 0;
               }
               break;
            case 7:
               if (modeInitStep == 0) {
                  modeInitStep++;
                  carouselHolding = true;
                  for (int i = 0; i < pressed.length; i++) {
                     pressed[i] = false;
                  }
                  listVisible = true;
                  // Returning from the heritage detail only refreshes the text; any other entry
                  // rebuilds the carousel, bar and globe position and fades in.
                  if (previousMode == 8) {
                     updateHeritageInfo();
                  } else {
                     setupCarousel();
                     detailView = false;
                     setupCommandBar();
                     adjustGlobePosition();
                     alpha = 0.0F;
                     fadingIn = true;
                  }
                  updateCompleteRate();
                  GlobalState.activity.textureAllocator.globeRenderer.textureIndex = GlobalState.activity.gameData.textureMode;
                  GlobalState.activity.textureAllocator.globeRenderer.paused = false;
               }
               break;
            case 9:
               if (modeInitStep == 0) {
                  modeInitStep++;
                  setupCommandBar();
                  pressed[14] = false;
                  pressed[15] = false;
                  pressed[16] = false;
                  // Landscape example at 854 x 480: bar ≈ 59.5 px, offsetY ≈ -29.7, offsetX ≈ 427
                  // - 210.3 = 216.7, zoomTarget 2280 and zoomDistance 1500.
                  if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                     GlobalState.activity.textureAllocator.globeRenderer.offsetY = -commandBarHeight / 2.0F;
                     GlobalState.activity.textureAllocator.globeRenderer.offsetX = screenWidth / 2 - (screenHeight - commandBarHeight) / 2.0F;
                     float scale = screenHeight / 320.0F;
                     GlobalState.activity.textureAllocator.globeRenderer.zoomTarget = 1520.0F * scale;
                     GlobalState.activity.textureAllocator.globeRenderer.zoomDistance = scale * 1000.0F;
                  }
                  // The help count label is built on entry and rebuilt only when helpCountChanged
                  // is set.
                  updateHelpCount(((GameThread) GlobalState.activity.gameEngine.manager).helpCount);
               } else if (helpCountChanged) {
                  updateHelpCount(((GameThread) GlobalState.activity.gameEngine.manager).helpCount);
                  helpCountChanged = false;
               }
               break;
            default:
               break;
         }
         int barColor = resources.getColor(R.color.menu_title_bar);
         float red = Color.red(barColor) / 255.0F;
         float green = Color.green(barColor) / 255.0F;
         float blue = Color.blue(barColor) / 255.0F;
         float barAlpha = Color.alpha(barColor) / 255.0F * alpha;
         // Example: with fadeSpeed 2 and a 16 ms frame alpha moves 0.032, so a full fade takes
         // about 31 frames.
         frameDelta = currentTime - lastFrameTime;
         if (fadingIn) {
            alpha += fadeSpeed * frameDelta / 1000.0F;
            if (alpha >= 1.0F) {
               alpha = 1.0F;
               fadingIn = false;
            }
         } else if (fadingOut) {
            alpha -= fadeSpeed * frameDelta / 1000.0F;
            if (alpha < 0.0F) {
               alpha = 0.0F;
               fadingOut = false;
            }
         }
         gl.glMatrixMode(GL10.GL_PROJECTION);
         gl.glLoadIdentity();
         // Top 0 and bottom screenHeight give a y axis pointing down, matching touch and layout
         // coordinates.
         gl.glOrthof(0.0F, screenWidth, screenHeight, 0.0F, 0.0F, 1.0F);
         gl.glDisable(GL10.GL_DEPTH_TEST);
         gl.glEnable(GL10.GL_BLEND);
         gl.glMatrixMode(GL10.GL_MODELVIEW);
         gl.glLoadIdentity();
         gl.glShadeModel(GL10.GL_SMOOTH);
         gl.glDisable(GL10.GL_CULL_FACE);
         switch (screenMode) {
            case 4:
            case 7:
               drawCarousel(gl, alpha);
               break;
            case 5:
            case 8:
               gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
               gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
               gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
               // The detail picture may still be loading, so it is polled and drawn with the
               // placeholder until ready.
               pollTextures();
               gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
               gl.glVertexPointer(3, GL10.GL_FLOAT, 0, detailVertices);
               gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
               // The slot 0 texture coordinates match the picture's padding even though the quad
               // comes from detailVertices.
               gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, itemTexCoords[0]);
               gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
               gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
               gl.glDisable(GL10.GL_LIGHTING);
               gl.glEnable(GL10.GL_TEXTURE_2D);
               if (itemLoaded[0] && itemResourceIds[0] >= 0) {
                  gl.glBindTexture(GL10.GL_TEXTURE_2D, itemTextures[0]);
               } else {
                  gl.glBindTexture(GL10.GL_TEXTURE_2D, placeholderTexture);
               }
               gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
               break;
            case 6:
               switch (slideState) {
                  case 0:
                     // Building the grid clears listVisible so nothing draws half-built slots,
                     // then sets up the caption, the buttons and listReady.
                     slideState = 10;
                     listVisible = false;
                     setupFlagList();
                     updateCountryName();
                     listVisible = true;
                     setupButtons();
                     listReady = true;
                     break;
                  case 20:
                     slideState++;
                     // A requested slide loads the next region once, then moves to step 21.
                     loadNextRegion();
                     listReady = false;
                     sliding = true;
                     break;
                  case 21:
                     slideOffset += slideVelocity * frameDelta / 1000.0F;
                     // The slide ends when the current page has moved a full screen width either
                     // way; finishSlide then swaps pages and the list starts again from its top.
                     if (!(slideOffset >= screenWidth) && !(slideOffset < -screenWidth)) {
                        break;
                     }
                     slideState = 10;
                     finishSlide();
                     sliding = false;
                     listReady = true;
                     slideOffset = 0.0F;
                     listScrollY = 0.0F;
                     listScrollVelocity = 0.0F;
                     firstItemIndex = 0;
                     updateCountryName();
                     break;
                  default:
                     break;
               }
               // Grid scrolling runs only while the list is ready and moving.
               if (listReady && Math.abs(listScrollVelocity) > 1e-05F) {
                  float delta = listScrollVelocity * frameDelta / 1000.0F;
                  int cellHeight = (int) ((float) listHeight / rows);
                  // The scroll limit is the item rows, found by integer division, times the cell
                  // height, minus the list height and 1.
                  float maxScroll = (regionItemCount + columns - 1) / columns * cellHeight - listHeight - 1;
                  // A step that takes the position within the current cell past a boundary rotates
                  // the slot rows before listScrollY moves. Example: cell 100, listScrollY 195 and
                  // step 8 give 103, so scrollDown runs.
                  float rowPosition = listScrollY % cellHeight + delta;
                  if (listScrollVelocity > 0.0F) {
                     // Rotation stops once the scroll-in row would pass the end of the region, and
                     // scrolling up stops at the first row.
                     if (rowPosition >= cellHeight && firstItemIndex < regionItemCount - columns * (rows + 1)) {
                        scrollDown();
                     }
                  } else if (rowPosition < 0.0F && firstItemIndex >= columns) {
                     scrollUp();
                  }
                  listScrollY = delta + listScrollY;
                  // Reaching either end clamps the scroll and stops the motion.
                  if (listScrollY >= maxScroll) {
                     listScrollY = maxScroll;
                     listScrollVelocity = 0.0F;
                  } else if (listScrollY <= 0.0F) {
                     listScrollY = 0.0F;
                     listScrollVelocity = 0.0F;
                  }
               }
               break;
            default:
               break;
         }
         // The header band is drawn on every mode except splash, game and mode 10, with the title
         // band on the menu.
         if (screenMode != 0 && screenMode != 9 && screenMode != 10) {
            switch (screenMode) {
               case 1:
                  gl.glVertexPointer(3, GL10.GL_FLOAT, 0, titleBarVertices);
                  gl.glColorPointer(4, GL10.GL_FLOAT, 0, titleBarColors);
                  break;
               default:
                  gl.glVertexPointer(3, GL10.GL_FLOAT, 0, headerVertices);
                  gl.glColorPointer(4, GL10.GL_FLOAT, 0, headerColors);
                  break;
            }
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glDisable(GL10.GL_LIGHTING);
            // The band's own alpha times the fade alpha goes into all 4 vertex colours.
            for (int i = 0; i < 4; i++) {
               switch (screenMode) {
                  case 1:
                     titleBarColors.put(i * 4 + 3, barAlpha);
                     break;
                  default:
                     headerColors.put(i * 4 + 3, barAlpha);
                     break;
               }
            }
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
         }
         gl.glPushMatrix();
         switch (screenMode) {
            case 0:
               gl.glVertexPointer(3, GL10.GL_FLOAT, 0, logoVertices);
               gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
               gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[3]);
               gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, logoTexCoords);
               gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
               gl.glEnable(GL10.GL_TEXTURE_2D);
               gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
               gl.glDisable(GL10.GL_LIGHTING);
               gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
               gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
               gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
               gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
               gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
               gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
               gl.glColor4f(1.0F, 1.0F, 1.0F, alpha);
               gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
               break;
            case 1: {
               float logoAlpha = alpha;
               float centerX = screenWidth / 2.0F;
               float scale;
               float logoY;
               if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                  scale = screenWidth / 480.0F;
                  logoY = screenHeight * 0.36893204F;
               } else {
                  scale = screenWidth / 854.0F;
                  logoY = screenHeight * 0.31858408F;
               }
               // The title graphic is 480 by 100 texels at the texture's top-left, scaled by
               // screen width over 480 in portrait or over 854 in landscape.
               float halfWidth = 480.0F * scale / 2.0F;
               float halfHeight = 100.0F * scale / 2.0F;
               float texRight = 480.0F / textureWidths[5];
               float texBottom = 100.0F / textureHeights[5];
               gl.glColor4f(1.0F, 1.0F, 1.0F, logoAlpha);
               TextureRenderer.drawTexturedQuad(gl, textureIds[5], 0.0F / textureWidths[5], 0.0F / textureHeights[5], texRight, texBottom,
                     centerX - halfWidth, logoY - halfHeight, 480.0F * scale, 100.0F * scale);
               // A second, 69 by 27 texel piece is drawn to the right of and below the centre of
               // the graphic.
               TextureRenderer.drawTexturedQuad(gl, textureIds[5], 0.0F / textureWidths[5], 100.0F / textureHeights[5], 69.0F / textureWidths[5],
                     127.0F / textureHeights[5], centerX + 169.0F * scale, logoY + 27.0F * scale, 70.0F * scale, 28.0F * scale);
               for (int i = 0; i < 4; i++) {
                  menuLabels[i].draw(gl, alpha);
               }
               copyrightLabel.draw(gl, alpha);
               break;
            }
            case 2:
               settingTitleLabel.draw(gl, alpha);
               for (int i = 0; i < 3; i++) {
                  // Sliders ease halfway to their target each frame: from 24 toward 264 they pass
                  // 144, 204 and 234, stopping within 0.001.
                  float target = sliderTargetX(i);
                  if (Math.abs(target - sliderX[i]) > 0.001F) {
                     sliderX[i] = (target - sliderX[i]) * 0.5F + sliderX[i];
                  }
                  drawSlider(gl, sliderX[i], sliderY[i], sliderWidth[i], sliderHeight);
               }
               for (int i = 0; i < 9; i++) {
                  settingLabels[i].draw(gl, alpha);
               }
               drawCommandBar(gl, alpha);
               break;
            case 3:
               galleryTitleLabel.draw(gl, alpha);
               for (int i = 0; i < 2; i++) {
                  galleryLabels[i].draw(gl, alpha);
               }
               drawCommandBar(gl, alpha);
               break;
            case 4:
            case 5:
            case 6:
            case 8: {
               if (screenMode == 8) {
                  heritageTitleLabel.draw(gl, alpha);
               } else {
                  flagListTitleLabel.draw(gl, alpha);
               }
               completeRateLabel.draw(gl, alpha);
               float areaWidth = screenWidth;
               float areaHeight;
               float areaLeft;
               float areaTop;
               // The dark panel behind captions and comments grows in the detail modes; landscape
               // detail puts it in the right 60%.
               if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                  if (screenMode == 5) {
                     areaHeight = screenHeight * 0.50258064F;
                  } else if (screenMode == 8) {
                     areaHeight = screenHeight * 0.45693594F;
                  } else {
                     areaHeight = screenHeight * 0.106796116F;
                  }
                  areaTop = screenHeight * 0.93203884F - areaHeight;
                  areaLeft = 0.0F;
               } else {
                  if (screenMode != 5 && screenMode != 8) {
                     areaHeight = screenHeight * 0.16814159F;
                     areaLeft = 0.0F;
                  } else {
                     areaHeight = screenHeight * 0.7743363F;
                     areaLeft = screenWidth * 0.4F;
                     areaWidth = screenWidth - areaLeft;
                  }
                  areaTop = screenHeight * 0.8761062F - areaHeight;
               }
               drawColoredQuad(gl, areaLeft, areaTop, areaLeft + areaWidth, areaTop + areaHeight, red, green, blue, barAlpha);
               if (screenMode == 4 || screenMode == 6 || screenMode == 5) {
                  // The caption is hidden during a slide, when the region is changing.
                  if (!sliding) {
                     countryNameLabel.draw(gl, alpha);
                  }
                  if (screenMode == 6) {
                     drawFlagList(gl, alpha);
                  }
               }
               if (screenMode == 5 || screenMode == 8) {
                  // automatic scrolling of the comment: wait, scroll, then stop
                  switch (scrollState) {
                     case 0:
                        scrollState++;
                        scrollStartTime = currentTime;
                        scrollSpeed = 0.0F;
                        break;
                     case 1:
                        // Auto-scroll waits 3000 ms after entry, then scrolls at 20 pixels per
                        // second until the end of the text stops it.
                        if (currentTime - scrollStartTime > 3000L) {
                           scrollState++;
                           scrollSpeed = 20.0F;
                        }
                        break;
                     case 2:
                        if (scrollSpeed < 1e-05F && scrollSpeed > -1e-05F) {
                           scrollState++;
                        }
                        break;
                     default: {
                        // Any other step, including -1 and the speed of a fling, loses 100 pixels
                        // per second each second, 1.6 per 16 ms frame, until it reaches 0.
                        if (!(scrollSpeed > 1e-05F) && !(scrollSpeed < -1e-05F)) {
                           break;
                        }
                        float step = frameDelta / 1000.0F * 100.0F;
                        if (scrollSpeed > 0.0F) {
                           scrollSpeed -= step;
                           if (scrollSpeed < 0.0F) {
                              scrollSpeed = 0.0F;
                           }
                           break;
                        }
                        scrollSpeed = step + scrollSpeed;
                        if (scrollSpeed > 0.0F) {
                           scrollSpeed = 0.0F;
                        }
                        break;
                     }
                  }
                  if (scrollSpeed > 1e-05F || scrollSpeed < -1e-05F) {
                     float maxScroll = commentText.totalHeight - commentText.visibleHeight;
                     // Movement applies only while scrollY lies within the range; the clamp below
                     // then fixes any overshoot and stops the speed.
                     if (commentText.scrollY >= 0.0F && commentText.scrollY <= maxScroll) {
                        commentText.scrollY += frameDelta * scrollSpeed / 1000.0F;
                     }
                     if (commentText.scrollY <= 0.0F) {
                        commentText.scrollY = 0.0F;
                        scrollSpeed = 0.0F;
                     } else if (commentText.scrollY > maxScroll) {
                        commentText.scrollY = maxScroll;
                        scrollSpeed = 0.0F;
                     }
                  }
                  float margin;
                  float textAreaHeight;
                  float textAreaTop;
                  if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                     margin = screenWidth * 0.0375F * 0.5F;
                     if (screenMode == 5) {
                        textAreaTop = areaTop - margin + screenHeight * 0.106796116F;
                        textAreaHeight = areaHeight - screenHeight * 0.106796116F;
                     } else {
                        textAreaTop = areaTop - margin + screenHeight * 0.1407767F;
                        textAreaHeight = areaHeight - screenHeight * 0.1407767F;
                     }
                  } else {
                     margin = screenWidth * 0.021077283F * 0.5F;
                     if (screenMode == 5) {
                        textAreaTop = areaTop - margin + screenHeight * 0.16814159F;
                        textAreaHeight = areaHeight - screenHeight * 0.16814159F;
                     } else {
                        textAreaTop = areaTop - margin + screenHeight * 0.25663716F;
                        textAreaHeight = areaHeight - screenHeight * 0.25663716F;
                     }
                  }
                  GlobalState.activity.textureAllocator.resultRenderer.drawRoundedFrame(gl, areaLeft + margin, textAreaTop, areaWidth - 2.0F * margin,
                        textAreaHeight, GlobalState.activity.textureAllocator.resultRenderer.textures[3]);
                  commentText.draw(gl, alpha);
                  float barRight = areaLeft + areaWidth - margin;
                  float barTop = textAreaTop + margin;
                  float trackHeight = textAreaHeight - margin;
                  float scrollAlpha = alpha;
                  float visibleHeight = commentText.visibleHeight;
                  float contentHeight = commentText.contentHeight;
                  // scroll bar, only when the text does not fit
                  if (!(visibleHeight >= contentHeight)) {
                     float scrollY = commentText.scrollY;
                     float thumbHeight = trackHeight * visibleHeight / contentHeight;
                     float thumbWidth;
                     float thumbMargin;
                     if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        thumbWidth = screenWidth * 3 / 480.0F;
                        thumbMargin = screenWidth * 4 / 480.0F;
                     } else {
                        thumbWidth = screenWidth * 3 / 854.0F;
                        thumbMargin = screenWidth * 4 / 854.0F;
                     }
                     float thumbX = barRight - thumbMargin - thumbWidth;
                     float thumbY = barTop + visibleHeight * scrollY / contentHeight;
                     FloatBuffer vertices = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder())
                           .asFloatBuffer();
                     vertices.put(0, thumbX);
                     vertices.put(1, thumbY);
                     vertices.put(2, 0.0F);
                     vertices.put(3, thumbX);
                     vertices.put(4, thumbY + thumbHeight);
                     vertices.put(5, 0.0F);
                     vertices.put(6, thumbX + thumbWidth);
                     vertices.put(7, thumbY);
                     vertices.put(8, 0.0F);
                     vertices.put(9, thumbX + thumbWidth);
                     vertices.put(10, thumbHeight + thumbY);
                     vertices.put(11, 0.0F);
                     int scrollBarColor = resources.getColor(R.color.menu_scbar);
                     float thumbRed = Color.red(scrollBarColor) / 255.0F;
                     float thumbGreen = Color.green(scrollBarColor) / 255.0F;
                     float thumbBlue = Color.blue(scrollBarColor) / 255.0F;
                     float thumbAlpha = Color.alpha(scrollBarColor) / 255.0F * scrollAlpha;
                     gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
                     gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                     gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                     gl.glDisable(GL10.GL_TEXTURE_2D);
                     gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                     gl.glDisable(GL10.GL_LIGHTING);
                     gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                     gl.glColor4f(thumbRed, thumbGreen, thumbBlue, thumbAlpha);
                     gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                  }
               }
               if (screenMode == 8) {
                  heritageNameText.draw(gl, alpha);
                  heritageCountryLabel.draw(gl, alpha);
                  photoCreditLabel.draw(gl, alpha);
               }
               drawCommandBar(gl, alpha);
               break;
            }
            case 7: {
               heritageTitleLabel.draw(gl, alpha);
               // The heritage carousel shows its photo credit, name and country over its own
               // panel.
               completeRateLabel.draw(gl, alpha);
               photoCreditLabel.draw(gl, alpha);
               float areaHeight;
               float areaTop;
               if (GlobalState.activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                  areaHeight = screenHeight * 0.1407767F;
                  areaTop = screenHeight * 0.93203884F - areaHeight;
               } else {
                  areaHeight = screenHeight * 0.25663716F;
                  areaTop = screenHeight * 0.8761062F - areaHeight;
               }
               drawColoredQuad(gl, 0.0F, areaTop, screenWidth, areaTop + areaHeight, red, green, blue, barAlpha);
               heritageNameText.draw(gl, alpha);
               heritageCountryLabel.draw(gl, alpha);
               drawCommandBar(gl, alpha);
               break;
            }
            case 9:
               drawCommandBar(gl, alpha);
               helpCountLabel.draw(gl, alpha);
               break;
            default:
               break;
         }
         gl.glPopMatrix();
         if (flashing) {
            // The flash fades over one second.
            flashAlpha -= frameDelta / 1000.0F / 1.0F;
            if (flashAlpha > 1.0F) {
               flashAlpha = 1.0F;
            } else if (flashAlpha <= 0.0F) {
               flashAlpha = 0.0F;
               flashing = false;
            }
            drawColoredQuad(gl, 0.0F, 0.0F, screenWidth, screenHeight, 1.0F, 1.0F, 1.0F, flashAlpha);
         }
         lastFrameTime = currentTime;
      }
   }

   /**
    * Turns a fling into motion for the current mode and returns whether it was taken. Flings on
    * the carousel, except in detail and toward an existing item, set the fling speed; flings on
    * the comment box set the comment scroll speed; vertical grid flings scroll and horizontal ones
    * start a page slide.
    */
   public final boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
      int x = (int) downEvent.getX();
      int y = (int) downEvent.getY() - GlobeRenderer.topOffset;
      switch (screenMode) {
         case 4:
         case 7:
            if (!detailView && (velocityX < 0.0F && carouselIndex < carouselItemCount - 1 || velocityX > 0.0F && carouselIndex > 0)) {
               flinging = true;
               carouselHolding = false;
               // The speed is pixels per second divided by the gesture time in ms, times 0.5,
               // clamped to the maximum. Example: -3000 over 150 ms gives -10 and is clamped to -5
               // rad/s.
               carouselVelocity = velocityX / (upEvent.getEventTime() - downEvent.getEventTime()) * 0.5F;
               if (carouselVelocity > carouselMaxVelocity) {
                  carouselVelocity = carouselMaxVelocity;
               } else if (carouselVelocity < -carouselMaxVelocity) {
                  carouselVelocity = -carouselMaxVelocity;
               }
               return true;
            }
            return false;
         case 5:
         case 8:
            if (touchRects[17].contains(x, y)) {
               // Example: an upward fling of -2000 over 100 ms gives 800 pixels per second of
               // comment scroll.
               scrollSpeed = -velocityY / (upEvent.getEventTime() - downEvent.getEventTime()) * 40.0F;
            }
            // A fling ends any text drag even when it was outside the comment box.
            textDragging = false;
            break;
         case 6:
            if (listReady) {
               if (Math.abs(velocityY) > Math.abs(velocityX)) {
                  // Only a region with more than one page of flags scrolls.
                  if (regionItemCount > columns * rows) {
                     flinging = true;
                     listScrollVelocity = -velocityY / (upEvent.getEventTime() - downEvent.getEventTime()) * 50.0F;
                  }
                  break;
               }
               if (velocityX > 0.0F) {
                  // Horizontal grid flings slide pages like the arrows: rightward to the previous
                  // region.
                  slideVelocity = screenWidth / 0.25F;
               } else {
                  slideVelocity = -screenWidth / 0.25F;
               }
               slideState = 20;
               GlobalState.activity.soundPlayer.play(0);
               break;
            }
            return false;
         default:
            return false;
      }
      return true;
   }

   /**
    * Drops the splash buffers; a later draw of mode 0 would need initLogo again.
    */
   public final void releaseLogo() {
      logoVertices = null;
      logoTexCoords = null;
   }

   /**
    * Handles a tap. In a carousel mode a tap on the centre item opens its detail when the picture
    * is available; the flag carousel also requires it to be standing still. In the grid, a tap
    * inside the list opens the detail of the tapped cell's flag and records its slot.
    */
   public final boolean onSingleTapUp(MotionEvent event) {
      int x = (int) event.getX();
      int y = (int) event.getY() - GlobeRenderer.topOffset;
      boolean handled;
      if (screenMode == 4 && !flinging && Math.abs(carouselVelocity) < 1e-05F && touchRects[13].contains(x, y)
            && GlobalState.activity.gameData.isFlagAvailable(GlobalState.activity.gameData.flagCodes.get(carouselIndex))) {
         nextMode = 5;
         selectedCode = GlobalState.activity.gameData.flagCodes.get(carouselIndex);
         modeChangeRequested = true;
         GlobalState.activity.soundPlayer.play(1);
         // These paths request the mode switch but still report the tap as not handled.
         handled = false;
      } else if (screenMode == 7 && touchRects[13].contains(x, y)
            && GlobalState.activity.gameData.isHeritageAvailable((short) GlobalState.activity.gameData.heritages.get(carouselIndex).id)) {
         nextMode = 8;
         selectedCode = (short) GlobalState.activity.gameData.heritages.get(carouselIndex).id;
         modeChangeRequested = true;
         GlobalState.activity.soundPlayer.play(1);
         handled = false;
      } else {
         if (screenMode == 6 && listReady && y >= listTop && y <= listTop + listHeight) {
            int slot;
            // The loop leaves slot at the first cell whose touch area contains the tap, or at the
            // slot count when none does.
            for (slot = 0; slot < columns * (rows + 2) && !touchRects[slot + 22].contains(x, y); slot++) {
            }
            if (slot < columns * (rows + 2) && firstItemIndex + slot < GlobalState.activity.gameData.regionFlags[regionIndex].size()
                  && GlobalState.activity.gameData.isFlagAvailable(GlobalState.activity.gameData.regionFlags[regionIndex].get(firstItemIndex + slot))) {
               nextMode = 5;
               selectedCode = GlobalState.activity.gameData.regionFlags[regionIndex].get(firstItemIndex + slot);
               selectedSlot = slot;
               modeChangeRequested = true;
               GlobalState.activity.soundPlayer.play(1);
               return true;
            }
         }
         handled = false;
      }
      return handled;
   }

   /**
    * Handles a drag in the current mode. A horizontal carousel drag sets a fling speed, a drag on
    * the comment box moves the text directly, and a vertical grid drag adds to the list scroll
    * speed. Every mode except the default reports the drag as handled.
    */
   public final boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
      boolean handled;
      switch (screenMode) {
         case 4:
         case 7:
            if (!detailView && (distanceX > 0.0F && carouselIndex < carouselItemCount - 1 || distanceX < 0.0F && carouselIndex > 0)) {
               flinging = true;
               carouselHolding = false;
               detailView = false;
               // The drag distance per event becomes speed: 20 pixels to the left gives -2 rad/s,
               // clamped like a fling.
               carouselVelocity = -distanceX * 0.1F;
               if (carouselVelocity > carouselMaxVelocity) {
                  carouselVelocity = carouselMaxVelocity;
               } else if (carouselVelocity < -carouselMaxVelocity) {
                  carouselVelocity = -carouselMaxVelocity;
               }
            }
            handled = true;
            break;
         case 5:
         case 8:
            // The drag starts on its first scroll event, and only inside the comment box.
            if (!textDragging) {
               startTextDrag(downEvent);
            }
            if (textDragging) {
               float scroll = commentText.totalHeight - commentText.visibleHeight;
               float dragDistance = moveEvent.getY() - downEvent.getY();
               // The text follows the finger from where it was at the start: starting at 100 with
               // the finger moved down 40 gives 60, clamped to the scroll range.
               float position = dragStartScroll - dragDistance;
               scrollSpeed = 0.0F;
               if (position < 0.0F) {
                  scroll = 0.0F;
               } else if (!(position > scroll)) {
                  scroll = position;
               }
               commentText.scrollY = scroll;
            }
            handled = true;
            break;
         case 6:
            if (listReady && Math.abs(distanceY) > Math.abs(distanceX) && regionItemCount > columns * rows) {
               flinging = true;
               // A drag against the current motion first cancels it; each event then adds 1.8
               // times its distance, so 10 pixels adds 18 pixels per second.
               if (listScrollVelocity * distanceY < 0.0F) {
                  listScrollVelocity = 0.0F;
               }
               listScrollVelocity = 1.8F * distanceY + listScrollVelocity;
            }
            handled = true;
            break;
         default:
            handled = false;
            break;
      }
      return handled;
   }

   /**
    * Decodes the six fixed images without density scaling, uploads each to a new GL texture, and
    * stores its name in textureIds along with the source image size.
    */
   public final void loadTextures() {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inTargetDensity = 1;
      options.inDensity = 1;
      // Without scaling, the image sizes recorded here are the stored pixel sizes that the texel
      // maths elsewhere expects.
      options.inScaled = false;
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      int[] ids = new int[6];
      for (int i = 0; i < ids.length; i++) {
         ids[i] = GlobalState.activity.textureAllocator.genTexture();
      }
      Bitmap source = null;
      Bitmap texture = null;
      for (int i = 0; i < 6; i++) {
         switch (i) {
            case 1:
               texture = BitmapFactory.decodeResource(resources, R.drawable.button01, options);
               break;
            case 2:
               source = BitmapFactory.decodeResource(resources,
                     resources.getIdentifier("f0", "drawable", GlobalState.activity.getPackageName()), options);
               break;
            case 3:
               source = BitmapFactory.decodeResource(resources, R.drawable.denyu_logo, options);
               break;
            case 4:
               texture = BitmapFactory.decodeResource(resources, R.drawable.arrow, options);
               break;
            case 5:
               texture = BitmapFactory.decodeResource(resources, R.drawable.top_logo, options);
               break;
            default:
               texture = BitmapFactory.decodeResource(resources, R.drawable.set_bar, options);
               break;
         }
         // The slider, button, arrow and title images are uploaded as decoded.
         if (i != 2 && i != 3) {
            textureWidths[i] = texture.getWidth();
            textureHeights[i] = texture.getHeight();
         } else {
            // copy into a power-of-two sized bitmap
            Paint paint = new Paint();
            paint.setFilterBitmap(false);
            Matrix matrix = new Matrix();
            // For the placeholder and the splash logo the source size is recorded, while the copy
            // they are drawn into is padded to powers of two; this gap is why their texture
            // coordinates stop short of 1.
            textureWidths[i] = source.getWidth();
            textureHeights[i] = source.getHeight();
            texture = Bitmap.createBitmap(TextureRenderer.nextPowerOfTwo((int) textureWidths[i]),
                  TextureRenderer.nextPowerOfTwo((int) textureHeights[i]), Bitmap.Config.ARGB_8888);
            new Canvas(texture).drawBitmap(source, matrix, paint);
            source.recycle();
         }
         // The bitmap is released once GLUtils has copied it into the bound texture.
         GlobalState.activity.textureAllocator.bindTexture(ids[i]);
         GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);
         texture.recycle();
         textureIds[i] = ids[i];
      }
   }

   /**
    * Starts a text drag when a detail mode's comment box contains the touch, keeping the scroll
    * position onScroll measures from.
    */
   public final void startTextDrag(MotionEvent event) {
      if ((screenMode == 5 || screenMode == 8) && !textDragging) {
         float touchX = event.getX();
         float touchY = event.getY() - GlobeRenderer.topOffset;
         if (touchRects[17].contains((int) touchX, (int) touchY)) {
            textDragging = true;
            dragStartScroll = commentText.scrollY;
         }
      }
   }

   /**
    * Ends a carousel hold and a text drag; drawCarousel also calls it at either end of the list.
    */
   public final void onTouchUp() {
      if (carouselHolding) {
         carouselHolding = false;
      }
      if (textDragging) {
         textDragging = false;
      }
   }

   /**
    * After a zoom toggle, which sets pressed[16], it renders the zoom button caption for the new
    * state, centred in the width stored by setupButtons, and clears the pressed flag. It does
    * nothing outside the game mode.
    */
   public final void updateZoomButton() {
      float scaledDensity = GlobalState.activity.displayMetrics.scaledDensity;
      String[] captions = {GlobalState.activity.getString(R.string.btn_wide),
            GlobalState.activity.getString(R.string.btn_tele)};
      if (screenMode == 9 && pressed[16]) {
         buttonLabels[2].setFontSize(commandBarFontSize);
         buttonLabels[2].setText(captions[0]);
         buttonLabels[2].setText(captions[1]);
         String caption;
         // While zoomed is on, the button offers the wide caption, otherwise the tele caption.
         if (GlobalState.activity.textureAllocator.globeRenderer.zoomed) {
            caption = captions[0];
         } else {
            caption = captions[1];
         }
         buttonLabels[2].setText(caption);
         float textWidth = buttonLabels[2].width;
         float textHeight = buttonLabels[2].height;
         float buttonX = zoomButtonX;
         float buttonWidth = zoomButtonWidth;
         buttonLabels[2].density = scaledDensity;
         buttonLabels[2].align = 5;
         buttonLabels[2].x = (int) ((buttonWidth - textWidth) / 2.0F + buttonX);
         buttonLabels[2].createTexture(0, (int) (textHeight / 2.0F), commandBarFontSize, resources.getColor(R.color.btn_str_default), caption);
         pressed[16] = false;
      }
   }
}
