/*
 * Parses two tab-separated raw tables at construction into country and heritage master lists and
 * per-region code lists. It then sizes the collection arrays from the row counts and resets
 * everything to defaults. The collections are zero-terminated short arrays one slot longer than
 * the number of items, so even a full collection still ends in 0. contains stops at the first 0,
 * and add fills the first 0 slot. Resources are read through context, so the context must be
 * usable when the constructor runs.
 */
package jp.co.belvadex.android.globes_common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.belvadex.android.globes_lite.R;

/**
 * The save data (settings, collected flags and heritage sites, best scores), which
 * OpenGLActivity reads from and writes to fileName, and the master data of countries and
 * heritage sites, loaded from res/raw when this is created.
 */
public final class CountryData
{
	public Context context;
	public String fileName;

	/** Globe texture: 0 map, 1 photo. */
	public byte textureMode;
	public boolean soundEnabled;
	/** 1 portrait, 2 landscape. */
	public byte screenRotation;
	/** Codes of the collected flags and heritage sites; a 0 entry ends each list. */
	public short[] flagCollected;
	public short[] heritageCollected;
	public int capitalBest;
	public int heritageBest;

	/** One ListItem per country: itemId code, label name, description comment, detail capital. */
	public List<ListItem> countryList = new ArrayList<ListItem>();
	/** The countries of the heritage sites, looked up by code to name a site's country. */
	public List<ListItem> heritageCountries = new ArrayList<ListItem>();
	/** Codes of the countries that have a flag. */
	public List<Short> flagCodes = new ArrayList<Short>();
	/** Country codes per region 1 to 18; entry 0 stays empty. */
	public List<Short>[] regionFlags;
	/** One RecordItem per heritage site: id code, count country code, posX/posY position. */
	public List<RecordItem> heritages = new ArrayList<RecordItem>();

	@SuppressWarnings( "unchecked" )
	public CountryData( Context context, String fileName )
	{
		this.context = context;
		this.fileName = fileName;

		// There are 19 slots so the region column can index the array directly. A region value
		// above 18 or below 0 throws ArrayIndexOutOfBoundsException during construction.
		regionFlags = new List[ 19 ];
		for ( int i = 0; i < regionFlags.length; i++ )
			regionFlags[ i ] = new ArrayList<Short>();

		// countries.tsv: code, name, capital, latitude, longitude, region, difficulty, comment
		for ( String[] values : readTable( R.raw.countries ) )
		{
			// Every column is parsed eagerly, so a malformed number or a row with fewer than 8
			// columns aborts construction with an exception.
			short code = Short.parseShort( values[ 0 ] );
			// The three-argument constructor puts the capital into detail.label.
			ListItem country = new ListItem( code, values[ 1 ], values[ 2 ] );
			country.description = values[ 7 ];
			// detail.x holds the latitude and detail.y the longitude. The gallery turns the globe
			// to pitch = x and yaw = -y for the country shown.
			country.detail.x = Float.parseFloat( values[ 3 ] );
			country.detail.y = Float.parseFloat( values[ 4 ] );
			country.detail.difficulty = Byte.parseByte( values[ 6 ] );
			countryList.add( country );
			// Every country row counts as having a flag, so flagCodes follows countryList order
			// one-to-one.
			flagCodes.add( code );
			regionFlags[ Integer.parseInt( values[ 5 ] ) ].add( code );
		}

		// heritage.tsv: code, country code, name, latitude, longitude, difficulty, description,
		// photo credit
		for ( String[] values : readTable( R.raw.heritage ) )
		{
			RecordItem heritage = new RecordItem( Integer.parseInt( values[ 0 ] ), Integer.parseInt( values[ 1 ] ),
					Float.parseFloat( values[ 3 ] ), Float.parseFloat( values[ 4 ] ) );
			heritage.name = values[ 2 ];
			heritage.difficulty = Byte.parseByte( values[ 5 ] );
			heritage.label = values[ 6 ];
			heritage.subtitle = values[ 7 ];
			heritages.add( heritage );

			// A bare ListItem with only itemId set serves as the search key. indexOf finds a row
			// with it only if ListItem.equals matches on itemId alone.
			ListItem country = new ListItem();
			country.itemId = (short) heritage.countryCode;
			int position = countryList.indexOf( country );
			// A site whose country code is not in countryList stays in heritages but adds no
			// country. Repeat countries are skipped, so heritageCountries keeps the order of first
			// appearance.
			if ( position >= 0 && heritageCountries.indexOf( country ) < 0 )
				heritageCountries.add( countryList.get( position ) );
		}

		// One extra slot keeps a terminating 0 even when every item is collected; 193 countries
		// give 194 slots.
		flagCollected = new short[ countryList.size() + 1 ];
		heritageCollected = new short[ heritages.size() + 1 ];
		// clear also sets the default settings, so a fresh object looks like a new save until one
		// is read in.
		clear();
	}

	/** Reads a UTF-8 tab-separated raw resource, one array of columns per line. */
	private List<String[]> readTable( int resourceId )
	{
		List<String[]> rows = new ArrayList<String[]>();
		try
		{
			BufferedReader reader = new BufferedReader( new InputStreamReader(
					context.getResources().openRawResource( resourceId ), "UTF-8" ) );
			try
			{
				String line;
				while ( ( line = reader.readLine() ) != null )
				{
					// Blank lines are skipped. The -1 limit keeps trailing empty columns, so a row
					// whose last column is empty still yields all its columns.
					if ( line.length() > 0 )
						rows.add( line.split( "\t", -1 ) );
				}
			}
			finally
			{
				// Closing in finally releases the resource stream even when a read fails.
				reader.close();
			}
		}
		catch ( IOException exception )
		{
			// A read failure is rethrown unchecked, so the constructor fails outright instead of
			// returning with partial tables.
			throw new RuntimeException( exception );
		}
		return rows;
	}

	/** Resets the settings to their defaults and erases the collections and best scores. */
	public void clear()
	{
		textureMode = 0;
		soundEnabled = true;
		screenRotation = 1;
		// Delegates so that collections and scores are reset the same way whether or not the
		// settings are reset too.
		clearSelection();
	}

	/** Erases the collected flags and heritage sites and the best scores. */
	public void clearSelection()
	{
		// Zero-filling the whole array, spare last slot included, empties both lists because 0 is
		// the terminator.
		Arrays.fill( flagCollected, (short) 0 );
		Arrays.fill( heritageCollected, (short) 0 );
		capitalBest = 0;
		heritageBest = 0;
	}

	public boolean isFlagAvailable( short code )
	{
		return contains( flagCollected, code );
	}

	public boolean isHeritageAvailable( short code )
	{
		return contains( heritageCollected, code );
	}

	/** Adds a flag to the collection, unless it is already there or the list is full. */
	public void addUn( short code )
	{
		add( flagCollected, code );
	}

	/** Adds a heritage site to the collection, unless it is already there or the list is full. */
	public void addHeritage( short code )
	{
		add( heritageCollected, code );
	}

	private static boolean contains( short[] list, short code )
	{
		// The scan stops at the first 0, so code 0 is never reported as collected.
		for ( int i = 0; i < list.length && list[ i ] != 0; i++ )
		{
			if ( list[ i ] == code )
				return true;
		}
		return false;
	}

	/**
	 * Scans only indices 0 to length - 2 and returns early on a duplicate or at the first 0 slot.
	 * If every scanned slot holds another code, the new code is dropped silently. Example: [156,
	 * 0, 0] plus 392 gives [156, 392, 0]; adding 410 then finds no free slot below the last and
	 * leaves the array unchanged.
	 */
	private static void add( short[] list, short code )
	{
		// The last entry stays 0, so the list always ends with one.
		for ( int i = 0; i < list.length - 1; i++ )
		{
			if ( list[ i ] == code )
				return;
			if ( list[ i ] == 0 )
			{
				list[ i ] = code;
				return;
			}
		}
	}
}
