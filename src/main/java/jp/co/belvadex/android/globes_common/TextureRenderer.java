package jp.co.belvadex.android.globes_common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.co.belvadex.android.GlobalState;
import jp.co.belvadex.android.globes_lite.R;

/*------------------------------------------------------------------------------
 * The main renderer that draws the layers and manages the texture slots.
 */
public final class TextureRenderer implements Renderable {
	// Generic fields.
	private Context context;
	/**
	 * Set from resize() and used by draw() for the gradient projection and vertices.
	 */
	public int screenWidth;
	public int screenHeight;
	public boolean gradientEnabled = false;
	private FloatBuffer vertexBuffer;
	/**
	 * Gradient quad data, created only by a resize() with a positive size; draw() with
	 * gradientEnabled needs them.
	 */
	private FloatBuffer colorBuffer;

	// Decoder options.
	private static BitmapFactory.Options decodeOptions
			= new BitmapFactory.Options();

	// Texture records and slots.
	private RecordHolder[] layers;
	/**
	 * Parallel per-slot arrays indexed by slot number, all sized by initSlots(); a negative
	 * resourceIds entry marks a free slot.
	 */
	private int[] textureIds;
	private int[] textureWidths;
	private int[] textureHeights;
	private boolean[] uploaded;
	private boolean[] loaded;
	private Bitmap[] bitmaps;
	private int[] resourceIds;
	/**
	 * Consumed by loadResources(), which runs on every new GL context.
	 */
	private boolean needsReload;

	// Child renderers.
	public GlobeRenderer globeRenderer = null;
	public ResultRenderer resultRenderer = null;
	public EffectSprite judgeMark = null;
	public GameController gameController = null;

	// The GL context of the last draw or load call.
	private GL10 gl = null;

	/*--------------------------------------------------------------------------
	 * Constructor.
	 */
	public TextureRenderer(
			Activity activity
	) {
		// Parameterize decoder options.
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Equal densities mean no density scaling while decoding. These options are static, so
		// every instance shares them.
		decodeOptions.inTargetDensity = 1;
		decodeOptions.inDensity = 1;

		// Initialize resource slots.
		initSlots();

		// Store the context.
		this.context = activity;
	}

	/*--------------------------------------------------------------------------
	 * Draw the frame.
	 */
	@Override
	public void draw(
			GL10 gl
	) {
		float r;
		float g;
		float b;
		float a;
		int color;

		// Hold the graphics context.
		this.gl = gl;

		// The gradient replaces the colour clear: its quad covers the whole screen, so only depth
		// needs clearing afterwards.
		if (gradientEnabled == true) {
			// Initialize the projection matrix.
			gl.glMatrixMode(GL10.GL_PROJECTION);
			// Top and bottom are swapped, so y grows downwards and screen pixels map to units.
			gl.glLoadIdentity();

			// Set up the orthographic projection.
			gl.glOrthof(
					0.0f, screenWidth,
					screenHeight, 0.0f,
					0.0f, 1.0f
			);

			// Disable the depth test.
			gl.glDisable(GL10.GL_DEPTH_TEST);

			// Disable blending.
			gl.glDisable(GL10.GL_BLEND);

			// Initialize and configure the matrix.
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			// Enable the smooth shading.
			gl.glShadeModel(GL10.GL_SMOOTH);

			// Disable the culling.
			gl.glDisable(GL10.GL_CULL_FACE);

			// Set the vertex pointer.
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

			// Set the color pointer.
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

			// Disable texture coordinates.
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			// Disable the texturing.
			gl.glDisable(GL10.GL_TEXTURE_2D);

			// Disable the normal array.
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

			// Disable the lighting.
			gl.glDisable(GL10.GL_LIGHTING);

			// Render the gradient area.
			gl.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
			// Clears the depth left by the gradient so the layers below start from an empty depth
			// buffer.
			gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
		} else {
			// Get the startup color.
			color = GlobalState.activity.getResources().getColor(
					R.color.bg_startup_logo
			);

			// Get the color components.
			r = Color.red(color) / 255.0f;
			g = Color.green(color) / 255.0f;
			b = Color.blue(color) / 255.0f;
			a = Color.alpha(color) / 255.0f;

			// Set the clearing color.
			gl.glClearColor(r, g, b, a);

			// Clear the color and depth buffer.
			gl.glClear(
					GL10.GL_DEPTH_BUFFER_BIT
					| GL10.GL_COLOR_BUFFER_BIT
			);
		}

		// Later layers draw over earlier ones, so this order sets the stacking.
		if (globeRenderer != null) {
			globeRenderer.drawFrame(gl);
		}

		if (resultRenderer != null) {
			resultRenderer.draw(gl);
		}

		if (gameController != null) {
			gameController.draw(gl);
		}

		if (judgeMark != null) {
			judgeMark.draw(gl);
		}

		// Create a local Paint instance.
		final Paint paint = new Paint();

		// Disable the filtering.
		paint.setFilterBitmap(false);

		// Create a local Matrix instance.
		final Matrix matrix = new Matrix();

		// Get the exclusive lock of the data pool.
		synchronized (this) {
			// Process all slots.
			for (int i = 0; i < resourceIds.length; i++) {
				// Reject the slot that does not have a resource id.
				if (resourceIds[i] < 0) {
					// Free slot; addBitmap() claims it by storing a non-negative id.
					continue;
				}

				// Process the slot that is not uploaded.
				if (uploaded[i] == false) {
					// Create a local integer buffer.
					int[] ids = new int[1];

					final Bitmap bitmap;

					// Read the bitmap.
					if (bitmaps[i] == null) {
						// With no bitmap given, the slot's id is decoded as a resource.
						bitmap = loadBitmap(resourceIds[i]);
					} else {
						bitmap = bitmaps[i];
					}

					// Get the actual texture size.
					final int w = bitmap.getWidth();
					// The bitmap is padded to power-of-two sizes for the texture, e.g. 100×60 goes
					// into a 128×64 canvas at the origin.
					final int h = bitmap.getHeight();

					// Create a canvas bitmap.
					final Bitmap canvas = Bitmap.createBitmap(
							nextPowerOfTwo(w),
							nextPowerOfTwo(h),
							bitmap.getConfig()
					);

					(new Canvas(canvas)).drawBitmap(bitmap, matrix, paint);

					// Create and bind a texture.
					gl.glGenTextures(1, ids, 0);
					// Uploads happen here on the render thread, because the GL context is only
					// current on that thread.
					gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);

					// Register the bitmap.
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, canvas, 0);

					// Release the source bitmap.
					bitmap.recycle();

					// Register the resource id.
					textureIds[i] = ids[0];
					// The source above was recycled, even one passed to addBitmap(), so callers
					// must not use it after upload. These sizes are unpadded.
					textureWidths[i] = w;
					textureHeights[i] = h;

					// Mark the slot as uploaded.
					uploaded[i] = true;

					// Upload only one slot per frame.
					break;
				} else if (loaded[i] == false) {
					// Report the uploaded slot to isLoaded() from now on.
					loaded[i] = true;
				}
			}
		}
	}

	/**
	 * Called when the size of the surface changes.
	 * @param gl         The associated GL interface.
	 * @param newWidth the new width of the drawing surface.
	 * @param newHeight the new height of the drawing surface.
	 */
	@Override
	public void resize(
			GL10 gl,
			int newWidth,
			int newHeight
	) {
		float r;
		float g;
		float b;
		float a;
		int color;

		// Update the screen size.
		screenWidth = newWidth;
		screenHeight = newHeight;

		// Update the configuration.
		GlobalState.activity.configuration
				= GlobalState.activity.getResources().getConfiguration();

		// Apply the rescaling.
		gl.glViewport(
				0, 0,
				newWidth, newHeight
		);

		// A zero size skips all setup, so the gradient buffers stay unset until a positive resize.
		if (newWidth > 0 && newHeight > 0) {
			// Initialize and configure the matrix.
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();

			// Enable the smooth shading.
			gl.glShadeModel(GL10.GL_SMOOTH);

			// Enable and configure the blending.
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(
					GL10.GL_SRC_ALPHA,
					GL10.GL_ONE_MINUS_SRC_ALPHA
			);

			// Apply the pure white.
			gl.glColor4x(65536, 65536, 65536, 65536);

			// Configure the texture wrapping.
			gl.glTexParameterf(
					GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE
			);
			gl.glTexParameterf(
					GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE
			);

			// Set the vertex attribute.
			vertexBuffer = ByteBuffer.allocateDirect(4 * 3 * 4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();

			// Set the color attribute.
			colorBuffer = ByteBuffer.allocateDirect(4 * 4 * 4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();

			// Cache the screen size.
			final float w = screenWidth;
			final float h = screenHeight;

			// Set the vertices of the gradient.
			vertexBuffer.put(0, 0.0f);
			vertexBuffer.put(1, 0.0f);
			vertexBuffer.put(2, 0.0f);
			vertexBuffer.put(3, w);
			vertexBuffer.put(4, 0.0f);
			vertexBuffer.put(5, 0.0f);
			vertexBuffer.put(6, 0.0f);
			vertexBuffer.put(7, h);
			vertexBuffer.put(8, 0.0f);
			vertexBuffer.put(9, w);
			vertexBuffer.put(10, h);
			vertexBuffer.put(11, 0.0f);

			// Set the vertex colors of the gradient.
			color = GlobalState.activity.getResources().getColor(
					R.color.bg_gradation_top
			);
			r = Color.red(color) / 255.0f;
			g = Color.green(color) / 255.0f;
			b = Color.blue(color) / 255.0f;
			a = Color.alpha(color) / 255.0f;
			// The two top vertices get the top colour, and smooth shading blends towards the
			// bottom colour.
			colorBuffer.put(0, r);
			colorBuffer.put(1, g);
			colorBuffer.put(2, b);
			colorBuffer.put(3, a);
			colorBuffer.put(4, r);
			colorBuffer.put(5, g);
			colorBuffer.put(6, b);
			colorBuffer.put(7, a);

			// Set the vertex colors.
			color = GlobalState.activity.getResources().getColor(
					R.color.bg_gradation_bottom
			);
			r = Color.red(color) / 255.0f;
			g = Color.green(color) / 255.0f;
			b = Color.blue(color) / 255.0f;
			a = Color.alpha(color) / 255.0f;
			colorBuffer.put(8, r);
			colorBuffer.put(9, g);
			colorBuffer.put(10, b);
			colorBuffer.put(11, a);
			colorBuffer.put(12, r);
			colorBuffer.put(13, g);
			colorBuffer.put(14, b);
			colorBuffer.put(15, a);

			if (globeRenderer != null) {
				globeRenderer.onSurfaceChanged(newWidth, newHeight);
			}

			if (judgeMark != null) {
				// Update the sprite's screen size.
				judgeMark.screenWidth = newWidth;
				judgeMark.screenHeight = newHeight;

				// The sprite's texture is uploaded again here after the surface has changed.
				if (judgeMark.pendingIndex >= 0) {
					final TextureRenderer renderer
							= GlobalState.activity.textureAllocator;
					final Bitmap bitmap;
					final int id;

					bitmap = renderer.loadBitmap(judgeMark.pendingIndex);
					id = renderer.genTexture();
					// It must be bound first so texImage2D writes into the new texture name.
					renderer.bindTexture(id);

					// Register the bitmap.
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
					bitmap.recycle();

					// Hold the texture id.
					judgeMark.plateTexture = id;
				}
			}

			if (gameController != null) {
				gameController.onSurfaceChanged(newWidth, newHeight);
			}

			if (resultRenderer != null) {
				resultRenderer.setSize(newWidth, newHeight);
			}
		}
	}

	/**
	 * Set up the GL state and load the textures of the records and layers.
	 */
	@Override
	public void loadResources(GL10 gl) {
		// Hold the graphics context.
		this.gl = gl;

		// Fixed state for a new context; loadResources() runs again whenever the context is
		// recreated.
		gl.glHint(
				GL10.GL_PERSPECTIVE_CORRECTION_HINT,
				GL10.GL_NICEST
		);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DITHER);
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

		if (layers != null) {
			// Old handlers are released before any are uploaded again.
			if (needsReload) {
				// Unload textures and vertex buffers.
				for (int i = 0; i < layers.length; i++) {
					layers[i].getHandler().release();
				}
			}

			// Only adjacent layers with the same limit share a texture; e.g. limits 5, 5, 7, 5
			// cause three loads.
			int offset = -1;
			int prevId = -1;

			// Reload textures and vertex buffers if required.
			for (int i = 0; i < layers.length; i++) {
				final int resourceId;

				// Check to use the previous texture or not.
				resourceId = layers[i].getLimit();

				// Reject the same texture.
				if (resourceId != prevId) {
					// Load the texture.
					offset = loadTexture(
							context,
							gl,
							resourceId
					);

					// Cache the texture identifier.
					prevId = resourceId;
				}

				// Store the texture identifier.
				layers[i].setOffset(offset);

				if (needsReload) {
					// Get the buffer handler.
					final VertexBufferObject vbo;
					vbo = layers[i].getHandler();

					// Upload core buffers if necessary.
					if (vbo.isUploaded() == false) {
						vbo.upload(gl);
					}
				}
			}
		}

		// Lighting state is applied after the textures, on the same context.
		if (globeRenderer != null) {
			globeRenderer.loadTextures(gl);
			globeRenderer.applyLighting(gl);
		}

		if (resultRenderer != null) {
			resultRenderer.loadTextures(gl);
		}

		if (judgeMark != null) {
			judgeMark.loadTexture(gl);
		}

		if (gameController != null) {
			gameController.loadTextures();
		}
	}

	/**
	 * Called when the render thread finishes.
	 */
	@Override
	public void release() {
		// Clear the flag of the worker.
		if (GlobalState.activity != null
				&& GlobalState.activity.gameEngine != null
				&& GlobalState.activity.gameEngine.manager != null) {
			// Any link in this chain may be null at teardown.
			GlobalState.activity.gameEngine.manager.active = false;
		}
	}

	/**
	 * Load a resource as a texture.
	 */
	private int loadTexture(
			final Context context,
			final GL10 gl,
			final int resourceId
	) {
		// Declare storages with the default value.
		int textureId = -1;

		// Nothing to do without valid references.
		if (context == null || gl == null) {
			// -1 means no texture was created.
			return textureId;
		}

		// Create a new texture.
		final int[] buffer = new int[1];
		gl.glGenTextures(1, buffer, 0);
		textureId = buffer[0];

		// Link the texture to the state machine.
		gl.glBindTexture(
				GL10.GL_TEXTURE_2D,
				textureId
		);

		// Set the scaling functions.
		gl.glTexParameterf(
				GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST
		);
		// Minification uses a non-mipmap filter because only level 0 is uploaded.
		gl.glTexParameterf(
				GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR
		);

		// Set the clamp-to-edge.
		gl.glTexParameterf(
				GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_S,
				GLES11.GL_CLAMP_TO_EDGE
		);
		gl.glTexParameterf(
				GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_T,
				GLES11.GL_CLAMP_TO_EDGE
		);

		// Set the texture environment.
		gl.glTexEnvf(
				GL10.GL_TEXTURE_ENV,
				GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE
		);

		// Read the resource as a stream.
		final InputStream stream
				= context.getResources()
				.openRawResource(resourceId);

		Bitmap bitmap = null;

		// The stream is closed even if decoding throws, and errors from closing are ignored.
		try {
			// Decode the stream as a bitmap.
			bitmap = BitmapFactory.decodeStream(
					stream,
					null,
					decodeOptions
			);
		} finally {
			// close the stream.
			try {
				stream.close();
			} catch (final IOException ioe) {
			}
		}

		// Pass the loaded bitmap to the GPU.
		GLUtils.texImage2D(
				GL10.GL_TEXTURE_2D,
				0,
				bitmap,
				0
		);

		// Crop rectangle for glDrawTexOES: starting at the bottom row with a negative height flips
		// the image, e.g. 64×32 gives {0, 32, 64, -32}. It is read before the recycle.
		final int[] iBuf = new int[4];
		iBuf[0] = 0;
		iBuf[1] = bitmap.getHeight();
		iBuf[2] = bitmap.getWidth();
		iBuf[3] = -bitmap.getHeight();

		// Release the bitmap.
		bitmap.recycle();

		((GL11) gl).glTexParameteriv(
				GL10.GL_TEXTURE_2D,
				GLES11Ext.GL_TEXTURE_CROP_RECT_OES,
				iBuf,
				0
		);

		// Discard the error state.
		gl.glGetError();

		// Clearing the error here keeps later checks from seeing errors raised by this load.
		return textureId;
	}

	/*--------------------------------------------------------------------------
	 * Draw the texture quad.
	 */
	public static void drawTexturedQuad(
			final GL10 gl,
			final int id,
			final float left,
			final float top,
			final float right,
			final float bottom,
			final float x,
			final float y,
			final float w,
			final float h
	) {
		// Set the vertices.
		final FloatBuffer vertexBuf = ByteBuffer
				.allocateDirect(4 * 3 * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		final FloatBuffer textureBuf = ByteBuffer
				.allocateDirect(4 * 2 * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();

		// Vertices go top-left, bottom-left, top-right, bottom-right to form a strip, and the
		// texture coordinates follow the same order.
		vertexBuf.put(0, x);
		vertexBuf.put(1, y);
		vertexBuf.put(2, 0f);
		vertexBuf.put(3, x);
		vertexBuf.put(4, y + h);
		vertexBuf.put(5, 0f);
		vertexBuf.put(6, x + w);
		vertexBuf.put(7, y);
		vertexBuf.put(8, 0f);
		vertexBuf.put(9, x + w);
		vertexBuf.put(10, y + h);
		vertexBuf.put(11, 0f);

		// Set the texture coordinates of a frame.
		textureBuf.put(0, left);
		textureBuf.put(1, top);
		textureBuf.put(2, left);
		textureBuf.put(3, bottom);
		textureBuf.put(4, right);
		textureBuf.put(5, top);
		textureBuf.put(6, right);
		textureBuf.put(7, bottom);

		// Modulate the texture with the current color.
		gl.glTexEnvf(
				GL10.GL_TEXTURE_ENV,
				GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_MODULATE
		);

		// Bind the texture and set up the arrays.
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Texture, env mode and array state are left as set, so later draws inherit them.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		gl.glVertexPointer(
				3,
				GL10.GL_FLOAT,
				0,
				vertexBuf
		);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glTexCoordPointer(
				2,
				GL10.GL_FLOAT,
				0,
				textureBuf
		);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// The colour array is off, so the current glColor tints the quad rather than the gradient
		// colours.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		// Draw the quad.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Load a bitmap corresponding to a resource id.
	 */
	public Bitmap loadBitmap(
			int resourceId
	) {
		// Get the global resource frame.
		final Resources res = context.getResources();

		// Instantiate the options.
		final BitmapFactory.Options opt
				= new BitmapFactory.Options();

		// Disable the density scaling.
		opt.inTargetDensity = 1;
		// Equal densities plus inScaled false decode at the stored pixel size.
		opt.inDensity = 1;
		opt.inScaled = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// Decode the bitmap.
		return BitmapFactory.decodeResource(
				res,
				resourceId,
				opt
		);
	}

	/**
	 * Initialize the texture resource slots.
	 */
	public void initSlots() {
		// The slot count of 20 is also hard-coded in isLoaded() and releaseSlot() and must match.
		resourceIds = new int[20];
		textureIds = new int[20];
		textureWidths = new int[20];
		textureHeights = new int[20];
		uploaded = new boolean[20];
		loaded = new boolean[20];
		bitmaps = new Bitmap[20];

		for (int i = 0; i < 20; i++) {
			resourceIds[i] = -1;
			uploaded[i] = false;
			loaded[i] = false;
		}
	}

	/**
	 * Release a texture.
	 */
	public void deleteTexture(
			int id
	) {
		// Tidy up a texture.
		if (gl != null) {
			// Does nothing until a draw or load call has supplied a GL context.
			int[] buf = new int[1];
			buf[0] = id;
			gl.glDeleteTextures(1, buf, 0);
		}
	}

	/**
	 * Return a power of two.
	 */
	public static int nextPowerOfTwo(
			final int src
	) {
		// Declare the storage.
		int dst;
		int x;

		// Get the first 2^(n + 1).
		x = 1;

		// Doubles once per significant bit, e.g. 100 has 7 bits, giving 128.
		for (dst = src; dst > 0; dst /= 2) {
			x *= 2;
		}

		// Exact powers keep their value, e.g. 64 gives 128 and is reduced to 64. Zero and negative
		// input give 1. Valid only for src up to 2^30.
		if (src * 2 == x) {
			x = src;
		}

		// Return the power of two.
		return x;
	}

	/**
	 * Check whether a texture resource has been loaded successfully.
	 */
	public boolean isLoaded(int id) {
		// Declare the storage.
		boolean value = false;

		// loaded[] turns true on a draw after the upload, and only once the loop passes every
		// lower slot, because an upload ends that pass. Out-of-range ids return false.
		if (id >= 0 && id < 20) {
			// Get the status of the slot.
			value = loaded[id];
		}

		// Return the value.
		return value;
	}

	/**
	 * Get the information of a texture resource.
	 */
	public boolean getTextureInfo(
			int id,
			int[] info
	) {
		// Declare the storage.
		boolean valid;

		// Get the availability.
		valid = isLoaded(id);

		if (valid == true) {
			// Return the texture information.
			info[0] = resourceIds[id];
			// info needs at least four entries and is written only when loaded: resource id,
			// texture id, width, height.
			info[1] = textureIds[id];
			info[2] = textureWidths[id];
			info[3] = textureHeights[id];
		}

		// Return the status.
		return valid;
	}

	public int addBitmap(
			int id,
			Bitmap src
	) {
		// -1 when all slots are taken. A negative id would leave the slot looking free.
		int index = -1;

		synchronized (this) {
			for (int i = 0; i < resourceIds.length; i++) {
				if (resourceIds[i] < 0
						&& uploaded[i] == false
						&& loaded[i] == false) {
					// A null bitmap makes draw() decode the resource id instead.
					if (src != null) {
						bitmaps[i] = src;
					} else {
						bitmaps[i] = null;
					}

					resourceIds[i] = id;

					index = i;
					break;
				}
			}
		}

		return index;
	}

	public void releaseSlot(int id) {
		if (id >= 0 && id < 20) {
			synchronized (this) {
				// The GL texture is not deleted here; use deleteTexture() for that.
				resourceIds[id] = -1;
				uploaded[id] = false;
				loaded[id] = false;
				bitmaps[id] = null;
			}
		}
	}

	/**
	 * Free every texture slot when a game ends.
	 */
	public void dismiss() {
		for (int i = 0; i < 20; i++) {
			releaseSlot(i);
		}
	}

	@Override
	public int[] getConfigAttributes() {
		// EGL config attributes asking for a 16-bit depth buffer, ended by EGL_NONE.
		return new int[] {
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_NONE
		};
	}

	/**
	 * Generate a new texture name.
	 */
	public int genTexture() {
		// Create a local buffer.
		int[] buf = {-1};

		// Returns -1 when no GL context has been seen yet.
		if (gl != null) {
			gl.glGenTextures(
					1,
					buf,
					0
			);
		}

		// Return the new texture id.
		return buf[0];
	}

	/**
	 * Call the texture binder.
	 */
	public void bindTexture(int id) {
		// Requires gl to be set by an earlier draw or loadResources().
		gl.glBindTexture(
				GL10.GL_TEXTURE_2D,
				id
		);
	}

	/**
	 * Queue to reload textures and vertex buffers.
	 */
	public void requestReload() {
		// Queue to reload resources.
		needsReload = true;
	}
}
