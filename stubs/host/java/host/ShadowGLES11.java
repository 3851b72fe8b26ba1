/*
 * GPU stand-in (Robolectric shadow of android.opengl.GLES11): counts the buffer-object form of
 * glDrawElements with the other draw calls (ShadowGLES10.drawCalls). It draws nothing.
 */
package host;

import android.opengl.GLES11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES11.class)
public class ShadowGLES11 {

	@Implementation
	protected static void glDrawElements(int mode, int count, int type, int offset) {
		ShadowGLES10.drawCalls++;
	}
}
