package kr.co.fenmetor.crypt;

/**
 * Base class of the padding schemes; the cipher that uses one sets its block size.
 */
public abstract class PaddingScheme implements Padding
{
	private final String name;
	/**
	 * This stays 0 until setBlockSize, and padLength would then divide by zero.
	 */
	protected int blockSize;

	protected PaddingScheme(String name)
	{
		this.name = name;
	}

	/**
	 * Package-private: Cipher.getInstance sets it once the cipher is known.
	 */
	void setBlockSize(int blockSize)
	{
		// This throws before storing, so a refused size leaves the old one.
		if (!engineIsValidBlockSize(blockSize))
			throw new InvalidParameterException(name + ": invalid block size " + blockSize);
		this.blockSize = blockSize;
	}

	public int pad(byte data[], int offset, int length)
	{
		return enginePad(data, offset, length);
	}

	public int unpad(byte data[], int offset, int length)
	{
		return engineUnpad(data, offset, length);
	}

	/**
	 * @return the number of bytes that pad adds to length bytes: 1 to blockSize
	 */
	public int padLength(int length)
	{
		// A whole block is added when length is already aligned. E.g. block 16: 37 gives 11, 32
		// gives 16.
		return blockSize - length % blockSize;
	}

	public String paddingScheme()
	{
		return name;
	}

	protected abstract boolean engineIsValidBlockSize(int blockSize);

	/**
	 * @return the number of padding bytes written after offset + length
	 */
	protected abstract int enginePad(byte b[], int offset, int length);

	/**
	 * @return the length of the data without its padding
	 */
	protected abstract int engineUnpad(byte b[], int offset, int length);
}
