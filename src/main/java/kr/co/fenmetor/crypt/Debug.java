/*
 * Prints bytes to standard output as two-digit hex, sixteen per line, for debugging.
 */
package kr.co.fenmetor.crypt;

public class Debug
{
	public static void prHex(byte src)
	{
		System.out.print("0x");
		int buf;
		for (int i = 1; i >= 0; i--)
		{
			// Prints the upper nibble first, and the mask drops sign extension, so byte -1 prints
			// as 0xff.
			buf=(src >> (i*4)) & 0x0F;
			System.out.print(Integer.toHexString(buf));
		}
	}

	public static void prHex(byte[] array)
	{
		for (int i = 0; i< array.length ; i++)
		{
			Debug.prHex(array[i]);
			System.out.print(" ");
			if( i!=0 && (i+1) % 16 == 0 ) System.out.println();
		}
		System.out.println();
	}
}
