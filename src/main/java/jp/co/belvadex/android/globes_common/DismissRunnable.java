package jp.co.belvadex.android.globes_common;

import jp.co.belvadex.android.GlobalState;

/**
 * Runnable that dismisses the activity's dialog when run.
 */
final class DismissRunnable implements Runnable {
    private GlobeView owner;

    DismissRunnable(final GlobeView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        GlobalState.activity.dismissDialog();
    }
}
