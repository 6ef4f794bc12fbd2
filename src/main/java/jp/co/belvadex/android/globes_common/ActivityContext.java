/*
 * Plain holder pairing an Android activity with its render loop. The constructor does not set
 * manager, so it stays null until something assigns it.
 */
package jp.co.belvadex.android.globes_common;

import android.app.Activity;

/**
 * Holds the activity and the game loop that runs for it.
 */
public final class ActivityContext
{
	public Activity activity;
	public RenderLoop manager;

	public ActivityContext( final Activity activity )
	{
		this.activity = activity;
	}
}
