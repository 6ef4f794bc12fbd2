package jp.co.belvadex.android.globes_common;

import jp.co.belvadex.android.GlobalState;

// ダイアログを表示するRunnable
final class ShowPromptRunnable implements Runnable
{
	private GameController owner;

	ShowPromptRunnable( GameController owner )
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Does the same as ShowAlertRunnable: both show the activity's dialogBuilder.
		GlobalState.activity.dialogBuilder.show();
	}
}
