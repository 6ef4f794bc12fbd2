package jp.co.belvadex.android.globes_common;

import jp.co.belvadex.android.GlobalState;

/**
 * Runnable that calls the activity's onRelease when run.
 */
final class DismissRunnable implements Runnable {
    private GameThread owner;

    DismissRunnable(final GameThread owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        GlobalState.activity.onRelease();
    }
}
