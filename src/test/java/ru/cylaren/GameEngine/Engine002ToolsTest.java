/*
 * Checks the 002 engine's settings and diagnostics. CVar values round-trip through a saved XML
 * file, except those marked dontSave, and a save to a missing folder reports false. Profiler times
 * come from the Robolectric clock, which only moves when advanced, so the expected milliseconds
 * are exact. The DebugLog and logHeap calls check that logging is off and that no call throws.
 */
package ru.cylaren.GameEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.xmlpull.v1.XmlPullParser;

/** The 002 engine's settings (CVar) and diagnostics (Profiler, DebugLog, GameEngine.logHeap). */
@RunWith(RobolectricTestRunner.class)
public class Engine002ToolsTest {

	@Test
	public void settingsAreSavedAndLoadedBackExceptDontSave() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Registers a setting with its name, default value and summary, so that CVar.set and
		// CVar.load can find it by name.
		CVar speed = CVar.create("Engine002Speed", 1.5f, "speed");
		CVar forced = CVar.create("Engine002Forced", 4f, "forced");
		forced.dontSave = true;
		CVar.set("Engine002Speed", 3.75f);
		// ival is the truncated integer part of 3.75.
		assertEquals(3, speed.ival);
		CVar.save(context, "cvars.xml", true);

		// Both values are changed before loading, so the assertions show which values came back
		// from the file.
		speed.set(0);
		forced.set(1);
		XmlPullParser xml = Xml.newPullParser();
		InputStream in = context.openFileInput("cvars.xml");
		xml.setInput(in, "UTF-8");
		CVar.load(xml);
		in.close();
		assertEquals(3.75f, speed.fval, 0);
		assertEquals(3, speed.ival);
		assertEquals("speed", speed.summary);
		// forced keeps the 1 set after saving, because dontSave left it out of the file.
		assertEquals(1, forced.ival);
		// a folder that does not exist on the external storage: nothing is written
		assertFalse(CVar.save(context, "/Engine002Missing/cvars.xml", false));
	}

	@Test
	public void profilerTimesAndAveragesOverSixteenFrames() {
		Profiler profiler = new Profiler();
		profiler.startTime("draw");
		// The clock only moves when advanced, so "draw" measures exactly 5 ms.
		ShadowSystemClock.advanceBy(Duration.ofMillis(5));
		profiler.stopTime("draw");
		profiler.startTime("frame");
		ShadowSystemClock.advanceBy(Duration.ofMillis(32));
		profiler.stopTimeAvg("frame");
		assertEquals(5, profiler.getTimeRec("draw").getValue());
		// The average is taken over sixteen frames: 32 ms / 16 = 2.
		assertEquals(2, profiler.getTimeRec("frame").getValue());
		int n = 0;
		for (Iterator<Map.Entry<String, Profiler.TimeRecord>> it = profiler.getResults(); it.hasNext(); it.next())
			n++;
		// One record for each name timed, "draw" and "frame".
		assertEquals(2, n);
		// logging is off: nothing is written
		assertEquals(0, DebugLog.e("engine", "message"));
		// The test only requires that this call does not throw.
		GameEngine.logHeap();
	}
}
