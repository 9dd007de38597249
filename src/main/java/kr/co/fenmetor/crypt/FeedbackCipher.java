/*
 * Contract for ciphers that need an initial vector: set it, read it, and report its length.
 */
package kr.co.fenmetor.crypt;

public interface FeedbackCipher
{
	public abstract void setInitialVector(byte[] start) throws InvalidParameterException;
	
	public abstract byte[] getInitialVector();
	
	public abstract int getInitialVectorLength();
}
