package jp.co.belvadex.android.globes_common;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

import jp.co.belvadex.android.GlobalState;

/*------------------------------------------------------------------------------
 * The GL rendering thread.
 */
final class GlRenderThread extends Thread {
	// References to the surface instance in the outer class.
	private GlobeSurfaceView view;
	private Renderable renderer;

	// The event loop.
	private boolean exited = false;
	private boolean hasFocus;
	private boolean ready;
	private boolean paused;
	private boolean rendering;
	private int width = 0;
	private int height = 0;
	private Runnable pendingEvent;
	private EglHelper eglHelper;

	/**
	 * Constructor.
	 */
	GlRenderThread(
			GlobeSurfaceView view,
			Renderable renderer
	) {
		super();
		this.view = view;
		this.renderer = renderer;
		setName("GLThread");
	}

	/*--------------------------------------------------------------------------
	 * Determine whether a wait is required.
	 */
	private boolean shouldWait() {
		// After exit it never waits, so the loop can reach its break.
		if (exited == false) {
			return paused || (!hasFocus || !ready) || rendering;
		} else {
			return false;
		}
	}

	/**
	 * The thread main.
	 */
	@Override
	public void run() {
		try {
			// Acquire the render semaphore.
			try {
				// Only one render thread holds GL at a time; the finally below releases it on
				// every path.
				GlobeSurfaceView.renderSemaphore.acquire();
			} catch (final InterruptedException ie) {
				return;
			}

			try {
				// Create an instance of the rendering sub system.
				eglHelper = new EglHelper(view);

				// Retrieve the EGL config attributes.
				final int[] configAttribs = renderer.getConfigAttributes();

				// Initialize the instance.
				eglHelper.init(configAttribs);

				// Kick a resize on initiation.
				boolean resized = true;

				// Kick a texture loading on initiation.
				boolean needsLoad = true;

				// The GL graphics context.
				GL10 gl = null;

				// Thread main loop.
				while (!exited) {
					// Create local marker.
					boolean contextDestroyed = false;
					boolean recreateSurface;
					int width;
					int height;

					// Get the exclusive lock.
					synchronized (this) {
						if (pendingEvent != null) {
							// Runs on the render thread while holding the lock.
							pendingEvent.run();
						}

						// Destroy the EGL context while paused.
						if (paused) {
							// Pausing drops the context, so textures die with it; the flag forces
							// re-init, a new surface and a reload after waking.
							eglHelper.destroy();
							contextDestroyed = true;
						}

						// Determine if the wait is required.
						if (shouldWait()) {
							// The loop rechecks the condition after each wake-up, including
							// spurious ones.
							while (shouldWait() == true) {
								wait();
							}
						}

						// Finish on exit.
						if (exited) {
							break;
						}

						// Determine whether to recreate a surface.
						recreateSurface = view.surfaceReady;

						// Get the size information.
						width = this.width;
						height = this.height;

						// Reset the flag.
						view.surfaceReady = false;
					}

					// Recreate a surface.
					if (contextDestroyed == true) {
						eglHelper.init(configAttribs);
						recreateSurface = true;
						needsLoad = true;
					}

					// Take a handle to the new surface.
					if (recreateSurface == true) {
						// The master EGL interface.
						EGL10 egl;

						// Take a handle to the EGL interface.
						egl = eglHelper.egl;

						// Delete the current surface.
						if (eglHelper.eglSurface != null) {
							// The surface is unbound before it is destroyed.
							egl.eglMakeCurrent(
									eglHelper.eglDisplay,
									EGL10.EGL_NO_SURFACE,
									EGL10.EGL_NO_SURFACE,
									EGL10.EGL_NO_CONTEXT
							);

							egl.eglDestroySurface(
									eglHelper.eglDisplay,
									eglHelper.eglSurface
							);
						}

						// Create an EGL surface.
						eglHelper.eglSurface = egl.eglCreateWindowSurface(
								eglHelper.eglDisplay,
								eglHelper.eglConfig,
								view.holder,
								null
						);

						// Complete on failure.
						if (eglHelper.eglSurface == EGL10.EGL_NO_SURFACE) {
							gl = null;
						} else {
							// Apply the surface to the renderer.
							if (egl.eglMakeCurrent(
										eglHelper.eglDisplay,
										eglHelper.eglSurface,
										eglHelper.eglSurface,
										eglHelper.eglContext
									) == false) {
								gl = null;
							} else {
								gl = (GL10) eglHelper.eglContext.getGL();

								if (eglHelper.owner.glProvider != null) {
									gl = (GL10) eglHelper.owner.glProvider.getGl();
								}
							}
						}

						// Resize on the new surface.
						resized = true;
					}

					// Load the textures.
					if (needsLoad == true) {
						// Order matters: resize() builds the buffers that draw() uses, and both
						// need the loaded resources.
						renderer.loadResources(gl);
						needsLoad = false;
					}

					// Use a new surface size.
					if (resized == true) {
						renderer.resize(gl, width, height);
						resized = false;
					}

					// Render the scene.
					if (width > 0 && height > 0) {
						renderer.draw(gl);

						eglHelper.egl.eglSwapBuffers(
								eglHelper.eglDisplay,
								eglHelper.eglSurface
						);

						eglHelper.egl.eglGetError();
					}
				}

				// Release the renderer.
				if (gl != null) {
					// Called only if a context was ever obtained.
					renderer.release();
				}

				// Release the sound player.
				GlobalState.activity.soundPlayer.release();

				// Tidy up.
				eglHelper.destroy();
				return;
			} catch (InterruptedException e) {
			}
		} finally {
			GlobeSurfaceView.renderSemaphore.release();
		}
	}

	/**
	 * Wake up the main event loop.
	 */
	public void onResume() {
		// Enter the exclusive block.
		synchronized (this) {
			// Resume and redraw.
			ready = true;
			// Only the first half of waking; the loop also needs a surface and no pause.
			rendering = false;

			// Notify the event loop of the change.
			notify();
		}
	}

	/**
	 * Set the screen size.
	 */
	public void setSize(
			int newWidth,
			int newHeight
	) {
		synchronized (this) {
			// Reset the screen size.
			width = newWidth;
			height = newHeight;

			// Flush the surface later.
			view.surfaceReady = true;
		}
	}

	/**
	 * Sets whether the window has focus; the thread renders only while it has.
	 */
	public void setHasFocus(
			boolean newHasFocus
	) {
		synchronized (this) {
			// Mark the code region.
			hasFocus = newHasFocus;

			// Inform the thread of the status change.
			if (hasFocus) {
				// Only true notifies; false takes effect at the next wait check.
				notify();
			}
		}
	}

	/**
	 * Stop the main runner.
	 */
	public void onPause() {
		synchronized (this) {
			// Pause the runner.
			ready = false;

			// Notify the event loop of the change.
			notify();
		}
	}

	/**
	 * Pause rendering.
	 */
	public void pauseRendering() {
		// Mark the code region.
		synchronized (this) {
			// Raise the flag.
			paused = true;
		}
	}

	/**
	 * Resume rendering.
	 */
	public void resumeRendering() {
		// Mark the code region.
		synchronized (this) {
			// Clear the flag.
			paused = false;

			// Notify the event loop of the change.
			notify();
		}
	}

	/**
	 * Request exiting the main event loop and
	 * block until complete.
	 */
	public void requestExitAndWait() {
		// Mark the code region.
		synchronized (this) {
			// Raise the flag.
			exited = true;

			// Notify the event loop of the change.
			notify();
		}

		// Wait for the thread to finish.
		try {
			// Must not run on the render thread itself, or join would block forever.
			join();
		} catch (final InterruptedException interruptedException) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
	}
}
