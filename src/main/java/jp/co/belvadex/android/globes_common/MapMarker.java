package jp.co.belvadex.android.globes_common;

public final class
MapMarker {
    public byte difficulty;
    public String label;
    public float x, y;
    public int code;

    /**
     * Markers are equal when their codes match.
     */
    @Override
    public final boolean
    equals(
        final Object other
    ) {
        // difficulty, label, x and y never affect equality; null or another type is not equal.
        return (other instanceof MapMarker) && ((MapMarker)other).code == this.code;
    }

    @Override
    public final int
    hashCode() {
        return code;
    }
}
