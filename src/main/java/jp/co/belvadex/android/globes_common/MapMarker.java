package jp.co.belvadex.android.globes_common;

public final class
MapMarker {
    public byte flags;
    public String label;
    public float x, y;
    public int code;

    /**
     * Markers are equal when their codes match. The argument is cast
     * without a type check.
     */
    @Override
    public final boolean
    equals(
        final Object other
    ) {
        // flags, label, x and y never affect equality; a null argument throws
        // NullPointerException.
        return ((MapMarker)other).code == this.code;
    }
}
