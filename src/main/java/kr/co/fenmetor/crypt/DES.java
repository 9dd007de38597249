package kr.co.fenmetor.crypt;

import org.bouncycastle.crypto.engines.DESEngine;

/**
 * DES, block 8 bytes, key 8 bytes.
 */
public final class DES extends BlockEngineCipher
{
	public DES()
	{
		// Block and key sizes come from the BouncyCastle engine; this class only picks it.
		super(new DESEngine());
	}
}
