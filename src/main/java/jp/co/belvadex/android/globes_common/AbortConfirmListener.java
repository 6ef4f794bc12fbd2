/*
 * Click handler for a confirmation dialog. It ignores which button was pressed, so every button it
 * is attached to acts the same. It reaches the game thread through GlobalState rather than through
 * the owner it holds.
 */
package jp.co.belvadex.android.globes_common;

import android.content.DialogInterface;

import jp.co.belvadex.android.GlobalState;

// ダイアログボタンのクリックリスナー（ゲームを中断する）
final class AbortConfirmListener implements DialogInterface.OnClickListener
{
	/**
	 * Controller whose pressed flags are cleared on click.
	 */
	private GameController owner;

	AbortConfirmListener( GameController owner )
	{
		this.owner = owner;
	}

	/**
	 * Ends the game without storing its score: GameThread's state 9500 marks it aborted.
	 */
	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		owner.pressed[14] = false;
		((GameThread)(GlobalState.activity.gameEngine.manager)).state = 9500;
	}
}
