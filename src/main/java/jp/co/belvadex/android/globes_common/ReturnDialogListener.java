/*
 * On a dialog button click, clears the owner's pressed[14] entry, sets the result renderer's
 * timerCountdown from the owner's wasRunning, and resets its lastTime to the current uptime.
 */
package jp.co.belvadex.android.globes_common;

import android.content.DialogInterface;
import android.os.SystemClock;

import jp.co.belvadex.android.GlobalState;

// ダイアログボタンのクリックリスナー（ポーズ状態を復元する）
final class ReturnDialogListener implements DialogInterface.OnClickListener
{
	private GameController owner;

	ReturnDialogListener( GameController owner )
	{
		this.owner = owner;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		owner.pressed[14] = false;
		GlobalState.activity.textureAllocator.resultRenderer.timerCountdown = owner.wasRunning;
		GlobalState.activity.textureAllocator.resultRenderer.lastTime = SystemClock.uptimeMillis();
	}
}
