package kr.co.fenmetor.crypt;

/**
 * Base64 conversion of raw bytes, using the standard alphabet and '=' padding.
 */
public class Form
{
	// ASCII codes for characters 'A', ..., 'Z', 'a', ..., 'z', '0', ..., '9',
	// and two additional ones '+' and '/'

	private static byte[] chartable =
	{ (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F',
			(byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K',
			(byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P',
			(byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U',
			(byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z',
			(byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e',
			(byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
			(byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o',
			(byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't',
			(byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y',
			(byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3',
			(byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8',
			(byte) '9', (byte) '+', (byte) '/' }; // total 64

	/**
	 * Encodes the input byte array as Base64 text.
	 * 
	 * @param in
	 *            The input byte array
	 * @return encoded string, or <CODE>null</CODE> if input was <CODE>null</CODE>.
	 */

	public static String toPrintable(byte[] in)
	{
		if (in == null)
			return null;
		if (in.length == 0)
			return "";

		int inputlength = in.length;
		int outputlength = 0;
		// Check remainder if inputlength is divided by 3
		// Calculate size of output array
		int mod = inputlength % 3;
		// Output is rounded up to whole 4-character groups, so 4 or 5 input bytes both give 8
		// characters.
		if (mod != 0)
			outputlength = (inputlength / 3 + 1) * 4;
		else
			outputlength = inputlength / 3 * 4;

		// Allocate an output array
		byte[] output = new byte[outputlength];

		int i = 0, j = 0;

		if (inputlength >= 3)
		{

			for (; i <= inputlength - 3;)
			{
				// Each 3 bytes split into four 6-bit values. Shifting a byte keeps its sign, so
				// the masks are needed for bytes of 0x80 and above.
				output[j++] = change((byte) ((in[i] >>> 2) & 0x3f));
				output[j++] = change((byte) (((in[i] << 4) & 0x30) | ((in[i + 1] >>> 4) & 0x0f)));
				output[j++] = change((byte) (((in[i + 1] << 2) & 0x3c) | ((in[i + 2] >>> 6) & 0x03)));
				output[j++] = change((byte) (in[i + 2] & 0x3f));
				i += 3;
			}
		}
		// One leftover byte gives 2 characters plus "==", and two leftover bytes give 3 characters
		// plus "=".
		switch (mod)
		{
		case 1:
			output[j++] = change((byte) ((in[i] >>> 2) & 0x3f));
			output[j++] = change((byte) ((in[i] << 4) & 0x30));
			output[j++] = '=';
			output[j++] = '=';
			break;
		case 2:
			output[j++] = change((byte) ((in[i] >>> 2) & 0x3f));
			output[j++] = change((byte) (((in[i] << 4) & 0x30) | ((in[i + 1] >>> 4) & 0x0f)));
			output[j++] = change((byte) ((in[i + 1] << 2) & 0x3c));
			output[j++] = '=';
			break;
		default:
			break;
		}
		return new String(output);
	}

	/**
	 * n must lie in 0..63, and every caller masks it to stay within that range.
	 */
	public static byte change(byte n)
	{

		return chartable[n];
	}

	/**
	 * Method to check if the byte is digit
	 */
	public static boolean isdigit(byte n)
	{
		if ((n >= '0') && (n <= '9'))
			return true;
		else
			return false;
	}

	/**
	 * Method to check if the byte is uppercase alphabet.
	 */
	public static boolean isupper(byte n)
	{
		if ((n >= 'A') && (n <= 'Z'))
			return true;
		else
			return false;
	}

	/**
	 * Method to check if the byte is lower case alphabet.
	 */
	public static boolean islower(byte n)
	{
		if ((n >= 'a') && (n <= 'z'))
			return true;
		else
			return false;
	}

	/**
	 * Decodes Base64 text into bytes.
	 * 
	 * @param printable
	 * @return output byte array, or null if the input is empty or its length is not a multiple of 4
	 */
	public static byte[] dePrintable(String printable)
	{
		int count = 0; // counter to count the bits of values
		int bm = 0;
		// to make byte array format of a string
		byte[] input = printable.getBytes();
		int inputlength = input.length;
		int outputlength = 0;
		int padlength = 0;

		// Check the format of the input string

		if ((inputlength == 0) || ((inputlength % 4) != 0))
			return null; // returns null, if input text is empty, or not
		// of format
		// calculate expected output byte array size.
		outputlength = (inputlength / 4) * 3;
		// Each trailing '=' drops one output byte, so "QUI=" decodes to 2 bytes.
		if (input[inputlength - 1] == '=')
		{
			outputlength--;
			padlength++;
			if (input[inputlength - 2] == '=')
			{
				outputlength--;
				padlength++;
			}
		}

		byte[] output = new byte[outputlength];

		int i = 0, j = 0;
		// conversion
		for (i = 0; i < (inputlength - 4);)
		{
			// Characters outside the alphabet, including '=', count as zero and raise no error.
			bm = (input[i] == '+') ? (bm << 6) | 0x3e // plus bitmask select
					: (input[i] == '/') ? (bm << 6) | 0x3f : // / character
					isdigit(input[i]) ? (bm << 6) | (0x34 + input[i] - '0') : // digit
					// bitmask
					isupper(input[i]) ? (bm << 6) | (input[i] - 'A') : // upper
					// case
					// char
					// bitmask
					islower(input[i]) ? (bm << 6) | (0x1a + input[i] - 'a') : // lower
					// case
					// char
					// bitmask
							(bm << 6) | (0x00); // for '=' padding
			if (++count >= 4)
			{ // if section to add bits to
				// convert it to 3 byte version.

				output[j++] = (byte) ((bm & 0xff0000) >>> 16);
				output[j++] = (byte) ((bm & 0x00ff00) >>> 8);
				output[j++] = (byte) (bm & 0x0000ff);
				count = 0;
				bm = 0;
			}
			i++;
		}

		count = 0;
		bm = 0;
		for (; i < inputlength; i++)
		{

			bm = (input[i] == '+') ? (bm << 6) | 0x3e :

			(input[i] == '/') ? (bm << 6) | 0x3f :

			isdigit(input[i]) ? (bm << 6) | (0x34 + input[i] - '0') :

			isupper(input[i]) ? (bm << 6) | (input[i] - 'A') :

			islower(input[i]) ? (bm << 6) | (0x1a + input[i] - 'a') :

					(bm << 6) | (0x00);
		}
		// padlength sets how many bytes of the final 24-bit group are kept: 3, 2 or 1.
		switch (padlength)
		{
		case 0:
			output[j++] = (byte) ((bm & 0xff0000) >>> 16);
			output[j++] = (byte) ((bm & 0x00ff00) >>> 8);
			output[j++] = (byte) (bm & 0x0000ff);
			break;
		case 1:
			output[j++] = (byte) ((bm & 0xff0000) >>> 16);
			output[j++] = (byte) ((bm & 0x00ff00) >>> 8);

			break;
		case 2:
			output[j++] = (byte) ((bm & 0xff0000) >>> 16);
			break;
		default:
			break;
		}
		return output;
	}
}
