package jp.co.belvadex.android.globes_common;

import android.content.DialogInterface;

import jp.co.belvadex.android.OpenGLActivity2;

// ダイアログボタンのクリックリスナー
final class ConfirmDialogListener implements DialogInterface.OnClickListener
{
	private GameController owner;

	ConfirmDialogListener( GameController owner )
	{
		this.owner = owner;
	}

	/**
	 * Ends the timer, moves GameThread to its next state and uses up one help. gameThread must be
	 * a GameThread, or the cast throws.
	 */
	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		((GameThread)(OpenGLActivity2.Globals.gameThread)).timeUp = true;
		((GameThread)(OpenGLActivity2.Globals.gameThread)).state++;
		((GameThread)(OpenGLActivity2.Globals.gameThread)).helpCount--;
		owner.forceRedraw = true;
		owner.hitPressed[15] = false;
		OpenGLActivity2.soundPlayer.play( 6 );
	}
}
