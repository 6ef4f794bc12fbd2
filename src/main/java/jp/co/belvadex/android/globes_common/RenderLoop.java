package jp.co.belvadex.android.globes_common;

import android.app.Activity;
import android.content.res.Resources;
import android.view.SurfaceHolder;

/**
 * Base thread tracking run flags and surface size.
 * @category globes_common
 */
public class
RenderLoop
extends Thread {

    /** Run flags. */
    public boolean paused, active;

    /** Onscreen dimensions. */
    public int width, height;

    private Activity activity;
    private ActivityContext owner;
    public Resources resources;

    /**
     * owner.activity must be non-null; resources are fetched once here.
     */
    RenderLoop(
        final ActivityContext owner
    ) {
        this.owner = owner;
        this.activity = this.owner.activity;
        this.resources = this.activity.getResources();
        active = false;
        paused = false;
    }


    /**
     * This only clears paused; the thread ends when active is cleared.
     */
    public void
    requestStop() {
        paused = false;
    }


    public void
    onSurfaceChanged(
        final SurfaceHolder holder,
        final int format,
        final int w,
        final int h
    ) {
        // Size is known only after the first surface change; until then both are 0.
        width = w;
        height = h;
    }

    public void
    onSurfaceDestroyed() {
    }

    /**
     * Counterpart of the activity's onPause, which sets paused so that the loop idles.
     */
    public void
    onResume() {
        paused = false;
    }

}
