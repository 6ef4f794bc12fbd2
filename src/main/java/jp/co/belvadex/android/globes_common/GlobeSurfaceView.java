package jp.co.belvadex.android.globes_common;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Semaphore;

import jp.co.belvadex.android.GlobalState;

/**
 * Surface view driving the GL render thread.
 * @category globes_common
 */
public final class GlobeSurfaceView extends SurfaceView
        implements SurfaceHolder.Callback {

    boolean surfaceReady;
    /**
     * Null until startRendering; pause, resume, focus, surface callbacks and detaching all
     * dereference it.
     */
    private GlRenderThread renderLoop;
    GLProvider glProvider;
    SurfaceHolder holder;


    /**
     * A single permit, so at most one holder at a time.
     */
    static final Semaphore renderSemaphore = new Semaphore( 1 );


    public GlobeSurfaceView(
        Activity screenContext
    ) {
        super( screenContext );

        surfaceReady = true;

        holder = this.getHolder();
        holder.addCallback( this );

        // Deprecated GPU surface type.
        holder.setType( SurfaceHolder.SURFACE_TYPE_GPU );
    }


    public final void
    pauseRendering() {
        renderLoop.pauseRendering();
    }


    public final void
    startRendering(
        Renderable renderer
    ) {
        // Each call creates and starts a new thread; an earlier one is not stopped here.
        renderLoop = new GlRenderThread( this, renderer );
        renderLoop.start();
    }


    public final void
    resumeRendering() {
        renderLoop.resumeRendering();
    }


    @Override
    protected final void
    onDetachedFromWindow() {
        // Stop the render thread before detaching.
        renderLoop.requestExitAndWait();
        super.onDetachedFromWindow();
    }


    @Override
    public final void
    onWindowFocusChanged(
        final boolean hasFocus
    ) {
        // Pass focus events to render thread.
        renderLoop.setHasFocus( hasFocus );
        super.onWindowFocusChanged( hasFocus );
    }


    /**
     * Forward surface changes to the render thread and the game engine.
     */
    @Override
    public final void
    surfaceChanged(
        final SurfaceHolder holder,
        final int format,
        final int w,
        final int h
    ) {
        // Forward size changes to render thread.
        renderLoop.setSize( w, h );

        // Requires GlobalState.activity to be set; the engine is told only once its manager
        // exists.
        ActivityContext engine = GlobalState.activity.gameEngine;
        if ( engine.manager != null ) {
            engine.manager.onSurfaceChanged( holder, format, w, h );
        }
    }


    /**
     * Create a GL rendering surface.
     */
    @Override
    public final void
    surfaceCreated(
        final SurfaceHolder holder
    ) {
        // Restart render thread.
        renderLoop.onResume();
    }


    /**
     * Pause GL rendering when the surface goes away.
     */
    @Override
    public final void
    surfaceDestroyed(
        final SurfaceHolder holder
    ) {
        // Request there be a pause to GL ops.
        renderLoop.onPause();
    }
}
