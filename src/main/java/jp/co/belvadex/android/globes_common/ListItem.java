package jp.co.belvadex.android.globes_common;

/*------------------------------------------------------------------------------
 * An item with an id, a label and a detail.
 */
public final class ListItem {
	public String label;
	public String description;
	public short itemId;
	public MapMarker detail;

	/**
	 * Constructor.
	 */
	public ListItem(
			short itemId,
			String label
	) {
		this.itemId = itemId;
		this.label = label;
	}

	/**
	 * Constructor.
	 */
	public ListItem(
			short itemId,
			String label,
			String capital
	) {
		// Creates detail first, because the lines below write into it; the two-argument
		// constructor leaves detail null.
		this();
		this.itemId = itemId;
		this.label = label;
		// For example, item 3 gets code 3000. The capital is stored in detail, not in the
		// description field.
		detail.code = itemId * 1000;
		detail.label = capital;
	}

	/**
	 * Constructor.
	 */
	public ListItem() {
		detail = new MapMarker();
	}

	@Override
	public boolean equals(Object object) {
		// Only itemId is compared; null or a non-ListItem argument is not equal.
		return (object instanceof ListItem) && ((ListItem) object).itemId == itemId;
	}

	@Override
	public int hashCode() {
		return itemId;
	}
}
