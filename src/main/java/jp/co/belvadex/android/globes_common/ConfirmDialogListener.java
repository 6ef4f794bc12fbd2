/*
 * Handles a dialog button click by marking the game thread's time as up, advancing its state by
 * one and decrementing its help count, then flagging the count change on the owner, clearing its
 * pressed[15] entry and playing sound 6.
 */
package jp.co.belvadex.android.globes_common;

import android.content.DialogInterface;

import jp.co.belvadex.android.GlobalState;

// ダイアログボタンのクリックリスナー
final class ConfirmDialogListener implements DialogInterface.OnClickListener
{
	private GameController owner;

	ConfirmDialogListener( GameController owner )
	{
		this.owner = owner;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		((GameThread)(GlobalState.activity.gameEngine.manager)).timeUp = true;
		((GameThread)(GlobalState.activity.gameEngine.manager)).state++;
		((GameThread)(GlobalState.activity.gameEngine.manager)).helpCount--;
		owner.helpCountChanged = true;
		owner.pressed[15] = false;
		GlobalState.activity.soundPlayer.play( 6 );
	}
}
