/*
 * Base for feedback modes that keep an initial vector beside the wrapped block cipher.
 * engineSetCipher sets the vector length to the cipher's block size and clears any vector. So
 * setInitialVector must come after it, and it succeeds only once per cipher setting.
 */
package kr.co.fenmetor.crypt;

public abstract class FeedbackMode extends Mode implements FeedbackCipher
{
	protected byte[]   ivStart;
	protected byte[]   ivQueue;
	protected int	   queIndex;
	protected int  ivLength;
	
	protected FeedbackMode(boolean implBuffering, boolean implPadding)
	{
		super(implBuffering, implPadding);
	}
	
	protected void engineSetCipher(Cipher cipher)
	{
		super.engineSetCipher(cipher);
		ivLength = cipher.blockSize();
		// no initial vector until the caller sets one; the mode refuses to run without it
		ivStart = null;
		ivQueue = null;
		queIndex = 0;
	}
	
	public void setInitialVector(byte[] iv) throws InvalidParameterException
	{
		if (ivStart != null) throw new InvalidParameterException(getMode() + ":ivStart already set");
		
		if (iv.length != ivLength) 
			throw new InvalidParameterException(getMode() + ":Initial Vector's length  should be equal Queue's length");
		// The copies keep later changes to the caller's array out of both the stored vector and
		// the working queue.
		ivStart = iv.clone();
		ivQueue = ivStart.clone();
		queIndex = ivLength;
	}
	
	public byte[] getInitialVector()
	{
		return ivStart == null ? null : ivStart.clone();
	}
	
	public int getInitialVectorLength()
	{
		return ivLength;
	}
	
	public boolean ivRequired()
	{
		return true;
	}
	
	public abstract String getFeedbackMode();
	
	public abstract void reset();
}
