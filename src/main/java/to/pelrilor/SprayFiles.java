/*
 * Holds one spray file name.
 */
package to.pelrilor;

public class SprayFiles {
	public String file;
}
