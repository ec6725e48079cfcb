/*
 * Unit tests for the Base64 codec, the PNG encoder and scaler, and the placeholder formatter.
 * Phone.start runs once for the class before any test. Results are checked against known strings,
 * or against the desktop ImageIO decoder's reading of the encoded bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Base64, PNG and the message templates. */
public class EncodingTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static String base64(byte[] data) {
        // Encodes the whole array into a fresh buffer and returns its text.
        return Base64.encode(data, 0, data.length, new StringBuffer()).toString();
    }

    @Test
    public void base64RoundTripsEveryPaddingAndLineBreaks() {
        // These three inputs cover each padding case: 3 bytes give no '=', 2 bytes give one, and 1
        // byte gives two.
        assertEquals("TWFu", base64("Man".getBytes()));
        assertEquals("TWE=", base64("Ma".getBytes()));
        assertEquals("TQ==", base64("M".getBytes()));
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        // Lengths 0 to 49 round-trip, passing through every remainder modulo 3 many times.
        for (int length = 0; length < 50; length++) {
            byte[] part = java.util.Arrays.copyOf(data, length);
            assertArrayEquals(part, Base64.decode(base64(part)));
        }
        String lines = base64(data);
        // The first line break comes after 60 characters, which encode 45 input bytes.
        assertEquals(60, lines.indexOf("\r\n"));
        assertArrayEquals(data, Base64.decode(lines));
    }

    @Test
    public void pngDecodesToTheSamePixels() throws Exception {
        // over 32506 bytes of rows, so the pixels span two stored deflate blocks
        int width = 100;
        int height = 90;
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            // Every third pixel is half transparent, so alpha must survive. The multiplier spreads
            // the colours so that rows differ.
            argb[i] = ((i % 3 == 0 ? 0x80 : 0xFF) << 24) | (i * 2654435 & 0xFFFFFF);
        }
        byte[] png = PngEncoder.toPngBytes(Image.createRGBImage(argb, width, height, true));
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
        assertArrayEquals(argb, decoded.getRGB(0, 0, width, height, null, 0, width));
    }

    @Test
    public void scalingSamplesTheMiddleOfEachStep() {
        int[] argb = {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006, 0xFF000007, 0xFF000008};
        Image scaled = PngEncoder.scaleImage(Image.createRGBImage(argb, 4, 2, false), 2, 1);
        int[] pixels = new int[2];
        scaled.getRGB(pixels, 0, 2, 0, 0, 2, 1);
        // Scaling 4x2 down to 2x1 keeps source pixels (1,1) and (3,1), which hold values 6 and 8:
        // the lower-right pixel of each 2x2 step.
        assertArrayEquals(new int[] {0xFF000006, 0xFF000008}, pixels);
    }

    @Test
    public void formatterSubstitutesPlaceholders() {
        assertEquals("Title: can not be empty!", StringFormatter.substituteFirst("{%1} can not be empty!", "Title:"));
        // Text without a placeholder comes back unchanged, and null turns into the empty string.
        assertEquals("no placeholder", StringFormatter.substituteFirst("no placeholder", "x"));
        assertEquals(" width=\"4\" height=\"3\"", StringFormatter.substituteSecond(" width=\"{%1}\" height=\"{%2}\"", "4", "3"));
        assertEquals("<a href=\"u\">t</a>", StringFormatter.substituteAll("<a href=\"{%1}\"{%2}>{%3}</a>", new String[] {"u", "", "t"}));
        assertEquals("", StringFormatter.nullToEmpty(null));
    }
}
