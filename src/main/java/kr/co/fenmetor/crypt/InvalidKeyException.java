/*
 * Checked key error with an optional message, a subtype of KeyException.
 */
package kr.co.fenmetor.crypt;

public class InvalidKeyException extends KeyException
{
	public InvalidKeyException()
	{
		super();
	}
	
	public InvalidKeyException(String msg)
	{
		super(msg);
	}
}
