/*
 * Named millisecond timers kept in a map. Each record is created on first use of its id. startTime
 * and stopTime stamp uptime, and getValue reports the last interval. stopTimeAvg instead pushes
 * each interval into a 16-slot ring, so getValue returns the ring's mean.
 */
package ru.cylaren.GameEngine;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Profiler {
    private static int hlength = 16;
	public class TimeRecord {
		long startTime;
		long stopTime;
		long []history;
		int hindex = 0;
		public long getValue() {
			if (history == null) {
				return stopTime - startTime;
			} else {
				long avg = 0;
				for (int i = 0; i < hlength; i++) {
					avg += history[i];
				}
				// All 16 slots are divided through even before they fill, so a single 32 ms sample
				// first reads as 2.
				return avg / hlength;
			}
		}
	}
	private Map<String, TimeRecord> timeMap = new HashMap<String, TimeRecord>();
	private Vector<String> mStat = new Vector<String>();
	
	public TimeRecord getTimeRec(String id) {
		TimeRecord rec = timeMap.get(id);
		if (rec == null) {
		    rec = new TimeRecord();
		    timeMap.put(id, rec);
		}
		return rec;
	}	
	
	public void startTime(String id) {
		TimeRecord rec = getTimeRec(id);
		rec.startTime = SystemClock.uptimeMillis();
	}
	
	public void stopTime(String id) {
		TimeRecord rec = getTimeRec(id);
		rec.stopTime = SystemClock.uptimeMillis();
	}
	
	public void stopTimeAvg(String id) {
		TimeRecord rec = getTimeRec(id);
		rec.stopTime = SystemClock.uptimeMillis();
		if (rec.history == null) {
			rec.history = new long[hlength];
		}
		rec.history[rec.hindex] = rec.stopTime - rec.startTime;
		// Wraps after 16 samples so the oldest interval is overwritten.
		rec.hindex = (rec.hindex + 1) % hlength;
	}
	
	/**
	 * Iterates the live HashMap; creating a new id while iterating makes the iterator fail fast.
	 */
	public Iterator<Map.Entry<String, TimeRecord>> getResults() {
		Set<Map.Entry<String, TimeRecord>> val = timeMap.entrySet();
		Iterator<Map.Entry<String, TimeRecord>> it = val.iterator();
		return it;
	}
	
	public void addStat(String str) {
		mStat.add(str);
	}
}
