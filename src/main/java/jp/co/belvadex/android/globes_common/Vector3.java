/*
 * Mutable x, y, z triple that starts at the origin and keeps a reference to its renderer.
 */
package jp.co.belvadex.android.globes_common;

/**
 * Mutable 3-vector.
 * @category globes_common
 */
public final class
Vector3 {
    private GlobeRenderer owner;
    public float x, y, z;

    public Vector3(
        final GlobeRenderer owner
    ) {
        this.owner = owner;
        x = 0;
        y = 0;
        z = 0;
    }
}
