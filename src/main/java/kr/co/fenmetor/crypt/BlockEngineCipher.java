package kr.co.fenmetor.crypt;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A block cipher whose block work is done by a BouncyCastle lightweight engine; fed one block a call.
 */
abstract class BlockEngineCipher extends Cipher
{
	private final BlockCipher engine;

	BlockEngineCipher(BlockCipher engine)
	{
		// Not buffering makes Cipher.update feed engineUpdate one block a call. Not padding makes
		// Cipher.crypt apply the padding scheme.
		super(false, false);
		this.engine = engine;
	}

	protected int engineBlockSize()
	{
		return engine.getBlockSize();
	}

	protected void engineInitEncrypt(byte[] key)
	{
		engine.init(true, new KeyParameter(key));
	}

	protected void engineInitDecrypt(byte[] key)
	{
		engine.init(false, new KeyParameter(key));
	}

	/**
	 * Exactly one block is processed and inLen is ignored. This relies on Cipher.update passing
	 * whole blocks.
	 */
	protected int engineUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
	{
		return engine.processBlock(in, inOffset, out, outOffset);
	}
}
