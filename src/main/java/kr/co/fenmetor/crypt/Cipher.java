package kr.co.fenmetor.crypt;

/**
 * Base class of the block ciphers and of the modes that wrap them.
 * An instance is made by name through CTI and CryptoProperties, e.g. "SEED/CBC/PKCS".
 */
public abstract class Cipher
{
	private final boolean implBuffering;
	private final boolean implPadding;
	private int state = 0; // 0 not initialised, 1 encrypting, 2 decrypting
	private String algorithm;
	private String mode = "ECB";
	private Padding padding;

	/**
	 * @param implBuffering whether engineUpdate takes the input whole; if not, it is fed one block a call
	 * @param implPadding whether the cipher does its own padding
	 */
	protected Cipher(boolean implBuffering, boolean implPadding)
	{
		this.implBuffering = implBuffering;
		this.implPadding = implPadding;
	}

	/**
	 * @param transformation "ALG", "ALG/MODE" or "ALG/MODE/PAD"; the mode ECB is the bare cipher
	 */
	public static Cipher getInstance(String transformation) throws NoSuchAlgorithmException
	{
		// names[0] is the algorithm, names[1] the mode and names[2] the padding. Any further parts
		// are ignored.
		String[] names = transformation.split("/");
		Cipher cipher = (Cipher) CTI.getImplementation(names[0], "Cipher");
		// ECB gets no Mode wrapper: the bare cipher is returned.
		if (names.length > 1 && !"ECB".equals(names[1]))
		{
			Mode mode = (Mode) CTI.getImplementation(names[1], "Mode");
			// The returned object is the mode, holding the cipher it wraps.
			mode.engineSetCipher(cipher);
			cipher = mode;
		}
		cipher.algorithm = names[0];
		if (names.length > 1)
			cipher.mode = names[1];
		if (names.length > 2)
		{
			PaddingScheme padding = (PaddingScheme) CTI.getImplementation(names[2], "PaddingScheme");
			// This runs after any wrapping, so the padding takes the block size the returned
			// object reports.
			padding.setBlockSize(cipher.blockSize());
			cipher.padding = padding;
		}
		return cipher;
	}

	public final String getAlgorithm()
	{
		return algorithm;
	}

	public final String getMode()
	{
		return mode;
	}

	public final String getPadding()
	{
		// "NONE" means no third part was given.
		return padding == null ? "NONE" : padding.paddingScheme();
	}

	public final int getState()
	{
		return state;
	}

	public final int blockSize()
	{
		return engineBlockSize();
	}

	public final void initEncrypt(byte[] key)
	{
		engineInitEncrypt(key);
		// The state changes only if the engine init returned without throwing.
		state = 1;
	}

	public final void initDecrypt(byte[] key)
	{
		engineInitDecrypt(key);
		state = 2;
	}

	/**
	 * Encrypts or decrypts inLen bytes; a cipher that does not buffer takes whole blocks only.
	 *
	 * @return the number of bytes written to out
	 */
	public final int update(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
	{
		try
		{
			if (implBuffering)
				return engineUpdate(in, inOffset, inLen, out, outOffset);
			int blockSize = engineBlockSize();
			int done = 0;
			// Only whole blocks are processed, and any tail is neither written nor counted. E.g.
			// 37 bytes at block 8 returns 32.
			for (; done + blockSize <= inLen; done += blockSize)
				engineUpdate(in, inOffset + done, blockSize, out, outOffset + done);
			return done;
		}
		catch (CryptoException e)
		{
			// The checked CryptoException becomes an unchecked one carrying its message.
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Encrypts (padding first) or decrypts (unpadding after) the whole input.
	 */
	public final byte[] crypt(byte[] data)
	{
		// Padding applies only when a scheme was named and the cipher does not pad itself.
		boolean padded = padding != null && !implPadding;
		int length = data.length;
		if (padded && state == 1)
		{
			// This grows data by padLength bytes, which pad then fills. E.g. 37 bytes at block 8
			// gives 3 more, 40 in all.
			data = ByteUtil.plus(data, new byte[padding.padLength(length)]);
			length += padding.pad(data, 0, length);
		}
		byte[] out = new byte[length];
		// When not initialised (state 0), neither pad nor unpad runs. Any partial final block is
		// dropped by update.
		length = update(data, 0, length, out, 0);
		if (padded && state == 2)
			length = padding.unpad(out, 0, length);
		// The output is cut only when unpadding or update shortened it.
		return length == out.length ? out : ByteUtil.subBytes(out, 0, length);
	}

	protected abstract int engineBlockSize();

	protected abstract void engineInitEncrypt(byte[] key);

	protected abstract void engineInitDecrypt(byte[] key);

	protected abstract int engineUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
		throws CryptoException;
}
