package jp.co.belvadex.android.globes_common;

/**
 * Base class of the game's data holders.
 */
public abstract class AbstractEntity
{
}
