/*
 * Adds one 0x80 byte and then zeros up to the next block boundary, and on unpad strips trailing
 * zeros back to that 0x80; any block size is accepted.
 */
package kr.co.fenmetor.crypt;

/**
 * Pads with one 0x80 byte followed by zero bytes.
 */
public final class OneZeroes extends PaddingScheme
{

	public OneZeroes()
	{
		super("OneZeroes");
	}

	protected boolean engineIsValidBlockSize(int blockSize)
	{
		return true;
	}

	protected int enginePad(byte b[], int offset, int length)
	{
		int padLen = padLength(length);
		int end = offset + length;
		b[end] = (byte)0x80;
		for (int i = 1; i < padLen; i++)
			b[end + i] = 0;

		return padLen;
	}

	protected int engineUnpad(byte b[], int offset, int length)
	{
		int end = (offset + length) - 1;
		while (end >= offset && b[end] == 0)
			end--;
		// With no 0x80 before the trailing zeros, the whole length is kept and a warning is
		// printed instead of failing.
		if (end >= offset && b[end] == (byte)0x80)
			return end - offset;
		System.err.println("<!> Encounter invalid OneZeroes-padding, so skip unpadding.");
		return length;
	}
}
