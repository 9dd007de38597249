/*
 * Checked base exception for key errors, which InvalidKeyException extends.
 */
package kr.co.fenmetor.crypt;

public class KeyException  extends Exception
{
	public KeyException()
	{
		super();
	}
	
	public KeyException(String msg)
	{
		super(msg);
	}
}
