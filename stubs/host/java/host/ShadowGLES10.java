/*
 * GPU stand-in (Robolectric shadow of android.opengl.GLES10): Robolectric makes every GLES call a
 * no-op that answers 0 or null. This one answers glGetString like a GLES 1.1 device and
 * GL_MAX_TEXTURE_SIZE like a device with 2048, and counts draw calls. It draws nothing.
 */
package host;

import android.opengl.GLES10;

import java.nio.Buffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGLES10 {

	/** glDrawElements calls (one per sprite) on every GLES class, since the start. */
	public static volatile int drawCalls;

	@Implementation
	protected static String glGetString(int name) {
		switch (name) {
			case GLES10.GL_VENDOR:
				return "stand-in";
			case GLES10.GL_RENDERER:
				return "GPU stand-in";
			case GLES10.GL_VERSION:
				return "OpenGL ES-CM 1.1";
			case GLES10.GL_EXTENSIONS:
				return "GL_OES_byte_coordinates GL_OES_fixed_point GL_OES_single_precision GL_OES_matrix_get";
			default:
				return null;
		}
	}

	@Implementation
	protected static void glGetIntegerv(int pname, int[] params, int offset) {
		if (pname == GLES10.GL_MAX_TEXTURE_SIZE) {
			params[offset] = 2048;
		}
	}

	@Implementation
	protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
		drawCalls++;
	}
}
