/*
 * Orders SoundItems by ascending priority and places nulls after all non-null items; two nulls
 * compare equal.
 */
package ru.cylaren.GameEngine;

import java.util.Comparator;

final class SoundComparator implements Comparator<SoundItem> {

	@Override
	public final int compare(SoundItem item1, SoundItem item2) {
		int result = 0;
		if (item1 == null && item2 != null) {
			result = 1;
		} else if (item1 != null && item2 == null) {
			result = -1;
		} else if (item1 != null && item2 != null){
			result = item1.priority - item2.priority;
		}
		return result;
	}
}
