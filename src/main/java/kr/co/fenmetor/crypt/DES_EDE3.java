package kr.co.fenmetor.crypt;

import org.bouncycastle.crypto.engines.DESedeEngine;

/**
 * Triple DES (EDE), block 8 bytes, key 24 bytes.
 */
public final class DES_EDE3 extends BlockEngineCipher
{
	public DES_EDE3()
	{
		// CTI finds this class under "3DES" and also "TripleDES", as the tests show.
		super(new DESedeEngine());
	}
}
