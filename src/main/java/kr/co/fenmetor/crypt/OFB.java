/*
 * Turns a block cipher into a byte stream in output feedback mode: the cipher repeatedly encrypts
 * a queue seeded from the initial vector, and each data byte is XORed with the next queue byte.
 */
package kr.co.fenmetor.crypt;

public class OFB extends FeedbackMode
{

	public OFB()
	{
		super(true, false);
	}

	public OFB(Cipher c)
	{
		this();
		engineSetCipher(c);
	}

	public OFB(Cipher c, byte iv[])
	{
		this(c);
		setInitialVector(iv);
	}

	protected int engineBlockSize()
	{
		// Bytes are processed one at a time, so input of any length works.
		return 1;
	}

	protected void engineInitEncrypt(byte key[])
	{
		cipher.initEncrypt(key);
		if (ivStart != null)
			System.arraycopy(ivStart, 0, ivQueue, 0, ivLength);
		queIndex = ivLength;
	}

	protected void engineInitDecrypt(byte key[])
	{
		// Decryption also encrypts the queue, because both directions XOR with the same keystream.
		cipher.initEncrypt(key);
		if (ivStart != null)
			System.arraycopy(ivStart, 0, ivQueue, 0, ivLength);
		queIndex = ivLength;
	}

	protected int engineUpdate(byte in[], int inOffset, int inLen, byte out[], int outOffset)
		throws CryptoException
	{
		if (ivQueue == null)
			throw new InvalidParameterException("OFB: Initial vector is not set");
		if (getState() == 0)
			throw new CryptoException("OFB: State of Cipher is UNINITIALIZED");
		// If the output starts inside the input and ahead of it, writing would overwrite bytes not
		// yet read, so the input is copied first; the long cast keeps the end offset from
		// overflowing.
		if (in == out && outOffset > inOffset && outOffset < (long) inOffset + inLen)
		{
			byte temp[] = new byte[inLen];
			System.arraycopy(in, inOffset, temp, 0, inLen);
			in = temp;
			inOffset = 0;
		}
		for (int i = 0; i < inLen; i++)
			out[outOffset + i] = operation(in[inOffset + i]);

		return inLen;
	}

	private byte operation(byte in_byte)
	{
		// queIndex equal to ivLength means the queue is used up; with an 8-byte queue, 13 bytes
		// encrypt it twice and leave queIndex at 5.
		if (queIndex >= ivLength)
		{
			queIndex = 0;
			cipher.update(ivQueue, 0, ivLength, ivQueue, 0);
		}
		in_byte = (byte)(in_byte ^ ivQueue[queIndex]);
		queIndex++;
		return in_byte;
	}

	public String getFeedbackMode()
	{
		return "OFB";
	}

	public void reset()
	{
		System.arraycopy(ivStart, 0, ivQueue, 0, ivLength);
		queIndex = ivLength;
	}

	public void setInitialVector(byte iv[])
		throws InvalidParameterException
	{
		if (iv.length != ivLength)
		{
			throw new InvalidParameterException(getMode() + ":Initial Vector's length  should be equal Queue's length");
		}
		// Two copies are kept: ivQueue is overwritten as keystream, and ivStart keeps the seed for
		// reset.
		ivStart = iv.clone();
		ivQueue = ivStart.clone();
		queIndex = ivLength;
	}
}
