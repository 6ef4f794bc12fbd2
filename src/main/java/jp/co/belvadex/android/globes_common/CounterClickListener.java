package jp.co.belvadex.android.globes_common;

import android.content.DialogInterface;

/**
 * Dialog button listener that advances the game thread's state counter.
 * @category globes_common
 */
final class CounterClickListener implements DialogInterface.OnClickListener {
    private GameThread host;
    CounterClickListener( GameThread host ) {
        this.host = host;
    }
    @Override
    public final void
    onClick(
        DialogInterface dialog,
        int which
    ) {
        // Any button advances the counter by exactly one; which button was pressed is ignored.
        host.state++;
    }
}
