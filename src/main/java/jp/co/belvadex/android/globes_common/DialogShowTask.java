/*
 * Runnable that, when run, shows the dialog held by the global activity's dialog builder.
 */
package jp.co.belvadex.android.globes_common;

import jp.co.belvadex.android.GlobalState;

final class DialogShowTask implements java.lang.Runnable
{
  private GameThread owner;

  DialogShowTask(GameThread gt)
  {
    owner = gt;
  }

  @Override
  public final void run()
  {
    GlobalState.activity.dialogBuilder.show();
  }
}
