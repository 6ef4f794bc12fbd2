/*
 * Runnable that drops the game thread's surface state, sets skipIntro, then requests landscape
 * when the stored screenRotation is 2 and portrait for any other value, and finally zeroes the
 * texture allocator's recorded screen width and height.
 */
package jp.co.belvadex.android.globes_common;

import android.content.pm.ActivityInfo;

import jp.co.belvadex.android.GlobalState;

/**
 * Orientation update task.
 * @category globes_common
 */
final class OrientationResetTask implements Runnable {
    private GameThread gameThread;
    OrientationResetTask( GameThread gameThread ) {
        this.gameThread = gameThread;
    }
    @Override
    public final void
    run() {
        gameThread.onSurfaceDestroyed();
        gameThread.skipIntro = true;
        switch ( GlobalState.activity.gameData.screenRotation ) {
            // Only the value 2 selects landscape; every other value, including unexpected ones,
            // falls through to portrait.
            case 2:
                GlobalState.activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    );
                break;
            default:
                GlobalState.activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    );
                break;
        }
        GlobalState.activity.textureAllocator.screenWidth = GlobalState.activity.textureAllocator.screenHeight = 0;
    }
}
