/*
 * Converts bytes to Base64 text with the standard alphabet and '=' padding, and back. encode
 * appends to a caller's StringBuffer and returns it. decode skips spaces and control characters
 * before each four-character group and stops after the first group that holds padding.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 encoding and decoding.
 */

public final class Base64 {
	private static char[] S_BASE_64_CHAR = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();



	/**
	 * Encodes length bytes of data from off into buf, with a line break after every 15 groups.
	 */
	public static StringBuffer encode(final byte[] data,final int off,final int length, final StringBuffer buf) {
		// lastGroup is the last start index where a full three-byte group fits; e.g. off 0 and
		// length 7 give 4, so groups start at 0 and 3, leaving one byte, and the output ends with
		// "==".
		final int lastGroup = off + length - 3;
		int pos = off, c = 0;
		while (pos <= lastGroup) {
			final int i = ((data[pos] & 255) << 16)
					| ((data[pos + 1] & 255) << 8)
					| ((data[pos + 2] & 255));
			buf.append(S_BASE_64_CHAR[(i >> 18) & 63]);
			buf.append(S_BASE_64_CHAR[(i >> 12) & 63]);
			buf.append(S_BASE_64_CHAR[(i >> 6) & 63]);
			buf.append(S_BASE_64_CHAR[i & 63]);
			pos += 3;
			// c counts groups on the current line, so each break lands after 60 output characters.
			if (c++ >= 14) {
				c = 0;
				buf.append("\r\n");
			}
		}
		// Two leftover bytes produce three characters and one '='; one leftover byte produces two
		// characters and "==".
		if (pos == off + length - 2) {
			final int i = ((data[pos] & 255) << 16)
					| ((data[pos + 1] & 255) << 8);
			buf.append(S_BASE_64_CHAR[(i >> 18) & 63]);
			buf.append(S_BASE_64_CHAR[(i >> 12) & 63]);
			buf.append(S_BASE_64_CHAR[(i >> 6) & 63]);
			buf.append("=");
		} else {
			if (pos == off + length - 1) {
				final int i = (data[pos] & 255) << 16;
				buf.append(S_BASE_64_CHAR[(i >> 18) & 63]);
				buf.append(S_BASE_64_CHAR[(i >> 12) & 63]);
				buf.append("==");
			}
		}
		return buf;
	}


	/**
	 * Maps a character to its 6-bit value; '=' maps to 0 so a padded group still combines, and any
	 * character outside the alphabet throws.
	 */
	private static int decodeChar(final char ch) {
		if ((ch>='A') && (ch<='Z'))
			return ch-'A';
		if ((ch>='a') && (ch<='z'))
			return((ch-'a')+26);
		if ((ch>='0') && (ch<='9'))
			return(((ch-'0')+26)+26);
		switch (ch) {
		case '+':
			return 62;
		case '/':
			return 63;
		case '=':
			return 0;
		default:
			throw new RuntimeException("unexpected code: "+ch);
		}
	}




	/**
	 * decodes the string from Base64, returning a ByteArray.
	 */
	public static byte[] decode(final String s) {
		final ByteArrayOutputStream bos=new ByteArrayOutputStream();
		try {
			decodeTo(s, bos);
		} catch (final IOException e) {
			throw new RuntimeException();
		}
		return bos.toByteArray();
	}




	/**
	 * decodes the string from Base64, writing the data to the specified OutputStream.
	 */
	private static void decodeTo(final String s, final OutputStream out) throws IOException {
		int i=0;
		final int len=s.length();
		while (true) {
			while ((i<len) && (s.charAt(i)<=' '))
				i++;
			if (i==len)
				break;
			int tri=(decodeChar(s.charAt(i))<<18)
					+ (decodeChar(s.charAt(i+1))<<12)
					+(decodeChar(s.charAt(i+2))<<6)
					+ (decodeChar(s.charAt(i+3)));
			out.write((tri>>16)&255);
			// '=' in the third position means the group carried one byte; in the fourth, two
			// bytes.
			if (s.charAt(i+2)=='=')
				break;
			out.write((tri>>8)&255);
			if (s.charAt(i+3)=='=')
				break;
			out.write(tri&255);
			i+=4;
		}
	}
}
