/*
 * Parses XML atlas resources into Fragment records (texture slots plus a pixel rectangle and
 * offsets) and Anim records (fragment index lists), each Anim keyed by its resource id. mTexLib
 * must be set and addTexture must map atlas names before addResource runs. Each addResource
 * appends to the mFragments_ staging list, and stopAddResouces then freezes it into the mFragments
 * array that frame indices point into.
 */
package ru.cylaren.GameEngine;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnimationMgr
{
	public static class Fragment
	{
		public TextureData tex;
		public TextureData tex2;
		public float x1, y1, u1, v1;
		public float x2, y2, u2, v2;
	}
	
	public Fragment[] mFragments;
	/**
	 * Indices into this list become Anim frame numbers, so entries must keep insertion order.
	 */
	ArrayList<Fragment> mFragments_ = new ArrayList<Fragment>();

	TextureCache mTexLib;

	public static class Anim
	{
		public int[] frames;
	}

	protected static final int MAX_NUM_ANIM = 128;

	ObjectList mAnims = new ObjectList( MAX_NUM_ANIM );
	HashMap<Integer, Anim> mAnimsMap = new HashMap<Integer, Anim>(); // по номеру ресурса (для получения номера менеджер анимации)
	HashMap<String, Integer> mTextures = new HashMap<String, Integer>(); // по имени атласа (для получения id текстуры по ресурсу)

	public void addTexture(String name, int id)
	{
		mTextures.put( name, id );
	}
	
	String packageName;
	/**
	 * Checked on every atlas tag together with mTexLib.glVersion; 1 makes atlases try raw ETC1
	 * resources first.
	 */
	private static CVar vETC1 = CVar.create( "ETC1", 1, "etc1 compression (0,1)" );

	AnimationMgr(String packageName_)
	{
		packageName = packageName_;
	}

	public Anim getAnim(int animName)
	{
		return mAnimsMap.get( animName );
	}

	/**
	 * The frame list gathered over the whole document goes to the last Anim created. Before Root
	 * or TextureAtlas, the first unknown tag ends parsing.
	 */
	public void addResource( int resName, Resources res )
		throws XmlPullParserException, IOException
	{
		XmlResourceParser xml_con = res.getXml( resName );
	
		int eventType;
		Anim anim = null;
		TextureData tex = null;
		TextureData tex2 = null;
		ArrayList<Integer> frames = new ArrayList<Integer>();

		boolean docStart = true;
		xml_con.next();
		eventType = xml_con.getEventType();

		while( eventType != XmlPullParser.END_DOCUMENT )
		{
			if( eventType == XmlPullParser.START_TAG )
			{
				String s = xml_con.getName();

				// Frag reads the rectangle from attributes 0-3 and offsets from 4-7 by position,
				// and it is not added to frames.
				if( s.equals( "Frag" ) )
				{
					Fragment frame = new Fragment();
					frame.tex = tex;
					frame.tex2 = tex2;

					frame.u1 = xml_con.getAttributeIntValue( 0, 0 );
					frame.v1 = xml_con.getAttributeIntValue( 1, 0 );
					frame.u2 = xml_con.getAttributeIntValue( 2, 1 );
					frame.v2 = xml_con.getAttributeIntValue( 3, 1 );

					// Offsets are stored negated; createMemBuf adds the rectangle size to them to
					// find the quad's far edge.
					frame.x1 = -xml_con.getAttributeIntValue( 4, 0 );
					frame.y1 = -xml_con.getAttributeIntValue( 5, 0 );
					frame.x2 = xml_con.getAttributeIntValue( 6, 0 );
					// A 0 frame size makes createMemBuf scale by the rectangle's own size.
					frame.y2 = xml_con.getAttributeIntValue( 7, 0 ); // !Important 0 not 1

					boolean noAlpha = xml_con.getAttributeBooleanValue( 8, false );
					if( noAlpha )
						frame.tex2 = null;

					mFragments_.add( frame );	
				}
				else if( s.equals( "Anim" ) )
				{
					anim = new Anim();

					int nattr = xml_con.getAttributeCount();
				
					// Every attribute becomes a frame index, and a non-integer one gives -1.
					for( int k = 0; k < nattr; k++ )
						frames.add( xml_con.getAttributeIntValue( k, -1 ));

					mAnimsMap.put( resName, anim );
					mAnims.add( anim );
				}
				else if( s.equals( "Atlas" ))
				{
					String texName = xml_con.getAttributeValue( 0 );
					// hero.png becomes hero; a name with no dot makes indexOf return -1 and
					// substring throw.
					texName = texName.substring( 0, texName.indexOf( "." ) );

					Integer k = null;

					// The colour data comes from the raw resource named after the atlas, and the
					// alpha data from texName_alpha, kept in tex2.
					if( mTexLib.glVersion == 2 && vETC1.ival == 1 )
					{
						k = res.getIdentifier( texName, "raw", packageName );
						if( k != null && k != 0 )
						{
							tex = mTexLib.acquireEtcSlot( k );
							tex2 = mTexLib.acquireEtcSlot( res.getIdentifier( texName+"_alpha", "raw", packageName ) );
						}
					}

					// Uses the PNG id from addTexture when ETC1 is off or no raw resource exists.
					if( k == null || k == 0 )
					{
						k = mTextures.get( texName );
						tex = mTexLib.acquireSlot( k );
						tex2 = null;
					}

				}
				else if( s.equals( "Root" ) ){ docStart = false; }
				else if( s.equals( "SubTexture" ) )
				{
					Fragment frame = new Fragment();
					frame.tex = tex;
					frame.tex2 = tex2;

					// SubTexture skips attribute 0, reading the rectangle from 1-4 and offsets
					// from 5-8.
					frame.u1 = xml_con.getAttributeIntValue( 1, 0 );
					frame.v1 = xml_con.getAttributeIntValue( 2, 0 );
					frame.u2 = xml_con.getAttributeIntValue( 3, 1 );
					frame.v2 = xml_con.getAttributeIntValue( 4, 1 );

					frame.x1 = -xml_con.getAttributeIntValue( 5, 0 );
					frame.y1 = -xml_con.getAttributeIntValue( 6, 0 );
					frame.x2 = xml_con.getAttributeIntValue( 7, 0 );
					frame.y2 = xml_con.getAttributeIntValue( 8, 0 ); // !Important 0 not 1

					mFragments_.add( frame );	
					frames.add( mFragments_.size() - 1 );

				} else if( s.equals( "TextureAtlas" ) )
				{
					// Ends the preamble, so later unknown tags are ignored.
					docStart = false;

					String texName = xml_con.getAttributeValue( 0 );
					anim = new Anim();

					texName = texName.substring( 0, texName.indexOf( "." ) );

					Integer k = null;
					if( mTexLib.glVersion == 2 && vETC1.ival == 1 )
					{
						k = res.getIdentifier( texName, "raw", packageName );
						if( k != null && k != 0 )
						{
							tex = mTexLib.acquireEtcSlot( k );
							tex2 = mTexLib.acquireEtcSlot( res.getIdentifier( texName+"_alpha", "raw", packageName ) );
						}
					}

					if( k == null || k == 0 )
					{
						k = mTextures.get( texName );
						if( k == null )
						{
							DebugLog.e("INIT", "No Png!!! " + texName);
						}
						tex = mTexLib.acquireSlot( k );
						tex2 = null;
					}
				}
				else if( docStart )
				{
					// пропускаем прочий мусор перед и после полезной части
					break;
				}
			} else if( eventType == XmlPullParser.END_TAG )
			{
				String s = xml_con.getName();

				if( s.equals( "TextureAtlas" ))
				{
					mAnimsMap.put( resName, anim );
					mAnims.add( anim );
				}
			} 

			eventType = xml_con.next();
		}
		xml_con.close();

		// Frames collected while anim is still null are dropped with the local list.
		if( anim != null )
		{
			anim.frames = new int[ frames.size()];

			for( int i = 0; i < frames.size(); i++ )
				anim.frames[i] = frames.get( i );
	
			frames.clear();
		}
	}

	/**
	 * Must run after every addResource and before createMemBuf; a second call with nothing added
	 * leaves mFragments empty.
	 */
	public void stopAddResouces()
	{
		mFragments = new Fragment[ mFragments_.size()]; 
		for( int i = 0; i < mFragments_.size(); i++ )
			mFragments[i] = mFragments_.get( i );

		mFragments_.clear();
	}

	public void setAnim( Scene.Actor a, int v )
	{
		Anim anim = getAnim( v );
		setAnim( a, anim );

	}

	public void setAnim( Scene.Actor a, Anim anim )
	{
		a.anim = anim;
		a.frame = 0;
	}

	static final String sRawTag = "raw";
}
