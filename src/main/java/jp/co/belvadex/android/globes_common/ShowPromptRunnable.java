package jp.co.belvadex.android.globes_common;

import jp.co.belvadex.android.OpenGLActivity2;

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
		// Does the same as ShowAlertRunnable: both show OpenGLActivity2.PopupDialog.
		OpenGLActivity2.PopupDialog.show();
	}
}
