/*
 * Declares native glVertexAttribPointer and glDrawElements overloads that take buffer offsets,
 * loaded from the fix-GLES20 library on class initialization.
 */
package fix.android.opengl;

public class GLES20 {
	
	private GLES20(){
	} 

	public static native void glVertexAttribPointer(int indx, int size, int type,
			boolean normalized, int stride, int offset );
	
	public static native void glDrawElements(int mode, int count, int type, int offset);
	
	static {
		System.loadLibrary("fix-GLES20");
	}
}
