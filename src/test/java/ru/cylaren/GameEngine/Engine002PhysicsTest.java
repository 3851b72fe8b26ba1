/*
 * Exercises PhysControler directly, with no scene around it. A fresh controller is built for each
 * test method, so bodies never leak between tests. Create calls return indices counted from 0.
 * aabbCast and getCollisionPairs report each body's last create argument, so the tests can tell
 * bodies apart by values such as 7, 3, 4, 5 and 6. Each getStates entry takes four floats.
 * Collision pairs are reported only for type pairs registered with addCollisionPair, and only up
 * to the capacity passed in.
 */
package ru.cylaren.GameEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The physics3 natives under the 002 scene: casts, states, collision pairs, clear. */
@RunWith(RobolectricTestRunner.class)
public class Engine002PhysicsTest {

	PhysControler physics = new PhysControler();
	float[] all = { -1000, -1000, 1000, 1000 };

	/**
	 * Each step is 1/30 s with 6 and 2 as its last two arguments.
	 */
	void steps(int n) {
		while (n-- > 0)
			physics.step(1 / 30f, 6, 2);
	}

	@Test
	public void castReturnsObjectIndicesUpToTheCapacity() {
		// Returns index 0, while casts report the last argument, 7.
		assertEquals(0, physics.createBox(0, 0, 2, 2, 0, 7));
		assertEquals(1, physics.createCircle(10, 0, 1, 1, 3));
		int[] found = new int[4];
		assertEquals(2, physics.aabbCast(all, -1, 0, found, 4));
		// Cast order is not fixed, so the test checks the sum 7 + 3 = 10.
		assertEquals(10, found[0] + found[1]);
		// A capacity of 1 caps the count even though both bodies overlap the area.
		assertEquals(1, physics.aabbCast(all, -1, 0, found, 1));
		// This window spans x 8 to 12 around the circle at x 10, so only its value, 3, is found.
		assertEquals(1, physics.aabbCast(new float[] { 8, -2, 12, 2 }, -1, 0, found, 4));
		assertEquals(3, found[0]);
		// every body is of type 1, which layerNot 1 leaves out
		assertEquals(0, physics.aabbCast(all, -1, 1, found, 4));

		physics.clear();
		assertEquals(0, physics.aabbCast(all, -1, 0, found, 4));
		// After clear(), indices start again at 0.
		assertEquals(0, physics.createBox(0, 0, 2, 2, 1, 0));
	}

	@Test
	public void massZeroStaysAndStatesGiveXYAngleAwake() {
		physics.setGravity(0, -10);
		int ground = physics.createBox(0, 0, 10, 2, 0, 0);
		int box = physics.createBox(0, 5, 2, 2, 1, 1);
		physics.setAngle(box, 0.5f);
		float[] states = new float[8];
		physics.getStates(new int[] { ground, box }, 2, states);
		// Four floats per body: x, y, angle and awake. The mass-0 ground gives 0, 0, 0, 0. The box
		// gives 0, 5, 0.5 and 1.
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 5, 0.5f, 1 }, states, 1e-4f);
		steps(10);
		physics.getStates(new int[] { ground, box }, 2, states);
		assertEquals(0, states[1], 0);
		// Under stepped integration, velocity is updated before position, so after n steps the
		// drop is g·dt²·n(n+1)/2: 10 · (1/900) · 55 ≈ 0.611, which puts y near 4.389.
		assertEquals(5 - 0.5f * 10 * (10 / 30f) * (11 / 30f), states[5], 0.05f);
	}

	@Test
	public void collisionPairsOnlyForRegisteredTypesAtMostNum() {
		physics.setGravity(0, -10);
		physics.createBox(0, 0, 20, 2, 0, 4);
		physics.createBox(-3, 2.5f, 2, 2, 1, 5);
		physics.createBox(3, 2.5f, 2, 2, 1, 6);
		int[] pairs = new int[8];
		int count = 0;
		for (int i = 0; i < 30; i++) {
			physics.step(1 / 30f, 6, 2);
			count += physics.getCollisionPairs(pairs, 4);
		}
		// No type pair is registered yet, so landing on the ground reports nothing.
		assertEquals(0, count);

		physics.clear();
		// Registers type 1 against type 1. This must come after clear() in this test, and before
		// the bodies collide.
		physics.addCollisionPair(1, 1);
		physics.createBox(0, 0, 20, 2, 0, 4);
		physics.createBox(-3, 2.5f, 2, 2, 1, 5);
		physics.createBox(3, 2.5f, 2, 2, 1, 6);
		int landed = 0;
		for (int i = 0; i < 30 && landed == 0; i++) {
			physics.step(1 / 30f, 6, 2);
			landed = physics.getCollisionPairs(pairs, 1);
		}
		// both land in the same step; only one pair fits
		assertEquals(1, landed);
		// Exactly one side of the pair is the ground's value, 4; the other is 5 or 6.
		assertTrue(pairs[0] == 4 && pairs[1] != 4 || pairs[1] == 4 && pairs[0] != 4);
	}
}
