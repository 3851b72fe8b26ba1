package ru.cylaren.GameEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Parameter is plain Java, so it runs outside Robolectric, with the assertions that surefire
 * enables (they are off in Robolectric's sandbox, as on a device).
 */
public class ParameterTest {

	@Test
	public void theFirstLookupFixesTheEntryForLaterOnes() {
		Parameter first = Parameter.getOrCreate("ParameterTest", 1.6f, "first");
		assertSame(first, Parameter.getOrCreate("ParameterTest", 3f, "second"));
		assertEquals(1, first.intValue);
	}
}
