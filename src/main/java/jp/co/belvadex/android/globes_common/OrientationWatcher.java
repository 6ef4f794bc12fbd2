/*
 * Orientation listener tied to a game activity whose callback body is empty, so orientation events
 * reach it but change nothing.
 */
package jp.co.belvadex.android.globes_common;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Orientation change monitor.
 * @category globes_common
 */
final class OrientationWatcher extends OrientationEventListener {

    private OpenGLActivity activity;

    /**
     * The platform listener needs the context to reach the sensor service.
     */
    OrientationWatcher( OpenGLActivity activity, Context context ) {
        super( context );
        this.activity = activity;
    }

    // Orientation changes are ignored.
    @Override
    public final void
    onOrientationChanged(
        final int orientation
    ) {
    }

}
