/*
 * Draws a horizontal row of equal textured quads ("walls") with OpenGL ES 2.0 and lets touch input
 * spray-paint into each wall's CPU-side RGBA pixel buffer. It also offers single-stroke undo, raw
 * per-wall save and load, and PNG export. LoadWallInfo maps ids to asset images and gap widths,
 * and LoadWall decodes one image into WallSize buffers in TexMap, each with a matching undo slot
 * in his. onTouch turns a screen point into a wall index and texel, PaintAt alpha-blends the spray
 * stamp there and flags the wall, and draw uploads flagged buffers before drawing each wall.
 * RendererLock guards TexMap, his and the texture size across these paths; onSurfaceCreated and
 * setViewport must run before draw and touches, setWallSize before LoadWall, and setSprayBitmap
 * before painting.
 */
package to.pelrilor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the main API for the application.
 * @ingroup api
 *
 */
public class Graffiti {

    /**
     *
     *
     * Public constructor, sets up the view matrix and the mesh used to draw the walls.
     *
     * @param context a global application context is needed for asset management.
     */
    public Graffiti(Context context) {
        this.context = context;
         Matrix.setLookAtM(mViewMatrix, 0,
                 0.0f, 0.0f, -0.5f,
                 0.0f,0.0f,-5.0f,
                0.0f, 1.0f, 0.0f
        );

        //generate the mesh that will used to place the drawed final textures from user
        float[] basemesh = {
                0.0f, 2.0f, 0.0f,
                2.0f, 2.0f, 0.0f,
                0.0f, 0.0f, 0.0f,
                2.0f, 0.0f, 0.0f,
        };
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order; rewind leaves position 0 for glVertexAttribPointer. The quad spans 0..2 on x and
        // y, and draw_wall scales and shifts it per wall.
        basemesh_n = ByteBuffer.allocateDirect(basemesh.length * Float_Size).order(ByteOrder.nativeOrder()).asFloatBuffer();
        basemesh_n.put(basemesh).rewind();

        // create tex coord for the mesh
        basemesh_tex_coord_n = ByteBuffer.allocateDirect(4 * 2 * Float_Size).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Each pair matches the vertex at the same index: the top edge (y 2) gets t 1 and the
        // bottom edge t 0, so texture row 0 lands at the bottom of the quad.
        float[] tex_coord_temp= {
                0.0f,  1.0f,
                1.0f,  1.0f,
                0.0f,  0.0f,
                1.0f,  0.0f
        };
        basemesh_tex_coord_n.put(tex_coord_temp).rewind();
    }


    /**
     * Reads line by line in the platform default charset and appends a newline after every line,
     * so the result ends with one even if the input did not; closing the reader also closes is.
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
    }
    /**
     * Copies the decoded bitmap into a wall buffer as RGBA ints with alpha forced to 255, walking
     * texture rows from the bottom bitmap row up, so texture row 0 holds bitmap row texture_height
     * - 1. With fliph the columns are read right to left. Writes are relative puts, one per copied
     * pixel, and the final rewind leaves position 0 for the GL upload. texture_width and
     * texture_height are passed in as the bitmap's own size.
     */
    private void FillTexture(IntBuffer texture_bitmap, final int texture_width, final int texture_height, Bitmap bitmap_temp, boolean fliph) {
        if (bitmap_temp != null && texture_bitmap != null) {
            int color;
            int transformcolor;
            // p is the bitmap's pixel count; the coordinate tests below compare against it, and a
            // pixel that fails them is skipped without a put.
            final int p = bitmap_temp.getWidth() * bitmap_temp.getHeight();
            for (int y = 0 ; y < texture_height ; y++) {
                for (int x = 0 ; x < texture_width ; x++) {
                    transformcolor = 0;
                    if (fliph) {
                        if ((texture_width - (x + 1)) < p && (texture_height - 1 - y) < p) {
                            color = bitmap_temp.getPixel(texture_width - (x + 1), texture_height - 1 - y);
                        }
                        else continue;
                    }
                    else {
                        if (x < p && (texture_height - 1 - y) < p) {
                            color = bitmap_temp.getPixel(x, texture_height - 1 - y);
                        }
                        else continue;
                    }
                    // Example: ARGB 0xFF336699 becomes 0x336699FF. The buffer comes from
                    // ByteBuffer.allocateDirect with no order call, so it is big-endian and each
                    // int lands in memory as the bytes R, G, B, A that GL_RGBA with
                    // GL_UNSIGNED_BYTE reads.
                    transformcolor |= ((color >> 16) & 0xFF) << 24;
                    transformcolor |= ((color >> 8) & 0xFF) << 16;
                    transformcolor |= (color & 0xFF) << 8;
                    transformcolor |= 255;
                    texture_bitmap.put(transformcolor);
                }
            }
            texture_bitmap.rewind();
        }

    }

    /**
     *
     * Loads the wall texture registered under the given id from the assets into every wall.
     *
     * @param id Texture id
     * @exception IOException if we can't read the texture from assets, this will raise.
     *
     *
     */

    public void LoadWall(final int id) throws IOException, RendererException {

        // The id must have been registered by LoadWallInfo; for an unknown id tex_i is null and
        // reading its filename throws.
        final TextureInfo tex_i = TexInfo.get(id);

        // The asset is decoded before the lock is taken, so a missing or undecodable image leaves
        // the walls and RendererLock as they were.
        final InputStream wall_stream = context.getAssets().open(tex_i.filename);
        Bitmap bitmap_temp = BitmapFactory.decodeStream(wall_stream);
        wall_stream.close();
        final int texture_width = bitmap_temp.getWidth();
        final int texture_height = bitmap_temp.getHeight();

        RendererLock.lock();

        // Every earlier wall's texture name is deleted and the list emptied, so the walls built
        // below replace the old set entirely; this happens under RendererLock, so draw never sees
        // a half-built list.
        for (int i = 0 ; i < TexMap.size() ; i++) {
            TextureMap cache = TexMap.get(i);
            GLES20.glDeleteTextures(1, cache.texture_id, 0);
        }
        TexMap.clear();

        TextureWidth = texture_width;
        TextureHeight = texture_height;
        TexOffset = tex_i.offset;

        // his is rebuilt to WallSize entries alongside TexMap, so setWallSize must be called
        // before this for a new count to take effect; each undo slot gets a buffer of TextureWidth
        // * TextureHeight ints.
        his = new History[WallSize];
        for (int i = 0 ; i < WallSize ; i++) {

            his[i] = new History();
            his[i].texcopy  =  ByteBuffer.allocateDirect(TextureWidth * TextureHeight * 4).asIntBuffer();
            TextureMap texture_temp = new TextureMap();
            boolean fliph;
            // Odd-indexed walls get a horizontally mirrored copy of the image, so neighbouring
            // walls are mirror images of each other.
            if (i % 2 == 1) {
                fliph = true;
            }
            else fliph = false;
            texture_temp.texturebitmap = ByteBuffer.allocateDirect(texture_width * texture_height * 4).asIntBuffer();
            // With both flags set, the next draw_wall allocates the texture with glTexImage2D
            // instead of updating it.
            texture_temp.texturehaschanged = true;
            texture_temp.textureneedsallocation = true;

            FillTexture(texture_temp.texturebitmap , texture_width, texture_height , bitmap_temp, fliph);
            // The bitmap is recycled only after the loop, once every wall has copied its pixels
            // from it.
            GLES20.glGenTextures(1, texture_temp.texture_id, 0); checkGLError();
            TexMap.add(texture_temp);
        }

        RendererLock.unlock();
        bitmap_temp.recycle();
    }


    /**
     * Same steps as LoadWall(int), but the image stream and gap width come from the caller instead
     * of TexInfo; the stream is not closed here, so the caller keeps ownership of it.
     */
    public void LoadWall(final InputStream is, float tex_offset) {

        Bitmap bitmap_temp = BitmapFactory.decodeStream(is);
        final int texture_width = bitmap_temp.getWidth();
        final int texture_height = bitmap_temp.getHeight();

        RendererLock.lock();

        for (int i = 0 ; i < TexMap.size() ; i++) {
            TextureMap cache = TexMap.get(i);
            GLES20.glDeleteTextures(1, cache.texture_id, 0);
        }
        TexMap.clear();


        TextureWidth = texture_width;
        TextureHeight = texture_height;
        TexOffset = tex_offset;

        Log.e("bitmap", bitmap_temp.getConfig().toString());
        his = new History[WallSize];
        for (int i = 0 ; i < WallSize ; i++) {
            his[i] = new History();
            his[i].texcopy  =  ByteBuffer.allocateDirect(TextureWidth * TextureHeight * 4).asIntBuffer();

            TextureMap texture_temp = new TextureMap();
            boolean fliph;
            if (i % 2 == 1) {
                fliph = true;
            }
            else fliph = false;

            ByteBuffer tex = ByteBuffer.allocateDirect(texture_width * texture_height * 4);

            texture_temp.texturebitmap = tex.asIntBuffer();
            texture_temp.texturehaschanged = true;
            texture_temp.textureneedsallocation = true;

            FillTexture(texture_temp.texturebitmap , texture_width, texture_height , bitmap_temp, fliph);

            GLES20.glGenTextures(1, texture_temp.texture_id, 0);

            TexMap.add(texture_temp);
        }

        RendererLock.unlock();

        bitmap_temp.recycle();
    }

    /**
     * clearmask starts at 0, so draw clears nothing until a bit is enabled here or in
     * resetDepthBufferBit; only the colour bit changes and the depth bit keeps its state.
     */
    public void resetColorBufferBit(boolean status) {
        if (status) {
            clearmask |=  GLES20.GL_COLOR_BUFFER_BIT;
        }
        else {
            clearmask &=  ~GLES20.GL_COLOR_BUFFER_BIT;
        }

    }

    /**
     * Turns depth testing on or off together with the depth bit draw clears; the GL calls need the
     * GL context to be current on the calling thread.
     */
    public void resetDepthBufferBit(boolean status) {
        if (status) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            clearmask |=  GLES20.GL_DEPTH_BUFFER_BIT;
        }
        else {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            clearmask &=  ~GLES20.GL_DEPTH_BUFFER_BIT;
        }

    }

    /**
     * Enables or disables face culling; onSurfaceCreated sets counter-clockwise triangles as front
     * faces.
     */
    public void setCullFace(boolean status) {
        if (status)
            GLES20.glEnable(GLES20.GL_CULL_FACE);

        else
            GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    /**
     * Only stored. LoadWall sizes TexMap and his from WallSize, and draw, Undo, Save and SaveImage
     * loop up to it, so it must agree with TexMap.size() whenever they run.
     */
    public void setWallSize(int sz) {
        WallSize = sz;
    }

    /**
     * Draws one wall quad at layout x wall_position through texture unit 0, first uploading the
     * wall's pixel buffer if it is flagged. Called only from draw, with the shader program enabled
     * and RendererLock held.
     */
    private void draw_wall(final float wall_position, final TextureMap texture_map) throws RendererException {

        // Three floats per vertex from the shared mesh buffer; a stride of 0 means tightly packed.
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, basemesh_n);
        checkGLError();

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        checkGLError();

		//set the active texture unit to texture unit 0
		//bind the texture to this unit
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); checkGLError();
        // Walls loaded off the GL thread (Load, or LoadWall from the wall chooser) have no texture
        // name yet; each gets one here, on the GL thread, before its first upload.
        if (texture_map.texture_id[0] == 0) {
            GLES20.glGenTextures(1, texture_map.texture_id, 0); checkGLError();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_map.texture_id[0]); checkGLError();

		// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0
        GLES20.glUniform1i(mTextureHandle, 0); checkGLError();


		//Texture Coords
        //a_TextureCoordinates
        GLES20.glVertexAttribPointer(mTexCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, basemesh_tex_coord_n);
        checkGLError();
        GLES20.glEnableVertexAttribArray(mTexCoordinateHandle);
        checkGLError();

        // upload the bitmap if it has changed
        if (texture_map.texturehaschanged && texture_map.textureneedsallocation) {
            // The first upload after a load allocates TextureWidth x TextureHeight storage with
            // glTexImage2D and clears both flags. Later edits from PaintAt or Undo set only
            // texturehaschanged, so they take the glTexSubImage2D branch, which rewrites the
            // existing storage in place.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, TextureWidth, TextureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texture_map.texturebitmap);
            checkGLError();
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            checkGLError();
            texture_map.texturehaschanged = false;
            texture_map.textureneedsallocation = false;
        }
        else if (texture_map.texturehaschanged) {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, TextureWidth, TextureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texture_map.texturebitmap);
            checkGLError();
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            checkGLError();
            texture_map.texturehaschanged = false;
        }

        // Nearest filtering samples single texels without blending, and clamping keeps coordinates
        // at the edges from wrapping to the opposite side.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST); checkGLError();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST); checkGLError();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);checkGLError();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);checkGLError();

        // draw
        Matrix.setIdentityM(mModelMatrix,0);
        // With the scale applied before the translate, a mesh point v maps to Scale * (v +
        // (wall_position + XCoord, YCoord - 1)). Example: Scale 1, YCoord 0 and wall_position 0
        // put the quad at x 0..2 and y -1..1, the full height of the orthographic view.
        Matrix.scaleM(mModelMatrix, 0, (float) Scale, (float) Scale, 1);
        Matrix.translateM(mModelMatrix,0, wall_position + XCoord, YCoord - 1, 0f);

        // The combined orthographic and model matrix goes to u_MVMatrix, which the vertex shader
        // multiplies each position by.
        Matrix.multiplyMM(mMVPMatrix, 0, OrthoMatrix, 0, mModelMatrix, 0); checkGLError();

        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false,mMVPMatrix, 0); checkGLError();

        // Four vertices as a strip form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4); checkGLError();

        GLES20.glDisableVertexAttribArray(mTexCoordinateHandle); checkGLError();
        GLES20.glDisableVertexAttribArray(mPositionHandle); checkGLError();
    }

    /**
     * Holds RendererLock for the whole frame so no load, paint or undo can swap or edit a wall
     * buffer mid-draw; a GL error inside releases the lock through checkGLError before the
     * exception leaves.
     */
    public void draw() throws RendererException {
         RendererLock.lock();

        GLES20.glClear(clearmask);
		/*	shader programuna gecis yapiyoruz*/

        shaderprogram.enable();
        checkGLError();

        // Integer division puts wall WallSize / 2 at layout x 0. Example: WallSize 4 and TexOffset
        // 0.1 give start_x -4.2 and walls at -4.2, -2.1, 0 and 2.1; WallSize 3 gives -2.1, 0 and
        // 2.1. onTouch maps touches back through this same layout.
        float start_x = (WallSize / 2) * (TexOffset + 2.0f) * -1.0f;

        for (int i = 0 ; i < WallSize ; i++) {
            TextureMap tex_m = TexMap.get(i);
            draw_wall(start_x, tex_m);
            start_x += TexOffset + 2.0f;
        }


		/*	shader programini burada durduruyoruz*/

        shaderprogram.disable();
        checkGLError();

        RendererLock.unlock();
    }

    /**
     * Records the surface size used by onTouch and the scroll limits; Ratio is width over height,
     * so an h of 0 gives an infinite Ratio.
     */
    public void setViewport(int w, int h) {

        GLES20.glViewport(0, 0, w, h);
        Ratio = (float) w / h;
        Width = w;
        Height = h;
        final float left = -Ratio;
        final float right = Ratio;
        final float bottom = -1.0f;
        final float top = 1.0f;
        final float near = 1.0f;
        final float far = 10.0f;


        Matrix.frustumM(mProjectionMatrix, 0, left, right, bottom, top, near, far);

        // The orthographic view spans -Ratio..Ratio horizontally and -1..1 vertically, so one unit
        // of height covers Height / 2 pixels; draw_wall projects with this matrix.
        Matrix.orthoM(OrthoMatrix, 0, -Ratio, Ratio, -1, 1, -1, 1);
        Log.e("Graffiti", "Ratio: " + Float.toString(Ratio));
    }

    /**
     * Must run on the GL thread with a current context before draw: it builds and links the shader
     * program and looks up the attribute and uniform handles that draw_wall uses.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig cfg) throws RendererException {

        GLES20.glClearColor(0.5F, 0.5F, 0.5F, 0.5F);
        Matrix.setLookAtM(mViewMatrix, 0,
                0.0f, 0.0f, 1.5f,
                0.0f,0.0f,-5.0f,
                0.0f, 1.0f, 0.0f

        );
        // Each name is passed to Prog.bind with its array index after linking; the handles used
        // for drawing are then read back from the program below.
        createShader(shaderprogram, vertexShader, fragmentShader, new String[]{
                "a_TexCoordinate",
                "a_Position",
                "u_MVMatrix"
        });

        mPositionHandle = shaderprogram.getAttribLocation("a_Position"); checkGLError();
        mTexCoordinateHandle = shaderprogram.getAttribLocation("a_TexCoordinate"); checkGLError();
        mMVMatrixHandle = shaderprogram.getUniformLocation("u_MVMatrix"); checkGLError();
        mTextureHandle = shaderprogram.getUniformLocation("u_Texture"); checkGLError();
        checkGLError();
        shaderprogram.enable();
        GLES20.glFrontFace (GLES20.GL_CCW );
        checkGLError();

    }
    /**
     * Builds the program in a fixed order: program object, shader object, vertex and fragment
     * sources, attach, link, then the name bindings. Each failed step throws a RendererException
     * carrying the matching type and error text.
     */
    private void createShader(ShaderProgram Prog, final String vertexshader,final String fragmentshader, final String[] bind)
            throws  RendererException{
        if (!Prog.create()){
            throw new RendererException(RendererException.RendererExceptionT.CANT_CREATE_PROGRAM, shaderprogram.getErrorMsg());
        }
        Shader shaderfrag = new Shader();
        if (!shaderfrag.create()){
            throw new RendererException(RendererException.RendererExceptionT.CANT_CREATE_SHADER, shaderfrag.getErrorMsg());
        }
        if (!shaderfrag.addVertex(vertexshader)){
            throw new RendererException(RendererException.RendererExceptionT.CANT_CREATE_SHADER, shaderfrag.getErrorMsg());
        }
        if (!shaderfrag.addFragment(fragmentshader)){
            throw new RendererException(RendererException.RendererExceptionT.CANT_CREATE_SHADER, shaderfrag.getErrorMsg());
        }
        Prog.setShader(shaderfrag);
        if (!Prog.link()){
            throw new RendererException(RendererException.RendererExceptionT.CANT_LINK_SHADER, shaderfrag.getErrorMsg());
        }
        for (int i = 0 ; i < bind.length ; i++) {
            Prog.bind(i, bind[i]);
            checkGLError();
        }
    }

    /**
     * Checks one GL error flag. Callers hold RendererLock without a finally block, so the lock is
     * released here before throwing; otherwise an error in draw or LoadWall would leave it held
     * and block other threads' lock calls.
     */
    private void checkGLError() throws RendererException {
        int error = GLES20.GL_NO_ERROR;
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            if (RendererLock.isLocked()) {
                RendererLock.unlock();
            }
            throw new RendererException(error);
        }

    }

    /**
     * Reads the whole stream as UTF-8 in chunks of bufsize chars and closes it; bufsize must be
     * positive. Read or encoding errors are printed and the text read so far is returned.
     */
    private static String InputStreamToStr(final InputStream is,final int bufsize) {
        final char[] buffer = new char[bufsize];
        final StringBuilder out = new StringBuilder();
        Reader in;
        try {
            in = new InputStreamReader(is, "UTF-8");

            try {
                for (;;) {
                    int rsz = in.read(buffer, 0, buffer.length);
                    if (rsz < 0)
                        break;
                    out.append(buffer, 0, rsz);
                }
            } finally {
                in.close();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toString();
    }
    /**
     * Expects a JSON array of groups, each with a "data" array of objects holding "id", "file" and
     * "offset". All groups feed the one TexInfo map, so a repeated id keeps the last entry. Any
     * read or parse error is printed and swallowed, and the entries added before it stay.
     */
    public void LoadWallInfo(String filename) throws IOException {
        try {
            String jtext = convertStreamToString(context.getAssets().open(filename));
            JSONArray jarray = new JSONArray(jtext);
            int wall_i, wall_sz;
            for (wall_i = 0, wall_sz = jarray.length() ; wall_i < wall_sz ; wall_i++) {
                JSONObject wall = jarray.getJSONObject(wall_i);
                JSONArray wall_array = wall.getJSONArray("data");

                for (int wall_data = 0, size = wall_array.length() ; wall_data < size  ; wall_data++) {
                    JSONObject fixedtex = wall_array.getJSONObject(wall_data);
                    TextureInfo texinfo = new TextureInfo();
                    texinfo.filename = fixedtex.getString("file");
                    texinfo.offset =  (float) fixedtex.getDouble("offset");
                    TexInfo.put(fixedtex.getInt("id"), texinfo);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns a direct copy of every int from index 0 to the original's limit, positioned at 0
     * with its limit at the copied count, and leaves the original rewound. Like the wall buffers,
     * the copy is big-endian, so it uploads with the same byte layout.
     */
    private static IntBuffer clonebuffer(IntBuffer original) {

        IntBuffer clone =  ByteBuffer.allocateDirect(original.capacity() * 4).asIntBuffer();
        original.rewind(); clone.put(original); original.rewind();
        clone.flip();
        return clone;
    }
    /**
     * Alpha-blends the spray stamp centred on texel (x, y) of wall id, spilling into the wall on
     * either side when the stamp crosses its left or right edge. Each wall touched for the first
     * time in a stroke gets an undo snapshot before any of its pixels change, and changed walls
     * are flagged for upload by draw_wall. x and y are texture pixels, with y counted from the
     * bottom row.
     */
    private void PaintAt(int id, int x, int y) {
        TextureMap texmap;
        History ht;
        int a;

        // Out-of-range points, and touches beside the walls, are ignored before the lock is taken.
        if (x >= TextureWidth || y >= TextureHeight || y < 0 || x < 0 || id < 0 || id >= WallSize)
            return;
        RendererLock.lock();
        {

            int w;
            int h;

            texmap = TexMap.get(id);
            ht = his[id];

            int x_start, x_end, y_start, y_end;

            // hasUndo is cleared on ACTION_DOWN, so this copy is the wall as it was before the
            // current stroke; later calls in the same stroke leave it alone.
            if (!ht.hasUndo) {
                ht.texcopy.rewind();
                ht.hasUndo = true;
                ht.id = id;
                ht.texcopy = clonebuffer(texmap.texturebitmap);
            }

            // Read once, so the colour stays fixed for this whole stamp even if setColor runs
            // meanwhile.
            final int PaintColor = this.PaintColor;


            w = SprayBitmapUsed.getWidth();
            h = SprayBitmapUsed.getHeight();

            // A changed SpraySize is applied here by rescaling the master stamp; SprayBitmapUsed
            // must already exist, so setSprayBitmap has to be called before the first paint.
            if (w != SpraySize || h != SpraySize) {
                SprayBitmapUsed = Bitmap.createScaledBitmap(SprayBitmapNormal, SpraySize, SpraySize, false);
                w = SprayBitmapUsed.getWidth();
                h = SprayBitmapUsed.getHeight();
            }

            // The stamp covers x - w/2 up to but not including x + w/2. Example: SpraySize 128 at
            // x 10 gives columns -54..73, so the 54 negative columns go to the wall on the left.
            // For an odd size one stamp column and row are left unused.
            x_start = x - (w / 2);
            x_end = x + (w / 2);
            y_start = y - (h / 2);
            y_end = y + (h / 2);

            for (int x_pixel = x_start ; x_pixel < x_end ; x_pixel++) {
                for (int y_pixel = y_start ; y_pixel < y_end  ; y_pixel++) {

                    // Outside this wall, a column past either side edge but inside the row range
                    // goes to the neighbouring wall if there is one; anything else is logged and
                    // dropped.
                    if (x_pixel < 0 || y_pixel < 0 || y_pixel >= TextureHeight || x_pixel >= TextureWidth) {
                        // the spray overlaps the next wall
                        if (x_pixel >= TextureWidth && y_pixel >= 0 && y_pixel < TextureHeight && id + 1 < TexMap.size()) {

                            try {

                                // Column x_pixel - TextureWidth of wall id + 1, in the same row.
                                // ht is repointed to that wall's undo slot so it is snapshotted
                                // before its first change in the stroke.
                                final TextureMap tex_map2 = TexMap.get(id + 1);
                                ht = his[id + 1];

                                if (!ht.hasUndo) {
                                    ht.texcopy.rewind();
                                    ht.hasUndo = true;
                                    ht.id = id + 1;
                                    ht.texcopy = clonebuffer(tex_map2.texturebitmap);
                                }

                                // The stamp column is the offset from x_start; stamp rows are read
                                // last to first, so for an even size texel row y_start takes stamp
                                // row h - 1.
                                final int pixellocal  = SprayBitmapUsed.getPixel((x_pixel - (x_start)), (y_end - (y_start)) - (y_pixel - y_start) -1);
                                final int pixelpar = tex_map2.texturebitmap.get(TextureWidth * y_pixel + (x_pixel - TextureWidth));

                                /* Compose Colors */
                                a = ((pixellocal >> 24) & 0xFF) - (0xFF - SprayAlpha);
                                // The stamp's own alpha is lowered by 255 - SprayAlpha and clamped
                                // at 0; a zero result leaves the texel untouched. Example: stamp
                                // alpha 200 with SprayAlpha 128 gives 73.
                                if (a < 0) a = 0;
                                if (a == 0) {
                                    continue;
                                }
                                final float r_d = ((pixelpar >> 24) & 0xFF);
                                final float g_d = ((pixelpar >> 16) & 0xFF);
                                final float b_d = ((pixelpar >> 8) & 0xFF);

                                // Source channels come from the red, green and blue bytes of
                                // PaintColor and are scaled to 0..1 below.
                                final float r_s =(PaintColor >>> 16) & 0xFF;
                                final float g_s =(PaintColor >>> 8) & 0xFF;
                                final float b_s = (PaintColor) & 0xFF;


                                final float r_d_n = (r_d / 255.0f);
                                final float g_d_n = (g_d / 255.0f);
                                final float b_d_n = (b_d / 255.0f);

                                final float a_s_n = (a / 255.0f);
                                final float r_s_n = (r_s / 255.0f);
                                final float g_s_n = (g_s / 255.0f);
                                final float b_s_n = (b_s / 255.0f);

                                // Standard "over" blend with the source alpha: 0.5 alpha of paint
                                // 255 over 0 gives 127.5, truncated to 127.
                                final float r_n = ((a_s_n * r_s_n) + ((1 - a_s_n) * r_d_n)) * 255.0f;
                                final float g_n = ((a_s_n * g_s_n) + ((1 - a_s_n) * g_d_n)) * 255.0f;
                                final float b_n = ((a_s_n * b_s_n) + ((1 - a_s_n) * b_d_n)) * 255.0f;

                                // texture pixels are stored as RGBA
                                int color_put = 255;
                                // The blended texel is stored opaque: alpha 255 in the low byte,
                                // then blue, green and red above it, as FillTexture lays them out.
                                color_put |= ((int) b_n) << 8;
                                color_put |= ((int) g_n) << 16;
                                color_put |= ((int) r_n) << 24;

                                // An absolute put, so the buffer's position stays 0 for the next
                                // upload.
                                tex_map2.texturebitmap.put(TextureWidth * y_pixel + (x_pixel - TextureWidth), color_put);
                                tex_map2.texturehaschanged = true;
                            }
                            catch (IndexOutOfBoundsException e) {
                            }

                        }
                        // the spray overlaps the previous wall
                        else if (x_pixel < 0 && y_pixel >= 0 && y_pixel < TextureHeight && id - 1 >= 0) {

                            // Mirror of the right-hand case on wall id - 1. Example: TextureWidth
                            // 512 and x_pixel -3 write column 509.
                            try {


                                final TextureMap tex_map2 = TexMap.get(id - 1);

                                // Stamp column is x_pixel - x_start, as inside the wall.
                                final int pixellocal  = SprayBitmapUsed.getPixel((x_pixel - x_start), (y_end - (y_start)) - (y_pixel - y_start) -1);

                                ht = his[id - 1];

                                if (!ht.hasUndo) {
                                    ht.texcopy.rewind();
                                    ht.id = id - 1;
                                    ht.hasUndo = true;
                                    ht.texcopy = clonebuffer(tex_map2.texturebitmap);
                                }

                                // A negative column maps to TextureWidth + x_pixel on wall id - 1,
                                // as the right-edge mapping does the other way.
                                final int pixelpar = tex_map2.texturebitmap.get(TextureWidth * y_pixel + (TextureWidth + x_pixel));

                                /* Compose Colors */
                                a = ((pixellocal >> 24) & 0xFF) - (0xFF - SprayAlpha);
                                if (a < 0) a = 0;
                                if (a == 0) {
                                    continue;
                                }

                                final float r_d = ((pixelpar >> 24) & 0xFF);
                                final float g_d = ((pixelpar >> 16) & 0xFF);
                                final float b_d = ((pixelpar >> 8) & 0xFF);

                                final float r_s =(PaintColor >>> 16) & 0xFF;
                                final float g_s =(PaintColor >>> 8) & 0xFF;
                                final float b_s = (PaintColor) & 0xFF;


                                final float r_d_n = (r_d / 255.0f);
                                final float g_d_n = (g_d / 255.0f);
                                final float b_d_n = (b_d / 255.0f);

                                final float a_s_n = (a / 255.0f);
                                final float r_s_n = (r_s / 255.0f);
                                final float g_s_n = (g_s / 255.0f);
                                final float b_s_n = (b_s / 255.0f);

                                final float r_n = ((a_s_n * r_s_n) + ((1 - a_s_n) * r_d_n)) * 255.0f;
                                final float g_n = ((a_s_n * g_s_n) + ((1 - a_s_n) * g_d_n)) * 255.0f;
                                final float b_n = ((a_s_n * b_s_n) + ((1 - a_s_n) * b_d_n)) * 255.0f;

                                // texture pixels are stored as RGBA
                                int color_put = 255;
                                color_put |= ((int) b_n) << 8;
                                color_put |= ((int) g_n) << 16;
                                color_put |= ((int) r_n) << 24;

                                tex_map2.texturebitmap.put(TextureWidth * y_pixel + (TextureWidth + x_pixel), color_put);
                                tex_map2.texturehaschanged = true;
                            }
                            catch (IndexOutOfBoundsException e) {

                            }
                        }
                        else {
                            // Reached for rows above or below the wall, or for a side spill with
                            // no wall beyond it; those texels are skipped.
                            Log.e("p", "Pixel X: " + Integer.toString(x_pixel) + " Pixel Y: " + Integer.toString(y_pixel) + " id: " +Integer.toString(id));
                        }
                        continue;
                    }

                    final int pixellocal = SprayBitmapUsed.getPixel(x_pixel - x_start, (y_end - (y_start)) - (y_pixel - y_start) -1 );

                    try {
                        // Row-major index: row y_pixel starts at TextureWidth * y_pixel. An index
                        // error from the buffer skips the texel.
                        final int pixelpar = texmap.texturebitmap.get(TextureWidth * y_pixel + x_pixel);

						/* Compose Colors */
                        a = ((pixellocal >> 24) & 0xFF) - (0xFF - SprayAlpha);
                        if (a < 0) a = 0;
                        if (a == 0) {
                            continue;
                        }

                        // The destination texel is RGBA, so red sits in the top byte.
                        final float r_d = ((pixelpar >> 24) & 0xFF);
                        final float g_d = ((pixelpar >> 16) & 0xFF);
                        final float b_d = ((pixelpar >> 8) & 0xFF);

                        final float r_s =(PaintColor >>> 16) & 0xFF;
                        final float g_s =(PaintColor >>> 8) & 0xFF;
                        final float b_s = (PaintColor) & 0xFF;


                        final float r_d_n = (r_d / 255.0f);
                        final float g_d_n = (g_d / 255.0f);
                        final float b_d_n = (b_d / 255.0f);

                        final float a_s_n = (a / 255.0f);
                        final float r_s_n = (r_s / 255.0f);
                        final float g_s_n = (g_s / 255.0f);
                        final float b_s_n = (b_s / 255.0f);

                        final float r_n = ((a_s_n * r_s_n) + ((1 - a_s_n) * r_d_n)) * 255.0f;
                        final float g_n = ((a_s_n * g_s_n) + ((1 - a_s_n) * g_d_n)) * 255.0f;
                        final float b_n = ((a_s_n * b_s_n) + ((1 - a_s_n) * b_d_n)) * 255.0f;

                        // texture pixels are stored as RGBA
                        int color_put = 255;
                        color_put |= ((int) b_n) << 8;
                        color_put |= ((int) g_n) << 16;
                        color_put |= ((int) r_n) << 24;

                        texmap.texturebitmap.put(TextureWidth * y_pixel + x_pixel, color_put);
                        texmap.texturehaschanged = true;
                    }
                    catch (IndexOutOfBoundsException e) {
                    }


                }
            }

        }
        RendererLock.unlock();
    }
    /**
     * Maps a touch to a wall and texel and paints there; returns true for down, move and up, and
     * false for any other action.
     */
    public boolean onTouch(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        // Screen pixels to view units: y_mouse_f runs from 0 at the top to 2 at the bottom, and
        // x_mouse_f from 0 at the left to 2 * Ratio at the right; the offsets below centre them
        // and undo the zoom.
        final float y_mouse_f = 2.0f * y / Height;
        final float x_mouse_f = 2.0f * Ratio * x / Width;

        // Divided by Scale, as draw multiplies the walls and the scroll offsets by it.
        final float x_mouse_offset = (float) ((x_mouse_f - Ratio) / Scale);
        final float y_mouse_offset = (float) ((y_mouse_f - 1.0f) / Scale);

        // offset_x is now a layout x in draw's coordinates, where wall WallSize / 2 starts at 0,
        // with draw's XCoord shift removed.
        float offset_x = (XCoord * -1.0f) + x_mouse_offset;
        float offset_y = YCoord + y_mouse_offset;

        boolean wasleftside = false;
        boolean wastopside = false;

        // On the right side offset_x becomes the distance from the leftmost wall's left edge.
        // Example: WallSize 4, TexOffset 0.1 and offset_x 0.5 give 4.7, wall index 2, and 0.5
        // units into that wall.
        if (offset_x < 0.0f) {
            wasleftside = true;
            offset_x *= -1.0f;
        }
        else {
            offset_x += (WallSize / 2) * (2.0f + TexOffset);
        }
        // Both branches give 1 minus the original offset_y, the height above the wall's bottom
        // edge in mesh units. Example: a touch at the screen centre with YCoord 0 and Scale 1
        // gives 1, the middle row; the top edge gives 2, which lands at TextureHeight and is
        // rejected by PaintAt.
        if (offset_y < 0.0f) {
            wastopside = true;
            offset_y *= -1.0f;
        }
        else { // up down is reversed.
            offset_y = 1.0f - offset_y;
        }

        // Truncation toward zero picks the wall. On the left side, offset_x was mirrored first, so
        // the count from the centre is turned into an index from the leftmost wall; it is not
        // clamped to WallSize.
        final int wall_index = wasleftside ? WallSize / 2 - 1 - (int) (offset_x / (2.0f + TexOffset)) : (int) (offset_x / (2.0f + TexOffset));


        // Turns the mirrored distance back into a distance from the leftmost wall's edge. Example
        // with the same layout: offset_x -0.5 gives index 1 and 3.7, which is 1.6 units into wall
        // 1, texel column 410 for TextureWidth 512.
        if (wasleftside) {
            offset_x = (WallSize / 2) * (2.0f + TexOffset) - offset_x;
        }
        if (wastopside) {
            offset_y += 1.0f;
        }



        final float wall_p_offset = offset_x - (wall_index * (2.0f + TexOffset));
        // Example: TextureWidth 512 and a 1.1 unit offset give round(512 * 1.1 / 2) = 282. The
        // texture spans the wall's 2 units; an offset in the gap after it falls past the texture.
        final int wall_pixel_x = Math.round(TextureWidth * wall_p_offset / 2.0f);
        // Truncated, where the column is rounded.
        final int wall_pixel_y = (int) ((TextureHeight * offset_y) / 2.0f);

        switch (event.getAction()) {
            // A new stroke clears every undo flag, then falls through to ACTION_MOVE so the first
            // touch point is painted too; Undo can therefore revert only the latest stroke.
            case MotionEvent.ACTION_DOWN: {
                for (History ht : his) {
                    ht.hasUndo = false;
                }
            }

            case MotionEvent.ACTION_MOVE: {
                if(PlaySoundStatus) {
                    // audio is set as soon as playback is requested, so later moves in the stroke
                    // do not start a second player.
                    if (audio == null) {
                        PlayAudio("sound/spray41.mp3");
                    }
                }
                PaintAt(wall_index, wall_pixel_x, wall_pixel_y);
                return true;
            }
            // Lifting the finger stops and releases the looping sound; the painted texels stay.
            case MotionEvent.ACTION_UP: {
                PlayStop();
                return true;
            }
        }
        return false;
    }
    /**
     * Starts a looping spray sound from an asset. The player is prepared asynchronously and starts
     * in onPrepared at 0.3 volume on both channels. If the asset cannot be opened, audio stays a
     * non-null unprepared player until PlayStop clears it, so no sound plays for the rest of that
     * stroke.
     */
    private void PlayAudio(String file) {
        audio = new MediaPlayer();

        try {
            final AssetFileDescriptor afd = context.getAssets().openFd(file);
            audio.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer holds its own reference once setDataSource returns, so the descriptor
            // can be closed here.
            afd.close();
            audio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                    mp.setVolume(0.3f, 0.3f);
                    mp.start();
                }

            });
            audio.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Releasing and nulling the player lets the next stroke create a fresh one in onTouch.
     */
    private void PlayStop() {
        if (audio != null) {
            audio.stop();
            audio.release();
            audio = null;
        }
    }
    private enum ViewType {WIDTH, HEIGHT}
    /**
     * Maps a screen pixel to view units. Example: Width 1920 and Height 1080 give a Ratio of about
     * 1.78, and pixel 960 maps to x 0; vertically, pixel 0 maps to 1 and pixel Height to -1.
     */
    private float PixeltoViewport(float value, ViewType et) {
        if (et == ViewType.WIDTH) {
            final float step = (2.0f * Ratio) / Width;

            return Ratio * -1.0f + value * step;
        }
        else {
            final float step = 2.0f / Height;
            return (float) (1.0 - value * step);
        }
    }
    /**
     * Maps view units to pixels measured from the left or bottom edge. The width branch reduces to
     * value * Width / (2 * Ratio), so a value of Ratio gives Width / 2, and the height branch
     * reduces to value * Height / 2.
     */
    private int ViewporttoPixel(float value, ViewType et) {
        if (et == ViewType.WIDTH) {
            final float ratio = 2.0f * Ratio;
            Log.e("e", String.format("resize: %f", value));
            return (int) (Width - (ratio - value) * Width / ratio);
        }
        else {
            final float height = Height;
            final int h =  (int) (height - ((2.0f - value) * height / 2.0f));
            Log.e("e", String.format("h:%d", h));
            return h;
        }
    }
    /**
     * color is ARGB; PaintAt reads only its red, green and blue bytes, so the alpha byte has no
     * effect.
     */
    public void setColor(int color) {
        this.PaintColor = color;
    }

    /**
     * Both old bitmaps are recycled first; the decoded image becomes the master, and a SpraySize
     * square copy is made for painting.
     */
    public void setSprayBitmap(InputStream is) {
        if (SprayBitmapNormal != null) SprayBitmapNormal.recycle();
        if (SprayBitmapUsed != null) SprayBitmapUsed.recycle();
        SprayBitmapNormal = BitmapFactory.decodeStream(is);
        SprayBitmapUsed = Bitmap.createScaledBitmap(SprayBitmapNormal, SpraySize, SpraySize, false);

    }
    public int getSprayAlpha() {
        return SprayAlpha;
    }
    public int getSpraySize() {
        return SpraySize;
    }
    /**
     * Applied lazily: the next PaintAt sees the stamp size differ and rescales from the master.
     * createScaledBitmap needs a positive size.
     */
    public void setSpraySize(int size) {
        this.SpraySize = size;
    }
    public int getSprayColor() {
        return this.PaintColor;

    }
    /**
     * Zooming out stops once Scale is no longer above 1.0; ZoomIn has no matching upper limit.
     */
    public void ZoomOut() {
        if (Scale > 1.0) {
            Scale -= 0.1f;
            Log.e("Graffiti", "ZoomOut: " + Double.toString(Scale));
        }
    }
    public void ZoomIn() {
        Scale += 0.1f;
        Log.e("Graffiti", "ZoomIn: " + Double.toString(Scale));
    }
    public float getZoom() {
        return (float) Scale;
    }
    /**
     * Turning sound off stops the current player and drops it; turning it on takes effect at the
     * next touch move.
     */
    public void setSound(boolean value) {
        PlaySoundStatus = value;
        if (!PlaySoundStatus && audio != null) {
            audio.stop();
            audio = null;
        }
    }
    public boolean getSound() {
        return PlaySoundStatus;
    }
    /**
     * Both horizontal getters return XCoord, the layout shift draw_wall adds to every wall; a
     * positive value moves the walls right.
     */
    public float getScrollLeft() {
        return XCoord;
    }
    public float getScrollRight() {
        return XCoord;
    }
    public float getScrollUp() {
        return YCoord;
    }
    public float getScrollDown() {
        return YCoord;
    }
    /**
     * YCoord is added to each wall's vertical shift in draw_wall, so ScrollDown moves the walls up
     * on screen and ScrollUp moves them down.
     */
    public void ScrollDown() {
        YCoord += 0.1f;
    }
    public void ScrollUp() {
        YCoord -= 0.1f;
    }
    /**
     * Scrolling left is allowed only while the stepped XCoord stays below the row's half width
     * minus 0.04, TexOffset and Ratio. Example: WallSize 4, TexOffset 0.1 and Ratio 1.5 give 4.2 -
     * 0.04 - 0.1 - 1.5 = 2.56. Scale is not part of the bound.
     */
    public void ScrollLeft() {
        float start_x = (((WallSize / 2) * (2.0f + TexOffset)) - 0.04f) - TexOffset - Ratio ;
        if (XCoord + 0.1f < start_x) XCoord += 0.1f;
    }
    /**
     * Uses the same bound as ScrollLeft, but tests -XCoord before stepping, so -XCoord can end up
     * to 0.1 past it.
     */
    public void ScrollRight() {
        float start_x = ((WallSize / 2) * (2.0f + TexOffset)) - (Ratio + 0.04f)  - TexOffset ;
        if  (XCoord * -1.0f < start_x) XCoord -= 0.1f;

    }
    /**
     * Each wall with a snapshot from the latest stroke gets a clone of that snapshot as its new
     * pixel buffer, so the snapshot itself never becomes the live buffer, and is flagged for
     * upload. Every flag is then cleared, so a second Undo changes nothing until a new stroke
     * paints.
     */
    public void Undo() {
        RendererLock.lock();
        {
            for (int i = 0, size = WallSize ; i < size ; i++) {
                TextureMap texmap;
                Log.e("e", "undo");
                if (his[i].hasUndo) {
                    his[i].texcopy.rewind();
                    // PaintAt sets id to the slot's own wall index, so his[i] restores wall i.
                    texmap = TexMap.get(his[i].id);
                    texmap.texturebitmap.clear();
                    texmap.texturebitmap = clonebuffer(his[i].texcopy);
                    texmap.texturebitmap.rewind();
                    texmap.texturehaschanged = true;

                    his[i].texcopy.rewind();
                }
                his[i].hasUndo = false;
            }
        }
        RendererLock.unlock();
    }

    public void setAlpha(int value) {
        this.SprayAlpha = value;

    }

    public int getWallSize() {
        return WallSize;
    }

    /**
     * Writes each wall to its own file named str + ".tex_" + index in filepath: TextureWidth *
     * TextureHeight big-endian ints, row by row, with no header, so Load must be given the same
     * sizes and wall count. str is part of the format pattern, so a % in it is read as a
     * specifier. A failure on one wall is printed and the loop moves on.
     */
    public void Save(String str, File filepath) {
        RendererLock.lock();
        {
            for (int i = 0; i < WallSize; i++) {
                TextureMap texmap;

                try {
                    texmap = TexMap.get(i);
                    final DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(filepath, String.format(str + ".tex_%d", i))));

                    for (int y_pixel = 0; y_pixel < TextureHeight; y_pixel++) {
                        for (int x_pixel = 0; x_pixel < TextureWidth; x_pixel++) {
                            out.writeInt(texmap.texturebitmap.get(TextureWidth * y_pixel + x_pixel));
                        }
                    }
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        RendererLock.unlock();
    }
    /**
     * Replaces all walls with files written by Save. The sizes must match those used when saving.
     * A missing or short file leaves the rest of that wall blank, so TexMap keeps WallSize walls.
     */
    public void Load(int wall_sz, int texture_width, int texture_height, String str, File filepath) {
        RendererLock.lock();
        {
            // The same teardown as LoadWall; TexOffset is left as it was, so the gap between walls
            // comes from the last LoadWall.
            for (int i = 0 ; i < TexMap.size() ; i++) {
                TextureMap cache = TexMap.get(i);
                GLES20.glDeleteTextures(1, cache.texture_id, 0);
            }

            TexMap.clear();
            // Overwriting WallSize makes draw, touches and Save use the loaded wall count.
            WallSize = wall_sz;

            TextureWidth = texture_width;
            TextureHeight = texture_height;
            his = new History[wall_sz];
            for (int i = 0 ; i < wall_sz ; i++) {
                his[i] = new History();
                his[i].texcopy  =  ByteBuffer.allocateDirect(TextureWidth * TextureHeight * 4).asIntBuffer();
                final TextureMap texture_temp = new TextureMap();
                texture_temp.texturehaschanged = true;
                texture_temp.textureneedsallocation = true;
                // No texture name is generated here; draw_wall generates it on the GL thread.
                texture_temp.texturebitmap = ByteBuffer.allocateDirect(texture_width * texture_height * 4).asIntBuffer();
                TexMap.add(texture_temp);
                // readInt is big-endian like Save's writeInt, and the absolute puts keep position
                // 0 for the first upload.
                try (DataInputStream in = new DataInputStream(new FileInputStream(new File(filepath, String.format( str + ".tex_%d" , i))))) {
                    for (int y = 0 ; y < texture_height ; y++) {
                        for (int x = 0 ; x < texture_width ; x++) {

                            texture_temp.texturebitmap.put(y * texture_width + x, in.readInt());
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        RendererLock.unlock();
    }

    public int getTextureWidth() {
        return TextureWidth;
    }
    public int getTextureHeight() {
        return TextureHeight;
    }
    /**
     * Exports the walls side by side, with no gap, as one ARGB PNG of WallSize * TextureWidth by
     * TextureHeight. The bitmap is created before taking the lock and compressed after releasing
     * it, so the lock covers only the pixel copy.
     */
    public void SaveImage(OutputStream os) {
        final Bitmap screen = Bitmap.createBitmap(WallSize * TextureWidth, TextureHeight, Bitmap.Config.ARGB_8888);
        RendererLock.lock();
        for (int i = 0 ; i < WallSize ; i++) {
            TextureMap texmap;
            texmap = TexMap.get(i);
            for (int y = 0; y < TextureHeight; y++) {
                for (int x = 0; x < TextureWidth ; x++) {
                    final int color = texmap.texturebitmap.get(TextureWidth * y + x);

                    // RGBA texture pixel to ARGB bitmap pixel
                    int color_put = 0;
                    // Example: texel 0x336699FF becomes 0xFF336699; alpha moves from the low byte
                    // to the top.
                    color_put |= (color&0xFF) << 24;
                    color_put |= (color>>24&0xFF) << 16;
                    color_put |= (color>>16&0xFF) << 8;
                    color_put |= (color>>8&0xFF)  & 0xFF;
                    screen.setPixel(i * TextureWidth + x, y , color_put);

                }
            }
        }
        RendererLock.unlock();
        screen.compress(Bitmap.CompressFormat.PNG, 100, os);
    }

    /**
     * Per-wall GL texture name plus its CPU pixel copy. texturehaschanged marks a pending upload,
     * and textureneedsallocation marks that a full allocation is still needed.
     */
    private class TextureMap {
        /**
         * An array of one because glGenTextures and glDeleteTextures fill and read arrays; a new
         * TextureMap starts at 0, which draw_wall treats as no texture name yet.
         */
        public int[] texture_id = new int[1];
        /**
         * Big-endian RGBA ints, TextureWidth * TextureHeight long, with row 0 at the bottom of the
         * wall.
         */
        public IntBuffer texturebitmap;
        public boolean textureneedsallocation;
        public boolean texturehaschanged;
    }

    private class History {
        /**
         * Undo slot for one wall: texcopy holds the wall's pixels from before the current stroke,
         * hasUndo says the copy belongs to this stroke, and id is the wall it restores.
         */
        IntBuffer texcopy;
        boolean hasUndo;
        int id;
    }

    /**
     * Shared quad vertices and texture coordinates, filled once in the constructor and reused for
     * every wall.
     */
    private FloatBuffer basemesh_n;
    private FloatBuffer basemesh_tex_coord_n;


    private MediaPlayer audio;

    /**
     * Bits passed to glClear in draw, set by resetColorBufferBit and resetDepthBufferBit.
     */
    private int clearmask;

    private float[] mViewMatrix = new float[16];
    private float[] mProjectionMatrix = new float[16];
    /**
     * Orthographic projection from setViewport; draw_wall multiplies it with mModelMatrix into
     * mMVPMatrix.
     */
    private float[] OrthoMatrix = new float[16];
    private float[] mModelMatrix = new float[16];
    private float[] mMVPMatrix = new float[16];

    private ShaderProgram shaderprogram = new ShaderProgram();
    int mColorHandle;
    int mMVPMatrixHandle;

    private int mPositionHandle;


    private int mMVMatrixHandle;

    private int mTextureHandle;
    private int mTexCoordinateHandle;
    /**
     * The size of every wall's pixel buffer; the walls share one size.
     */
    private int TextureWidth;
    private int TextureHeight;
    private int[] TextureHandle = new int[1];
    /**
     * The master spray stamp as decoded, and the SpraySize copy that PaintAt samples.
     */
    private Bitmap SprayBitmapNormal;
    private Bitmap SprayBitmapUsed;
    /**
     * The horizontal gap between walls in layout units; each wall is 2 units wide, so walls start
     * every 2 + TexOffset units.
     */
    private float TexOffset;
    /**
     * Undo slots, one per wall, indexed like TexMap.
     */
    History[] his;
    /**
     * Walls in left-to-right draw order.
     */
    Vector<TextureMap> TexMap = new Vector<TextureMap>();
    private int WallSize = 1;
    /**
     * Held by draw, both LoadWall overloads, PaintAt, Undo, Save, Load and SaveImage while they
     * read or replace wall state.
     */
    private ReentrantLock RendererLock = new ReentrantLock();
    /**
     * Opaque black in ARGB.
     */
    private int PaintColor = 0xFF000000;
    /**
     * Surface aspect and size from setViewport; onTouch divides by Width and Height, so touches
     * must come after it.
     */
    private float Ratio;
    private int Width;
    private int Height;
    /**
     * The zoom factor draw_wall applies to each wall and its scroll shift; onTouch divides by it
     * to map back.
     */
    private double Scale = 1.0f;
    private float XCoord = 0.0f, YCoord = 0.0f;
    /**
     * 0..255; at 255, PaintAt uses the stamp's own alpha unchanged.
     */
    private int SprayAlpha = 255;



    /**
     * Edge length in pixels of the square stamp PaintAt uses.
     */
    private int SpraySize = 128;
    private int[] SpraySound = new int[3];
    private int[] ClickingSound = new int[2];
    /**
     * Whether touch moves start the spray sound.
     */
    private boolean PlaySoundStatus;

    private Context context;
    /**
     * Wall image id to asset file and gap width, filled by LoadWallInfo and read by LoadWall(int).
     */
    private HashMap<Integer, TextureInfo> TexInfo = new HashMap<Integer, TextureInfo>();
    long m1 = System.currentTimeMillis();
    long m2;
    int fps = 0;
    /**
     * Passes the texture coordinate through and transforms the position by u_MVMatrix, which
     * draw_wall fills with the orthographic times model matrix.
     */
    static final String vertexShader =
                    "uniform mat4 u_MVMatrix;\n" +       // A constant representing the combined model/view/projection matrix.

                    "attribute vec4 a_Position;\n"  +
                    "attribute vec2 a_TexCoordinate;\n" +

                    "varying vec2 v_TexCoordinate;\n" +
                    "void main() { \n" +

                    "v_TexCoordinate = a_TexCoordinate;\n" +
                    "gl_Position = u_MVMatrix * a_Position;\n" +

                    "}\n";



    /**
     * Outputs the sampled texel unchanged, alpha included.
     */
    static final String fragmentShader =
                    "precision mediump float;\n" +
                    "varying vec2 v_TexCoordinate;\n" +
                    "uniform sampler2D u_Texture;\n" +
                   		  "void main()\n" +
                                    "{\n" +
                                    "vec4 color = texture2D(u_Texture, v_TexCoordinate);\n" +
                                    "gl_FragColor = color;\n" +
                                    "}\n";

    /**
     * Bytes per float, used to size the direct vertex buffers.
     */
    public static int Float_Size = 4;
}
