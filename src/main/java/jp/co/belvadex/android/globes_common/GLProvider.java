package jp.co.belvadex.android.globes_common;

import javax.microedition.khronos.opengles.GL;

/**
 * Supplies the current GL interface.
 * @category globes_common
 */
public interface
GLProvider {

    /**
     * Implementations return the GL interface of the current context.
     */
    public GL getGl();

}
