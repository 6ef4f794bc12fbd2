/*
 * Contract between the render thread and a scene. The scene supplies the EGL config attributes and
 * does its GL work in the three methods that receive a GL10; release takes no GL handle.
 */
package jp.co.belvadex.android.globes_common;

import javax.microedition.khronos.opengles.GL10;

/**
 * What the render thread drives: resource loading, size changes, frames and teardown.
 */
public interface Renderable
{
	/** The EGL config attribute list to choose a config with. */
	int[] getConfigAttributes();

	void loadResources( GL10 gl );

	void resize( GL10 gl, int width, int height );

	void draw( GL10 gl );

	void release();
}
