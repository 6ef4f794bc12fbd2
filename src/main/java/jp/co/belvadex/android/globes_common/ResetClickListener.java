/*
 * Dialog button listener that sets the owning game thread's state to 0xff on every click,
 * replacing whatever value it held.
 */
package jp.co.belvadex.android.globes_common;

import android.content.DialogInterface;

final class ResetClickListener implements DialogInterface.OnClickListener
{
  private GameThread owner;

  ResetClickListener(GameThread gt)
  {
    owner = gt;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    owner.state = 0xff;
  }
}
