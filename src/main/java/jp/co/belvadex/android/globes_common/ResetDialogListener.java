/*
 * On a dialog button click, clears the owner's pressed[15] entry, sets the result renderer's
 * timerCountdown to true, and sets its lastTime to the current uptime.
 */
package jp.co.belvadex.android.globes_common;

import android.content.DialogInterface;
import android.os.SystemClock;

import jp.co.belvadex.android.GlobalState;

// ダイアログボタンのクリックリスナー（ポーズ状態にする）
final class ResetDialogListener implements DialogInterface.OnClickListener
{
	private GameController owner;

	ResetDialogListener( GameController owner )
	{
		this.owner = owner;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		owner.pressed[15] = false;
		GlobalState.activity.textureAllocator.resultRenderer.timerCountdown = true;
		GlobalState.activity.textureAllocator.resultRenderer.lastTime = SystemClock.uptimeMillis();
	}
}
