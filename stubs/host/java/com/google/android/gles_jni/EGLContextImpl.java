/*
 * Stand-in (test host only) for android-all's com.google.android.gles_jni.EGLContextImpl, whose
 * constructor makes a GLImpl, the native GL binding that cannot load under Robolectric (EGL10's
 * EGL_NO_CONTEXT is one of these). The context here holds its handle only: the project draws
 * through android.opengl's static GLES classes, never through getGL().
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mEGLContext);
	}
}
