/*
 * Checked error for unknown algorithm names, thrown by makeKey and makeIV.
 */
package kr.co.fenmetor.crypt;

public class NoSuchAlgorithmException extends Exception
{
	public NoSuchAlgorithmException()
	{
		super();
	}
	
	public NoSuchAlgorithmException(String msg)
	{
		super(msg);
	}
}
