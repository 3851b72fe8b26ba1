/* fix-GLES20: the offset forms of glVertexAttribPointer and glDrawElements (fix.android.opengl.GLES20),
 * for drawing from bound buffer objects: the int offset is passed to GLES2 as the pointer argument. */
#include <jni.h>
#include <stdint.h>
#include <GLES2/gl2.h>

JNIEXPORT void JNICALL Java_fix_android_opengl_GLES20_glVertexAttribPointer(JNIEnv *env, jclass clazz,
		jint indx, jint size, jint type, jboolean normalized, jint stride, jint offset)
{
	glVertexAttribPointer((GLuint) indx, (GLint) size, (GLenum) type, (GLboolean) normalized,
			(GLsizei) stride, (const void *) (intptr_t) offset);
}

JNIEXPORT void JNICALL Java_fix_android_opengl_GLES20_glDrawElements(JNIEnv *env, jclass clazz,
		jint mode, jint count, jint type, jint offset)
{
	glDrawElements((GLenum) mode, (GLsizei) count, (GLenum) type, (const void *) (intptr_t) offset);
}
