/*
 * Pads by appending padLen bytes that each hold padLen, and unpads by reading that count back from
 * the final byte.
 */
package kr.co.fenmetor.crypt;

public final class PKCS extends PaddingScheme
{

	public PKCS()
	{
		super("PKCS");
	}

	protected boolean engineIsValidBlockSize(int blockSize)
	{
		return true;
	}

	protected int enginePad(byte b[], int offset, int length)
	{
		int padLen = padLength(length);
		int end = offset + length;
		for (int i = 0; i < padLen; i++)
			b[end++] = (byte)padLen;

		return padLen;
	}

	protected int engineUnpad(byte b[], int offset, int length)
	{
		int end = (offset + length) - 1;
		int padLen = b[end] & 0xff;
		int unpaddedLen = length - padLen;
		// Only the last byte is checked; a count larger than the data or the block size prints a
		// warning and leaves the length as is, e.g. a final 0x03 on 16 bytes gives 13.
		if (unpaddedLen >= 0 && padLen <= blockSize)
			return unpaddedLen;
		String str = Integer.toHexString(padLen);
		if (str.length() == 1)
			str = "0" + str;
		System.err.println("<!> Encounter invalid rfc1423-padding(0x" + str + "), so skip unpadding.");
		return length;
	}
}
