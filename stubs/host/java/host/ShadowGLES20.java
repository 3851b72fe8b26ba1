/*
 * GPU stand-in (Robolectric shadow of android.opengl.GLES20, over Robolectric's own, which hands
 * out texture, shader and program names): answers GL_MAX_TEXTURE_SIZE like a device with 2048, and
 * counts client-array draw calls with the others (ShadowGLES10.drawCalls). It draws nothing.
 */
package host;

import android.opengl.GLES20;

import java.nio.Buffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 extends org.robolectric.shadows.ShadowGLES20 {

	@Implementation
	protected static void glGetIntegerv(int pname, int[] params, int offset) {
		if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
			params[offset] = 2048;
		}
	}

	@Implementation
	protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
		ShadowGLES10.drawCalls++;
	}
}
