package kr.co.fenmetor.crypt;

/**
 * Base class for block cipher modes that wrap an underlying cipher.
 */
public abstract class Mode extends Cipher
{
	/**
	 * The underlying block cipher.
	 */
	protected Cipher cipher;
	
	/**
	 * @param implBuffering whether this mode does its own buffering
	 * @param implPadding whether this mode does its own padding
	 */
	protected Mode(boolean implBuffering, boolean implPadding)
	{
		super(implBuffering, implPadding);
	}
	
	public String toString()
	{
		return "Mode <<" + getAlgorithm() + "/" + getMode() + "/" + getPadding() + ">>";
	}
	
	/**
	 * Sets the underlying block cipher.
	 * 
	 * @param cipher the cipher to use
	 * @exception NullPointerException if cipher is null
	 */

	protected void engineSetCipher(Cipher cipher)
	{
		// A null cipher is rejected here, when it is set, and not at first use.
		if (cipher == null)
			throw new NullPointerException("engineCipher():cipher ==null");
		this.cipher = cipher;
	}
}
