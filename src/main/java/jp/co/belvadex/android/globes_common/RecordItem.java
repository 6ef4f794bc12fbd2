package jp.co.belvadex.android.globes_common;

// IDで同一性を判定するレコード
public final class RecordItem
{
	public int id;
	public int count;
	public float posX;
	public float posY;
	public String name = "";
	public String label = "";
	public String subtitle = "";
	public byte flag;

	public RecordItem()
	{
	}

	public RecordItem( int id, int count, float posX, float posY )
	{
		this();
		this.id = id;
		this.count = count;
		this.posX = posX;
		this.posY = posY;
	}
	
	/**
	 * Equality uses id only. A null argument throws NullPointerException, and any other type
	 * throws ClassCastException.
	 */
	@Override
	public final boolean equals( Object that )
	{
		return ((RecordItem)that).id == id;
	}
}
