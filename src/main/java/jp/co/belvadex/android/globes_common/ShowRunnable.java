package jp.co.belvadex.android.globes_common;

import jp.co.belvadex.android.GlobalState;

/**
 * Runnable that shows the activity's popup dialog when run.
 */
final class ShowRunnable implements Runnable {
    private GlobeView owner;

    ShowRunnable(final GlobeView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        GlobalState.activity.popupDialog.show();
    }
}
