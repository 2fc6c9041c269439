/*
 * Checks how Graffiti hands wall textures to the renderer. A stroke flags only the wall it
 * touched, and a drawn frame clears that flag and leaves RendererLock free. LoadWall on a wall
 * whose asset is missing throws without holding the lock or adding a texture. The file also checks
 * the message RendererException builds for each kind.
 */
package to.pelrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import to.pelrilor.RendererException.RendererExceptionT;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {

	@Test
	@SuppressWarnings("unchecked")
	public void eachFrameUploadsTheWallsThatChangedAndFreesTheLock() throws Exception {
		MainActivity activity = Screen.start();
		Graffiti graffiti = Screen.graffiti(activity);
		graffiti.setSound(false);
		assertFalse(changed(graffiti, 0));
		assertFalse(changed(graffiti, 1));

		Screen.touch(Screen.glview(activity), MotionEvent.ACTION_DOWN, 600, 240);
		Screen.touch(Screen.glview(activity), MotionEvent.ACTION_UP, 600, 240);
		// x = 600 lies on the right wall, so only TexMap entry 1 is flagged.
		assertFalse(changed(graffiti, 0));
		assertTrue(changed(graffiti, 1));

		// One frame uploads the flagged wall and clears its flag.
		Screen.glview(activity).onDrawFrame(null);
		assertFalse(changed(graffiti, 1));
		ReentrantLock lock = (ReentrantLock) Screen.field(Graffiti.class, "RendererLock", graffiti);
		assertFalse(lock.isLocked());

		// A wall whose asset is missing fails before the walls or the lock are touched.
		TextureInfo missing = new TextureInfo();
		missing.filename = "missing.png";
		((Map<Integer, TextureInfo>) Screen.field(Graffiti.class, "TexInfo", graffiti)).put(9, missing);
		assertThrows(IOException.class, () -> graffiti.LoadWall(9));
		assertFalse(lock.isLocked());
		// TexMap still holds only the two walls loaded at start.
		assertEquals(2, graffiti.TexMap.size());
	}

	@Test
	public void rendererExceptionsTellTheirKind() {
		assertEquals("Can't create shader program. Exception: no context",
				new RendererException(RendererExceptionT.CANT_CREATE_PROGRAM, "no context").getErrorStr());
		assertEquals("Can't create shader. Exception: syntax error",
				new RendererException(RendererExceptionT.CANT_CREATE_SHADER, "syntax error").getErrorStr());
		// With no detail given, the message ends in null.
		assertEquals("Can't link shader. Exception: null",
				new RendererException(RendererExceptionT.CANT_LINK_SHADER).getErrorStr());
		// A GL error code gives that error's own text instead.
		assertEquals("out of memory", new RendererException(GLES20.GL_OUT_OF_MEMORY).getErrorStr());
	}

	private static boolean changed(Graffiti graffiti, int wall) throws Exception {
		Object texture = graffiti.TexMap.get(wall);
		// The field is looked up on the entry's runtime class, where it is declared.
		return (Boolean) Screen.field(texture.getClass(), "texturehaschanged", texture);
	}
}
