package jp.co.belvadex.android.globes_common;

import jp.co.belvadex.android.GlobalState;

// ダイアログを表示するRunnable
final class ShowAlertRunnable implements Runnable
{
	private GameController owner;

	ShowAlertRunnable( GameController owner )
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Shows the activity's dialogBuilder, the same dialog ShowPromptRunnable shows.
		GlobalState.activity.dialogBuilder.show();
	}
}
