/*
 * Holds one record's id, country code, position, three strings and a difficulty byte; equals
 * compares only ids, so two records with the same id are equal whatever their other fields hold.
 */
package jp.co.belvadex.android.globes_common;

// IDで同一性を判定するレコード
public final class RecordItem
{
	public int id;
	public int countryCode;
	public float posX;
	public float posY;
	public String name = "";
	public String label = "";
	public String subtitle = "";
	public byte difficulty;

	public RecordItem()
	{
	}

	public RecordItem( int id, int countryCode, float posX, float posY )
	{
		this();
		this.id = id;
		this.countryCode = countryCode;
		this.posX = posX;
		this.posY = posY;
	}
	
	@Override
	public final boolean equals( Object that )
	{
		return ((RecordItem)that).id == id;
	}
}
