/*
 * Derives a repeatable key string from a name and a password. Both are hashed with hashString, the
 * sum of their absolute values is written in decimal, and those digits are shifted alternately
 * back and forward by one character. If that digit string is shorter than alphabet, characters
 * from alphabet are appended at positions offset by a hash of both inputs. shiftForward and
 * shiftBackward wrap 9→A, Z→a and z→0 (and the reverse) and leave '-' and '+' unchanged.
 */
package unnamed;

public final class KeyBuilder {
    // alphabet used to pad the generated key
    public static char[] alphabet = {'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C',
        'E', 'H', 'O', 'L', 'D', 'E', 'R'};

    public static String buildKey(String name, String password) {
        //VALIDATION
        if( (name == null) || (password == null) ||
                (name.length() == 0) || (password.length() == 0) ) {
            // Null or empty input on either side yields an empty key.
            return "";
        }

        //BASE-NUMERIC ENCODING
        String keySeed = "";

        // Long inputs make the base-7 accumulation wrap around in long arithmetic, and the sum can
        // wrap too, so the digits come from those wrapped values.
        long guiD = abs(hashString(name)) + abs(hashString(password));
        keySeed = keySeed + guiD;

        StringBuffer guID = new StringBuffer();
        boolean flip = false;
        int i;
        // flip starts false, so the first digit moves back and the next moves forward; for
        // example, "52" becomes "43".
        for( i = 0; i < keySeed.length(); i++ ) {
            char c = keySeed.charAt(i);
            if( flip ) {
                guID.append(shiftForward(c));
            }
            else {
                guID.append(shiftBackward(c));
            }
            flip = !flip;
        }

        //ALPHABET ENCODING FROM POSITION:
        int keysBaseIndex = (name.hashCode() * password.hashCode()) %
            alphabet.length;
        // Java's % keeps the sign of the product, which may also have overflowed, so a negative
        // remainder is made positive to give an index from 0 to length-1.
        keysBaseIndex = (keysBaseIndex < 0) ? -keysBaseIndex : keysBaseIndex;

        //APPEND REMAINING ALPHABET KEY
        int displacement;
        // i continues from the seed length, so alphabet.length minus that length characters are
        // appended; a seed at least as long as alphabet adds none.
        for( ; i < alphabet.length; i++ ) {
            if( flip ) {
                // For example, i=10 with keysBaseIndex=3 and the 15-entry alphabet gives
                // (20-1+3)%15 = 7.
                displacement = ((i << 1) - 1 + keysBaseIndex) % alphabet.length;
                guID.append(shiftForward(alphabet[displacement]));
            }
            else {
                displacement = ((i << 1) + 1 + keysBaseIndex) % alphabet.length;
                guID.append(shiftBackward(alphabet[displacement]));
            }

            flip = !flip;
        }

        return guID.toString();
    }

    private static char shiftForward(char c) {
        if( c == '9' ) {
            return 'A';
        }
        else if( c == 'Z' ) {
            return 'a';
        }
        else if( c == 'z' ) {
            return '0';
        }
        else if( c == '-' || c == '+' ) {
            return c;
        }
        else {
            return (char)(c + 1);
        }
    }

    private static char shiftBackward(char c) {
        if( c == '0' ) {
            return 'z';
        }
        else if( c == 'A' ) {
            return '9';
        }
        else if( c == 'a' ) {
            return 'Z';
        }
        else if( c == '-' || c == '+' ) {
            return c;
        }
        else {
            return (char)(c - 1);
        }
    }

    private static long abs(long a) {
        return (a < 0) ? (-a) : a;
    }

    // Returns a base-7 hash of the string
    private static long hashString(String input) {
        // Starts at 1 and folds each char mod 7 in base 7; for example, "ab" gives 'a'=97%7=6 →
        // 1*7+6=13, then 'b'=98%7=0 → 13*7+0=91.
        long sum = 1;

        // Convert to Char Array
        char[] charArray = input.toCharArray();
        for( int i = 0; i < charArray.length; i++ ) {
            sum = sum * 7 + (charArray[i] % 7);
        }

        return sum;
    }
}
