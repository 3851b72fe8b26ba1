package ru.cylaren.GameEngine;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.UFT.easterwallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The wallpaper engine's texture slots, as its GLES 1 renderer uses them on the render thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TextureCacheTest {
	private final Resources resources = RuntimeEnvironment.getApplication().getResources();

	@Test
	public void updateTickLoadsWithTheResourcesGivenToPreloadAll() {
		TextureCache cache = new TextureCache(1);
		cache.maxTextureSizeBuf[0] = 2048;
		TextureData icon = cache.acquireSlot(R.drawable.icon);
		cache.preloadAll(resources);
		// an idle sweep of all slots takes 8 ticks
		for (int i = 0; i < 8 && !icon.loaded; i++) {
			cache.updateTick();
		}
		assertTrue(icon.loaded);
	}

	@Test
	public void noTextureIsRequestedWhenAllSlotsAreTaken() {
		TextureCache cache = new TextureCache(1);
		for (int id = 0; id < 127; id++) {
			cache.acquireSlot(id);
		}
		assertNull(cache.requestTexture(resources, R.drawable.icon));
	}
}
