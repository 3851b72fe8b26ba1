/*
 * Host stand-in (Robolectric shadow of WallpaperService.Engine): the wallpaper system tells an
 * engine whether it runs in the picker's preview when it attaches it through the service's binder.
 * Here the host drives the engine directly, so it sets that flag itself (default: not a preview).
 */
package host;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

	private boolean preview;

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	@Implementation
	protected boolean isPreview() {
		return preview;
	}
}
