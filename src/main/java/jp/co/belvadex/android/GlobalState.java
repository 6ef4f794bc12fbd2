/*
 * Static slots for the running activity and an emulator flag.
 */
package jp.co.belvadex.android;

import jp.co.belvadex.android.globes_common.OpenGLActivity;

public final class GlobalState
{
	public static OpenGLActivity activity;
	public static boolean isEmulator;
}
