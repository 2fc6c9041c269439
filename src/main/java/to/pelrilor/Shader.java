/*
 * Holds one vertex and one fragment shader object. create must run first to allocate both handles,
 * then addVertex and addFragment compile source into them. On a compile error each returns false
 * and keeps the info log for getErrorMsg. ShaderProgram attaches both handles, and finalize
 * deletes any nonzero handle.
 */
package to.pelrilor;

import android.opengl.GLES20;

public class Shader {
	private int vertexhandle;
	private int fragmenthandle;
	private String errormsg;
	public boolean create(){
		vertexhandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		if (vertexhandle == 0){
			return false;
		}
		fragmenthandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		if (fragmenthandle == 0){
			return false;
		}
		return true;
	}
	
	public boolean addVertex(String shader){
		GLES20.glShaderSource(vertexhandle, shader);
		GLES20.glCompileShader(vertexhandle);
		int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(vertexhandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        // The info log is read before the shader is deleted, since it cannot be queried
        // afterwards.
        if (compileStatus[0] == 0)
        {
        	errormsg = GLES20.glGetShaderInfoLog(this.getVertexHandle());
        	GLES20.glDeleteShader(vertexhandle);
        	return false;
        }
		return true;
	}
	
	public boolean addFragment(String shader){
		GLES20.glShaderSource(fragmenthandle, shader);
		GLES20.glCompileShader(fragmenthandle);
		int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(fragmenthandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0)
        {
        	errormsg = GLES20.glGetShaderInfoLog(this.getFragmentHandle());
        	GLES20.glDeleteShader(fragmenthandle);
        	return false;
        }
		return true;
	}
	
	public int getVertexHandle(){
		return vertexhandle;
	}
	
	public int getFragmentHandle(){
		return fragmenthandle;
	}
	
	@Override
	public void finalize(){
		if (vertexhandle != 0)
				GLES20.glDeleteShader(vertexhandle);
		if (fragmenthandle != 0)
			GLES20.glDeleteShader(fragmenthandle);
	}
	
	public String getErrorMsg(){
		return errormsg;
	}
}
