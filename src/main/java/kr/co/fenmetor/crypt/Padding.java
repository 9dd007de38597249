/*
 * Declares a padding scheme's operations: pad and unpad a byte range, give the pad length for a
 * data length, and name the scheme.
 */
package kr.co.fenmetor.crypt;

public interface Padding
{

	public abstract int pad(byte data[], int offset, int length);

	public abstract int unpad(byte data[], int offset, int length);

	public abstract int padLength(int length);

	public abstract String paddingScheme();
}
