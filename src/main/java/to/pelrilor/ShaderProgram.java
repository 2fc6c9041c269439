/*
 * Turns a Shader into a GL program. The expected order is create, setShader to attach both
 * handles, bind for attribute locations, link, then enable before drawing. bind must precede link
 * because glBindAttribLocation takes effect only at link time. A link failure returns false with
 * the log available from getErrorMsg.
 */
package to.pelrilor;

import android.opengl.GLES20;

public class ShaderProgram {
	private int programHandle;
	private Shader shader;
	private String errormsg;
	
	public boolean create(){
		programHandle = GLES20.glCreateProgram();
		if (programHandle != 0){
			return true;
		}else{
			errormsg = GLES20.glGetProgramInfoLog(programHandle);
		}
		return false;
	}
	
	public String getErrorMsg(){
		return errormsg;
	}
	
	public void setShader(Shader shader){
		this.shader=shader;
		GLES20.glAttachShader(programHandle, shader.getVertexHandle());
		GLES20.glAttachShader(programHandle, shader.getFragmentHandle());
	}
	
	public void bind(int location, String name){
		GLES20.glBindAttribLocation(programHandle, location, name);
	}
	
	public boolean link(){
		GLES20.glLinkProgram(programHandle);
		int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // A zero status means linking failed, so the program object is deleted after saving its
        // log.
        if (linkStatus[0]==0){
        	errormsg = GLES20.glGetProgramInfoLog(programHandle);
        	GLES20.glDeleteProgram(programHandle);
        	return false;
        }
        return true;
	}
	
	public int getAttribLocation(String name){
		return GLES20.glGetAttribLocation(programHandle, name);
	}
	
	public int getUniformLocation(String name){
		return GLES20.glGetUniformLocation(programHandle, name);
	}
	
	public void enable(){
		GLES20.glUseProgram(programHandle);
	}
	
	public void disable(){
		GLES20.glUseProgram(0);
	}
	
	@Override
	public void finalize(){
		if (programHandle != 0)
			GLES20.glDeleteProgram(programHandle);
	}
}
