/*
 * Builds frames and animations from Android XML atlas resources; textureCache must be assigned
 * before parseAtlasXml, because the atlas tags use it. Each parse appends Frame objects to
 * frameList and gathers frame indices into one Animation stored under the resource id. Atlas
 * textures come from a raw ETC1 resource named after the image file when GLES 2 is used and the
 * ETC1 parameter is 1. Otherwise they come from the id passed to registerResource.
 */
package ru.cylaren.GameEngine;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Parser of texture atlas xml resources into frames and animations */
public final class AtlasParser {
	// parsing
	ArrayList frameList = new ArrayList();
	ObjectList animationList = new ObjectList(128);
	HashMap animationsById = new HashMap();
	public Frame[] frames;
	HashMap atlasIds = new HashMap();
	TextureCache textureCache;
	String packageName;
	
	private static Parameter etc1Option = Parameter.getOrCreate("ETC1", 1f, "etc1 compression (0,1)");
	
	/**
	 * Returns null for an id that no parse has stored.
	 */
	public final Animation getAnimation(int id) {
		return (Animation)animationsById.get(id);
	}
	
	AtlasParser(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Copies frameList into frames at the same positions, so indices recorded from
	 * frameList.size() name the same entries here; the list is emptied, so later frames start
	 * again at index 0.
	 */
	public final void buildFrames() {
		frames = new Frame[frameList.size()];
		for (int i=0; i < frameList.size(); i++) {
			frames[i] = (Frame)frameList.get(i);
		}
		frameList.clear();
	}
	
	/**
	 * Walks the pull events once. Indices gathered from Anim or SubTexture tags go to whichever
	 * Animation is current when the document ends, and are dropped if no Anim or TextureAtlas tag
	 * was seen.
	 */
	public final void parseAtlasXml(int id, Resources resources) throws IOException, XmlPullParserException {
		XmlResourceParser xml = resources.getXml(id);
		Animation current = null;
		TextureData texture = null;
		TextureData alphaTexture = null;
		ArrayList frameIndices = new ArrayList();
		xml.next();
		// until a root tag is seen, an unknown tag ends parsing
		boolean good = true;
		int token = xml.getEventType();
		while (token != XmlPullParser.END_DOCUMENT) {
			Frame frame;
			if (token == XmlPullParser.START_TAG) {
				String elementName = xml.getName();
				// Attributes are read by position 0 to 8, with width and height defaulting to 1
				// and offsets stored negated; a true ninth attribute drops the alpha texture.
				// These frames add no animation index.
				if (elementName.equals("Frag")) {
					frame = new Frame();
					frame.texture = texture;
					frame.alphaTexture = alphaTexture; 
					frame.x = xml.getAttributeIntValue(0, 0);
					frame.y = xml.getAttributeIntValue(1, 0);
					frame.width = xml.getAttributeIntValue(2, 1);
					frame.height = xml.getAttributeIntValue(3, 1);
					frame.offsetX = -xml.getAttributeIntValue(4, 0);
					frame.offsetY = -xml.getAttributeIntValue(5, 0);
					frame.sourceX = xml.getAttributeIntValue(6, 0);
					frame.sourceY = xml.getAttributeIntValue(7, 0);
					boolean noAlpha = xml.getAttributeBooleanValue(8, false);
					if (noAlpha) frame.alphaTexture = null;
					frameList.add(frame);
				} else if (elementName.equals("Anim")) {
					current = new Animation();
					int frameL = xml.getAttributeCount();
					for (int i = 0; i < frameL; i++) {
						// Each attribute value becomes a frame index, or -1 when it is not an
						// integer; attributes 4, 5, 6 add indices 4, 5, 6.
						frameIndices.add(xml.getAttributeIntValue(i, -1));
					}
					animationsById.put(id, current);
					animationList.add(current);
				} else if (elementName.equals("Atlas")) {
					// prefer an ETC1 raw resource of the same name, otherwise the registered png
					Integer extId = null;
					String str = xml.getAttributeValue(0);
					// Base name before the first dot: "hero.png" gives raw resources "hero" and
					// "hero_alpha".
					str = str.substring(0, str.indexOf("."));
					if (textureCache.glVersion == 2 && etc1Option.intValue == 1) {
						extId = resources.getIdentifier(str, "raw", packageName);
						if (extId != null && extId != 0) { 
							texture = textureCache.acquireEtcSlot(extId);
							alphaTexture = textureCache.acquireEtcSlot(resources.getIdentifier(str + "_alpha", "raw", packageName));
						}
					}
					if (extId == null || extId == 0) {
						int resourceId = (Integer)atlasIds.get(str);
						texture = textureCache.acquireSlot(resourceId);
						alphaTexture = null;
					}
				} else if (elementName.equals("Root")) {
					good = false;
				} else if (elementName.equals("SubTexture")) {
					// Same layout as Frag shifted by one: positions 1 to 8 are read and position 0
					// is skipped.
					frame = new Frame();
					frame.texture = texture;
					frame.alphaTexture = alphaTexture;
					frame.x = xml.getAttributeIntValue(1, 0);
					frame.y = xml.getAttributeIntValue(2, 0);
					frame.width = xml.getAttributeIntValue(3, 1);
					frame.height = xml.getAttributeIntValue(4, 1);
					frame.offsetX = -xml.getAttributeIntValue(5, 0);
					frame.offsetY = -xml.getAttributeIntValue(6, 0);
					frame.sourceX = xml.getAttributeIntValue(7, 0);
					frame.sourceY = xml.getAttributeIntValue(8, 0);
					
					frameList.add(frame);
					// The new frame's position in frameList, e.g. 5 when five frames were already
					// collected.
					frameIndices.add(frameList.size()-1);
				} else if (elementName.equals("TextureAtlas")) {
					current = new Animation();
					Integer extId = null;
					String fileName = xml.getAttributeValue(0);
					String str = fileName.substring(0, fileName.indexOf("."));
					if (textureCache.glVersion == 2 && etc1Option.intValue == 1) {
						extId = resources.getIdentifier(str, "raw", packageName);
						if (extId != null && extId != 0) { 
							texture = textureCache.acquireEtcSlot(extId);
							alphaTexture = textureCache.acquireEtcSlot(resources.getIdentifier(str + "_alpha", "raw", packageName));
						}
					}
					// Either texture path sets good to false, so later unknown tags are skipped
					// instead of ending the parse.
					if (extId != null && extId != 0) {
						good = false;
					} else {
					
					if (atlasIds.get(str) == null) {
						String message = "No Png!!! " + fileName;
					}
					int resourceId = (Integer)atlasIds.get(str);
					
					texture = textureCache.acquireSlot(resourceId);
					good = false;
					alphaTexture = null;
					}
				} else if (good) {
					// An unknown tag before Root or TextureAtlas stops the parse, but the indices
					// gathered so far are still assigned below.
					break;
				}
			} else {
				if (token == XmlPullParser.END_TAG) {
					// The animation begun at TextureAtlas is registered only when its end tag is
					// reached.
					if (xml.getName().equals("TextureAtlas")) {
						animationsById.put(id, current);
						animationList.add(current);
					}
				}
			}
			token = xml.next();
		}
		xml.close();
		if (current != null) {
			current.frameIndices = new int[frameIndices.size()];
			for (int i = 0; i < frameIndices.size(); i++) {
				current.frameIndices[i] = (Integer) frameIndices.get(i);
			}
			frameIndices.clear();
		}
	}

	/**
	 * Maps an atlas image base name to the id used when no ETC1 raw resource is taken.
	 */
	public final void registerResource(String key, int id) {
		atlasIds.put(key, new Integer(id));
	}
}
