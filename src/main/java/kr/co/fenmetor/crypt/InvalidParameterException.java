/*
 * Unchecked argument error that FeedbackMode throws on a bad or repeated vector.
 */
package kr.co.fenmetor.crypt;

public class InvalidParameterException extends IllegalArgumentException
{
	public InvalidParameterException()
	{
		super();
	}
	
	public InvalidParameterException(String msg)
	{
		super(msg);
	}
}
