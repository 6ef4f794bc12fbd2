/*
 * Dialog button listener that raises the owning game thread's state by one on every click,
 * whichever button was pressed.
 */
package jp.co.belvadex.android.globes_common;

import android.content.DialogInterface;

final class IncrementClickListener implements DialogInterface.OnClickListener
{
  private GameThread owner;

  IncrementClickListener(GameThread gt)
  {
    owner = gt;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    owner.state++;
  }
}
