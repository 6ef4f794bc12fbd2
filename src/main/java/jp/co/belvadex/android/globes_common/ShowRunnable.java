/*
 * Wraps a call to show() on the activity's dialogBuilder in a Runnable, built with its owning
 * GameThread.
 */
package jp.co.belvadex.android.globes_common;

import jp.co.belvadex.android.GlobalState;

final class ShowRunnable implements Runnable {
    private GameThread owner;

    ShowRunnable(final GameThread owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        GlobalState.activity.dialogBuilder.show();
    }
}
