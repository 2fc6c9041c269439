/*
 * Texture file name and offset, filled by NewDialog from the "info" asset.
 */
package to.pelrilor;

public class TextureInfo {
	public String filename;
	public float offset;
}
