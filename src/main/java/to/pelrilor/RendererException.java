/*
 * Exception for GL setup failures that carries a category plus optional detail text, which
 * getErrorStr formats per category. The no-argument constructor reads the current glGetError
 * value, so it must be created on the GL thread right after the failure; the int constructor
 * converts a given error code instead. Only the two-argument constructor logs.
 */
package to.pelrilor;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;

public class RendererException extends Exception{

	public enum RendererExceptionT {
		CANT_CREATE_PROGRAM,
		CANT_CREATE_SHADER,
		CANT_LINK_SHADER,
		GL_ERROR_CUSTOM
	}
	
	private static final long serialVersionUID = -1738621958091870660L;
	
	private RendererExceptionT errorType;
	private String errstr;
	
	/**
	 * errstr stays null here, so the shader categories format it as "null".
	 */
	public RendererException(RendererExceptionT error){
		errorType = error;
	}
	
	public RendererException(RendererExceptionT error, String err){
		Log.e("e", "err because: "+err);
		errorType = error;
		errstr = err;
	}
	
	public RendererException(){
		this.errorType = RendererExceptionT.GL_ERROR_CUSTOM;
		errstr = GLU.gluErrorString(GLES20.glGetError());
	}
	
	public RendererException(int gluerr){
		this.errorType = RendererExceptionT.GL_ERROR_CUSTOM;
		errstr = GLU.gluErrorString(gluerr);
	}
	
	public String getErrorStr(){
		String ret = "";
		switch (this.errorType){
		case CANT_CREATE_PROGRAM:
			ret = String.format("Can't create shader program. Exception: %s", errstr);
			break;
		case CANT_CREATE_SHADER:
			ret = String.format("Can't create shader. Exception: %s", errstr);
			break;
		case CANT_LINK_SHADER:
			ret = String.format("Can't link shader. Exception: %s", errstr);
			break;
		case GL_ERROR_CUSTOM:
			ret = errstr;
			break;
		}
		return ret;
	}
}
