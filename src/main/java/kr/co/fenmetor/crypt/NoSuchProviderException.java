/*
 * Checked provider error that symEncrypt and symDecrypt declare.
 */
package kr.co.fenmetor.crypt;

public class NoSuchProviderException extends Exception
{

	public NoSuchProviderException()
	{
		super();
	}
	
	public NoSuchProviderException(String msg)
	{
		super(msg);
	}
	
}
