/*
 * Keeps a global, name-sorted registry of tunable numbers, each held as a float and its int
 * truncation. create registers defaults, load overrides them from XML, and save writes them back.
 * Since create returns an existing entry and load overwrites one, a loaded value wins whichever
 * runs first.
 */
package ru.cylaren.GameEngine;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class CVar
{
	public String name;
	public String summary;
	public float fval;
	public int ival;
	public boolean dontSave = false;

	/**
	 * isLoaded marks values read by load; isEdited marks changes made through set.
	 */
	boolean isLoaded = false;
	boolean isEdited = false;

	static public Map<String, CVar> sCVars = new TreeMap<String, CVar>();

	/**
	 * A taken name returns the existing entry, ignoring the new default and summary; ival
	 * truncates toward zero, so 1.6 gives 1.
	 */
	static public CVar create( String name, float fval, String summary )
	{
		CVar mcVar = sCVars.get( name );
		if( mcVar != null )
		{
			assert mcVar.isLoaded == true;
			return mcVar;
		}
		else
		{
			mcVar = new CVar();
			mcVar.name = name;
			mcVar.fval = fval;
			mcVar.ival = (int)fval;
			mcVar.summary = summary;

			sCVars.put( name, mcVar );
			return mcVar;
		}
	}

	/**
	 * Unknown names are ignored unless assertions are enabled.
	 */
	static public void set( String name, float fval )
	{
		CVar v = sCVars.get( name );
		assert( v != null );
		if( v != null )
		{
			v.isEdited = true;
			v.fval = fval;
			v.ival = (int)fval;
		}
	}

	public void set( int ival )
	{
		this.isEdited = true;
		this.fval = ival;
		this.ival = ival;
	}

	public void set( float fval )
	{
		this.isEdited = true;
		this.fval = fval;
		this.ival = (int)fval;
	}

	/**
	 * Reads float tags by attribute position (0 name, 1 value, 2 summary), the order save writes.
	 * Any tag other than cvars stops reading, and a non-numeric value throws
	 * NumberFormatException.
	 */
	static public void load( XmlPullParser xml_con )
		throws XmlPullParserException, IOException
	{
		xml_con.next();
		int eventType = xml_con.getEventType();

		while( eventType != XmlPullParser.END_DOCUMENT )
		{
			if( eventType == XmlPullParser.START_TAG )
			{
				String s = xml_con.getName();

				if( s.equals( "float" ) )
				{
					String name = xml_con.getAttributeValue( 0 );
					String value = xml_con.getAttributeValue( 1 );
					float fval = Float.valueOf( value.trim() ).floatValue();
					String descr = xml_con.getAttributeValue( 2 );

					CVar v = sCVars.get( name );
					if( v == null )
					{
						v = new CVar();
						sCVars.put( name, v );
					}

					v.name = name;
					v.fval = fval;
					v.ival = (int)fval;
					v.summary = descr;
					v.isLoaded = true;
				}
				else if( s.equals( "cvars" ) )
				{
					// just skip this tag
				}
				else
				{
					assert( false );
					break;
				}
			} 

			eventType = xml_con.next();
		}
	}

	/**
	 * Returns false when the file could not be opened or written.
	 */
	static public boolean save( Context context, String fname, boolean forcePrivate )
	{
		FileOutputStream fileos = null;

		if( forcePrivate )
		{
			try
			{
				fileos = context.openFileOutput( fname, Context.MODE_PRIVATE );

			} catch ( FileNotFoundException e ) { e.printStackTrace(); }
		}
		else
		{
			String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		
			// fname is appended with no separator, so it needs a leading slash such as /cvars.xml.
			File newxmlfile = new File( extStorageDirectory + fname );
			try { newxmlfile.createNewFile(); } catch(IOException e) { }

			try { fileos = new FileOutputStream(newxmlfile); }
			catch ( FileNotFoundException e ) { }
		}

		// Either branch leaves fileos null if opening failed.
		if( fileos == null ) return false;

		// xml start element
		XmlSerializer serializer = Xml.newSerializer();

		try
		{
			serializer.setOutput( fileos, "UTF-8" );
			serializer.startDocument( null, true );
			serializer.setFeature( "http://xmlpull.org/v1/doc/features.html#indent-output", true );
			serializer.startTag( null, "cvars");
	
			Set<Map.Entry<String, CVar>> entries = sCVars.entrySet();
			for( Iterator<Map.Entry<String, CVar>> iter = entries.iterator(); iter.hasNext(); ) 
			{
				Map.Entry<String, CVar> entry = iter.next();
				CVar mCVar = entry.getValue();

				// Skipped entries are absent from the file, so after a load they keep their create
				// defaults.
				if( mCVar.dontSave == true ) continue;

				serializer.startTag( null, "float" );
				serializer.attribute( null, "name", mCVar.name );
				serializer.attribute( null, "value", String.valueOf( mCVar.fval ) );
				serializer.attribute( null, "summary", mCVar.summary );
				serializer.endTag( null, "float" );
			}
			// xml end element
			serializer.endTag(null, "cvars");
			serializer.endDocument();
			serializer.flush();
			fileos.close();

		} catch (IOException e)
		{
			// A write error closes the stream and returns false; the file may be partly written.
			try { fileos.close(); } catch ( IOException e2 ) { }
			return false;
		}
		return true;
	}

}
