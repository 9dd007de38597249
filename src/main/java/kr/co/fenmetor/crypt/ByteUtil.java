package kr.co.fenmetor.crypt;

/**
 * Helpers for searching, comparing and converting byte arrays. The searches return -1 rather than
 * throwing for out-of-range arguments.
 */
public class ByteUtil {

	/**
	 * 주어진 바이트 배열에서 지시자로 주어진 바이트 배열과 일치하는 부분의 인덱스를 리턴한다.
	 * 
	 * @param buff
	 *            byte[] 찾을 바이트 배열
	 * @param off
	 *            검색 시작 index
	 * @param len
	 *            검색 길이
	 * @param bytes
	 *            byte[] 찾으려는 값 (지시자)
	 * @return 일치하는 부분의 인덱스, 일치하지 않는 경우 -1
	 */
	public static int indexOf(byte[] buff, int off, int len, byte[] bytes) {
		// bytes must be non-empty, since bytes[0] is read once the range passes. An off equal to
		// buff.length is rejected, so an empty buff always gives -1. Example: searching "abcab"
		// for "ab" gives 0.
		int i, j;
		int retvalue = -1;

		// 범위 체크.
		if (len < bytes.length) {
			return retvalue;
		}
		if (off < 0 || off >= buff.length) {
			return retvalue;
		}
		if (off + len > buff.length) {
			return retvalue;
		}

		int bound = off + len;

		for (i = off; i < bound; i++) {
			if (buff[i] == bytes[0]) {
				// 첫 글자가 일치 했으면 전체가 일치하는지 검사.
				for (j = 1; j < bytes.length; j++) {
					// A match may not run past off + len, even when buff continues beyond it.
					if (i + j >= bound) {            // 버퍼를 넘어서서는 안됨.
						break;
					}
					if (buff[i + j] != bytes[j]) {
						break;
					}
				}
				if (j == bytes.length) {
					// 전체가 일치하면 루프를 벗어남.
					retvalue = i;
					break;
				}
			}
		}
		return retvalue;
	}

	public static int indexOf(byte[] buff, byte[] bytes, int index) {
		// Searches from index to the end of buff.
		return indexOf(buff, index, buff.length - index, bytes);
	}

	public static int indexOf(byte[] buff, byte[] bytes) {
		return indexOf(buff, 0, buff.length, bytes);
	}

	/**
	 * 주어진 바이트 배열에서 지시자로 주어진 바이트 배열과 일치하는 마지막 부분의 인덱스를 리턴한다.
	 * 
	 * @param buff
	 *            byte[] 찾을 바이트 배열
	 * @param off
	 *            검색 시작 index
	 * @param len
	 *            검색 길이
	 * @param bytes
	 *            byte[] 찾으려는 값 (지시자)
	 * @return 일치하는 부분의 인덱스, 일치하지 않는 경우 -1
	 */
	public static int lastIndexOf(byte[] buff, int off, int len, byte[] bytes) {
		int i, j;
		int retvalue = -1;

		// 범위 체크.
		if (len < bytes.length) {
			return retvalue;
		}
		if (off < 0 || off >= buff.length) {
			return retvalue;
		}
		if (off + len > buff.length) {
			return retvalue;
		}

		int bound = off + len;

		// Scans start positions from the end. Positions too close to bound for the pattern to fit
		// fail the inner bound check. Example: searching "abcab" for "ab" gives 3.
		for (i = bound - 1; i >= off; i--) {
			if (buff[i] == bytes[0]) {
				// 첫 글자가 일치 했으면 전체가 일치하는지 검사.
				for (j = 1; j < bytes.length; j++) {
					if (i + j >= bound) {            // 버퍼를 넘어서서는 안됨.
						break;
					}
					if (buff[i + j] != bytes[j]) {
						break;
					}
				}
				if (j == bytes.length) {
					// 전체가 일치하면 루프를 벗어남.
					retvalue = i;
					break;
				}
			}
		}
		return retvalue;
	}

	public static int lastIndexOf(byte[] buff, byte[] bytes, int index) {
		return lastIndexOf(buff, index, buff.length - index, bytes);
	}

	public static int lastIndexOf(byte[] buff, byte[] bytes) {
		return lastIndexOf(buff, 0, buff.length, bytes);
	}

	/**
	 * 두 바이트 배열을 비교해서 같으면 true를 다르면 false를 리턴
	 * 
	 * @param src
	 *            byte[] 비교하려는 바이트 배열
	 * @param dest
	 *            byte[] 대상
	 * @return 같으면 true, 다르면 false
	 */
	public static boolean bytesCmp(byte[] src, byte[] dest) {
		int srcLen = src.length;
		int destLen = dest.length;

		if (srcLen != destLen) {
			return false;
		}

		for (int i = 0; i < srcLen; i++) {
			if (src[i] != dest[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * from부터 to 이전까지의 바이트를 byte배열로 리턴 (범위가 잘못되면 null)
	 */
	public static byte[] subBytes(byte[] buff, int from, int to) {
		// from == to is allowed and returns an empty array. Example: subBytes({1,2,3}, 1, 3) gives
		// {2,3}.
		if (from < 0 || to - from > buff.length || to > buff.length || to < 0 || from > to) {
			return null;
		}

		byte[] ret = new byte[to - from];
		System.arraycopy(buff, from, ret, 0, to - from);
		return ret;
	}

	public static byte[] subBytes(byte[] buff, int from) {
		return subBytes(buff, from, buff.length);
	}

	/**
	 * 두 바이트 배열의 내용을 합쳐서 리턴
	 * 
	 * @param one
	 *            byte[] 앞 배열
	 * @param two
	 *            byte[] 뒷 배열
	 * @return 합쳐진 배열 (둘 다 null이면 null, 하나만 null이면 다른 배열을 리턴)
	 */
	public static byte[] plus(byte[] one, byte[] two) {
		if (one == null && two == null) {
			return null;
		}
		// When one side is null, the other array itself is returned, not a copy.
		if (one == null) {
			return two;
		}
		if (two == null) {
			return one;
		}

		byte[] ret = new byte[one.length + two.length];
		System.arraycopy(one, 0, ret, 0, one.length);
		System.arraycopy(two, 0, ret, one.length, two.length);

		return ret;
	}

	public static int indexOfIgnoreCase(byte[] buff, byte[] bytes, int index) {
		if (buff.length < bytes.length) {
			return -1;
		}
		if (index < 0) {
			return -1;
		}
		if (index > buff.length - bytes.length) {
			return -1;
		}

		// One scratch buffer is reused for every window. Start positions stop at buff.length -
		// bytes.length so each window fits.
		byte[] tmp = new byte[bytes.length];

		for (int i = index; i <= buff.length - bytes.length; i++) {
			System.arraycopy(buff, i, tmp, 0, bytes.length);
			if (bytesCmpIgnoreCase(tmp, bytes) == true) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOfIgnoreCase(byte[] buff, byte[] bytes) {
		return indexOfIgnoreCase(buff, bytes, 0);
	}

	public static int lastIndexOfIgnoreCase(byte[] buff, byte[] bytes, int index) {
		if (buff.length < bytes.length) {
			return -1;
		}
		if (index < 0) {
			return -1;
		}

		byte[] tmp = new byte[bytes.length];

		// Starts at index and moves left, skipping positions where the pattern would run past
		// buff.
		for (int i = index; i >= 0; i--) {
			if (i > buff.length - bytes.length) {
				continue;
			}
			System.arraycopy(buff, i, tmp, 0, bytes.length);
			if (bytesCmpIgnoreCase(tmp, bytes) == true) {
				return i;
			}
		}
		return -1;
	}

	public static int lastIndexOfIgnoreCase(byte[] buff, byte[] bytes) {
		return lastIndexOfIgnoreCase(buff, bytes, buff.length - 1);
	}

	public static boolean bytesCmpIgnoreCase(byte[] src, byte[] dest) {
		int srcLen = src.length;
		int destLen = dest.length;

		if (srcLen != destLen) {
			return false;
		}

		// Differing bytes still match when both are letters with the same upper case, so 'a'
		// equals 'A' but '1' only equals '1'.
		for (int i = 0; i < srcLen; i++) {
			if (src[i] != dest[i]) {
				if (Character.isLetter((char) src[i]) == false) {
					return false;
				}
				if (Character.isLetter((char) dest[i]) == false) {
					return false;
				}
				if (Character.toUpperCase((char) src[i]) != Character.toUpperCase((char) dest[i])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * byte 배열을 int형 값으로 변환한다.
	 * 
	 * @param src
	 *            바이트 배열
	 * @return 만들어진 int 값. 실패할 경우 -1
	 */
	public static int toInt(byte[] src) {
		int intvalue = 0;
		if (src.length > 4) {
			return -1; // 4 바이트 보다 크면 int형 범위를 초과
		}
		// Big-endian: {0x01, 0x00} gives 256. An empty array gives 0, and four 0xFF bytes give -1,
		// the same value as the failure result.
		for (int i = 0; i < src.length; i++) {
			intvalue <<= 8;
			intvalue += src[i] & 0xFF;
		}
		return intvalue;
	}

	/**
	 * int형 값을 byte배열로 변환한다.
	 * 
	 * @param src
	 *            int 값
	 * @return byte 값. 항상 성공
	 */
	public static byte[] toBytes(int src) {
		byte[] bytes = new byte[4];
		// Most significant byte first: 258 gives {0,0,1,2}.
		for (int j = bytes.length - 1, k = 0; j >= 0; j--, k++) {
			bytes[k] = (byte) (src >>> (j * 8));
		}
		return bytes;
	}

	/**
	 * int형 값을 길이를 명시해 byte배열로 변환한다.
	 * 
	 * @param src
	 *            int 값
	 * @param size
	 *            바이트 배열 길이
	 * @return byte 값
	 */
	public static byte[] toBytes(int src, int size) {
		// Keeps the low size bytes in big-endian order: size 2 with 258 gives {1,2}.
		byte[] bytes = new byte[size];
		for (int j = bytes.length - 1, k = 0; j >= 0; j--, k++) {
			bytes[k] = (byte) (src >>> (j * 8));
		}
		return bytes;
	}
}
