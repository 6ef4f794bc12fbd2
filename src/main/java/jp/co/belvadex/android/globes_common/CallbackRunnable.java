package jp.co.belvadex.android.globes_common;

import jp.co.belvadex.android.GlobalState;

/**
 * Runnable that calls the activity's onPrepare when run.
 */
final class CallbackRunnable implements Runnable {
    private GameThread owner;

    CallbackRunnable(final GameThread owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        GlobalState.activity.onPrepare();
    }
}
