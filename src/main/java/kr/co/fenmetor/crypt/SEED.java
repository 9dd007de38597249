package kr.co.fenmetor.crypt;

import org.bouncycastle.crypto.engines.SEEDEngine;

/**
 * SEED, block 16 bytes, key 16 bytes.
 */
public final class SEED extends BlockEngineCipher
{
	public SEED()
	{
		// The 16-byte block means CBC wants a 16-byte vector. An 8-byte one is refused.
		super(new SEEDEngine());
	}
}
