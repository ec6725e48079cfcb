/*
 * Turns an LCDUI Image into an uncompressed PNG, and scales images by nearest-neighbour sampling.
 * toPngBytes packs pixels into RGBA scanlines, each led by a zero filter byte. writePng then emits
 * the signature, IHDR, one IDAT holding a zlib stream of stored deflate blocks, and IEND, with
 * zero in the IHDR and IDAT CRC fields. toPngBytes fills those CRCs in place with writeChunkCrc,
 * using the static writtenBytes that writePng leaves set.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PngEncoder
{
	private static int writtenBytes;


	private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
	private static byte[] trnsChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
	private static byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

	private static int[] crcTable;

	private static final int IHDR_CHUNK_ID = 0x49484452;
	private static final int IDAT_CHUNK_ID = 0x49444154;

public PngEncoder()
	{
	}

	public static byte[] toPngBytes(Image imgData)
	{
		try
		{
			int PNG_W = imgData.getWidth();
			int PNG_H = imgData.getHeight();

			// Each row takes 4 bytes per pixel plus one filter byte. For a 2x2 image that is
			// (2*4+1)*2 = 18 bytes, with filter bytes at 0 and 9.
			byte[] scanlines = new byte[ (PNG_W * 4 + 1) * PNG_H];

			int numPixels = 0;
			for (int y = 0; y < PNG_H; y++)
			{
				int pixels[] = new int[PNG_W];

				imgData.getRGB(pixels, 0, PNG_W, 0, y, PNG_W, 1);
				for (int x = 0; x < pixels.length; x++)
				{
					int aaRGB = pixels[x];
					int alpha = (aaRGB >> 24) & 0xFF;
					int red = (aaRGB >> 16) & 0xFF;
					int green = (aaRGB >> 8) & 0xFF;
					int blue = aaRGB & 0xFF;

					//add a filter byte, only 0 for now
					if (x % PNG_W == 0)
					{
						// At x == 0 the write index skips one byte, leaving the filter byte at its
						// array default of 0. In the 2x2 example, row 1 writes pixels from index
						// 10.
						numPixels++;
					}
					scanlines[numPixels] = (byte) red;
					scanlines[numPixels + 1] = (byte) green;
					scanlines[numPixels + 2] = (byte) blue;
					scanlines[numPixels + 3] = (byte) alpha;
					numPixels += 4;
				}
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);

			writePng(dos, PNG_W, PNG_H, scanlines, null, false, 0);

			byte[] pngData = baos.toByteArray();
			// IHDR starts right after the 8-byte signature. Its CRC covers 17 bytes of type and
			// data and lands at offset 29.
			writeChunkCrc(pngData, 8);
			// 8 signature bytes plus a 25-byte IHDR (4 length, 4 type, 13 data, 4 CRC) put the
			// IDAT chunk at offset 33.
			writeChunkCrc(pngData, 25 + 8);
			writeChunkCrc(pngData, writtenBytes);

			System.gc();

			return pngData;

		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the big-endian length at offset, then computes CRC-32 over the chunk type and data
	 * (length + 4 bytes from offset + 4). It stores the result big-endian right after the data.
	 * For IHDR at offset 8 with length 13, it sums bytes 12 to 28 and writes bytes 29 to 32.
	 */
	private static void writeChunkCrc(final byte[] dataStream, final int offset)
	{
		final int len = ((dataStream[offset + 0] & 255) << 24) | ((dataStream[offset + 1] & 255) << 16) | ((dataStream[offset + 2] & 255) << 8) | (dataStream[offset + 3] & 255);

		final int chunkLength = len + 4;

		final int chunkStart = offset + 4;

		int crc = 0xFFFFFFFF;

		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (int k = 0; k < 8; k++)
				{
					if ((c & 1) == 1)
					{
						c = 0xedb88320 ^ (c >>> 1);
					}
					else
					{
						c >>>= 1;
					}
				}
				crcTable[n] = c;
			}
		}

		for (int i = chunkStart; i < (chunkLength + chunkStart); i++)
		{
			crc = crcTable[(crc ^ dataStream[i]) & 0xff] ^ (crc >>> 8);
		}

		crc = crc ^ 0xFFFFFFFF;

		dataStream[offset + 8 + len] = (byte) (crc >> 24);
		dataStream[offset + 8 + len + 1] = (byte) ((crc >> 16) & 255);
		dataStream[offset + 8 + len + 2] = (byte) ((crc >> 8) & 255);
		dataStream[offset + 8 + len + 3] = (byte) (crc & 255);
	}

	/**
	 * Writes the whole PNG except the IHDR and IDAT CRCs, which are left as zero for toPngBytes to
	 * fill.
	 */
	private static void writePng(DataOutputStream out, int width, int height, byte[] scanlines, byte[] paletteData, boolean imgIsGrey, int imgType) throws IOException
	{
		//Adler-32 checksum
		long s1 = 1L & 0xffffL;
		// Adler-32 of the raw scanlines starts with s1 = 1 and s2 = 0, and zlib places it after
		// the deflate data.
		long s2 = (1L >> 16) & 0xffffL;

		int len = scanlines.length;
		int lengthCopy;
		int deflateOffset = 0;
		int bufferIndex = deflateOffset;

		while (len > 0)
		{
			// The sums are reduced modulo 65521 at least every 5552 bytes, the zlib bound that
			// keeps them within 32 bits.
			lengthCopy = (len < 5552) ? len : 5552;
			len -= lengthCopy;

			while (lengthCopy >= 16)
			{
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;

				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;

				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;

				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				s1 += scanlines[bufferIndex++] & 0xffL;
				s2 += s1;
				lengthCopy -= 16;
			}

			if (lengthCopy != 0)
			{
				do
				{
					s1 += scanlines[bufferIndex++] & 0xffL;
					s2 += s1;
				}
				while (--lengthCopy != 0);
			}

			s1 %= 65521L;
			s2 %= 65521L;
		}

		final int adlerChecksum = (int) ((s2 << 16) | s1);

		// header of a stored (uncompressed) deflate block: BFINAL, LEN, NLEN
		byte[] uncompressed_data = new byte[5];

		uncompressed_data[1] = -6;
		uncompressed_data[2] = 126;
		uncompressed_data[3] = 5;
		uncompressed_data[4] = -127;

		//Write out the PNG signature
		writtenBytes = 0;

		out.write(pngSignature);
		writtenBytes += pngSignature.length;

		//IHDR chunk
		out.writeInt(13);
		out.writeInt(IHDR_CHUNK_ID);
		out.writeInt(width);
		out.writeInt(height);

		out.writeByte(8); // Bit depth: 8
		out.writeByte(6); // Color type: RGBA
		out.writeByte(0); // Compression: 0
		out.writeByte(0); // Filter: 0
		out.writeByte(0); // Interlace: 0
		out.writeInt(0);

		writtenBytes += 25; // size of the IHDR chunk

		//IDAT chunk

		int byteArraySize = scanlines.length;

		int numIDATChunks;

		// Stored blocks carry at most 32506 bytes here. For a 100x100 image, 40100 scanline bytes
		// need 2 blocks, of 32506 and 7594 bytes.
		if ((byteArraySize % 32506) == 0)
		{
			numIDATChunks = (byteArraySize / 32506);
		}
		else
		{
			numIDATChunks = ((byteArraySize / 32506) + 1);
		}

		// The IDAT length counts the 2-byte zlib header, a 5-byte header per block, the data and
		// the 4-byte Adler-32: 40100 + 6 + 10 = 40116 in that example.
		out.writeInt((byteArraySize + 6 + (numIDATChunks * 5)));

		out.writeInt(IDAT_CHUNK_ID);
		out.writeShort(30938); // zlib header

		for (int i = 0; i < numIDATChunks; i++)
		{
			int currPos = i * 32506;

			int bufferSize = (byteArraySize - currPos);

			// Byte 0 sets BFINAL only on the last block; the block type bits stay 00, meaning
			// stored.
			if (bufferSize > 32506)
			{
				bufferSize = 32506;
				uncompressed_data[0] = 0; // Not the last deflate block
			}
			else
			{
				uncompressed_data[0] = 1; // The last deflate block
			}

			// LEN is little-endian and NLEN is its ones' complement, so 7594 gives AA 1D, then 55
			// E2.
			uncompressed_data[1] = (byte) (bufferSize & 0xff);
			uncompressed_data[2] = (byte) (bufferSize >>> 8);
			uncompressed_data[3] = (byte) (~bufferSize & 255);
			uncompressed_data[4] = (byte) ((~bufferSize >> 8) & 255);

			// write the block header and the block data to the output stream
			out.write(uncompressed_data);
			out.write(scanlines, currPos, bufferSize);
		}

		out.writeInt(adlerChecksum);
		out.writeInt(0);

		//IEND chunk
		out.write(iendChunk);
	}


		/**
		 * Scales in two nearest-neighbour passes, first columns into a dstWidth x srcHeight image,
		 * then rows into the result, stepping in 16.16 fixed point, so both target sizes must be
		 * nonzero. Shrinking 100 to 50 columns gives a step of 2.0 starting at 1.0, copying source
		 * columns 1, 3, 5 and so on.
		 */
		public static Image scaleImage(final Image src, final int dstWidth, final int dstHeight)
	{
		final int srcWidth = src.getWidth();

		final int srcHeight = src.getHeight();

		final Image temp = Image.createImage(dstWidth, srcHeight);

		final Graphics g = temp.getGraphics();

		final int dxUnit = (srcWidth << 16) / dstWidth;

		int srcX = dxUnit / 2;

		for (int xd = 0; xd < dstWidth; xd++)
		{

			g.setClip(xd, 0, 1, srcHeight);

			int srcColumn = (srcX >> 16);

			// The 1-pixel clip plus the xd - srcColumn shift puts source column srcColumn at destination
			// column xd.
			g.drawImage(src, xd - srcColumn, 0, Graphics.LEFT | Graphics.TOP);

			srcX += dxUnit;
		}

		final Image dst = Image.createImage(dstWidth, dstHeight);

		final Graphics gDst = dst.getGraphics();

		final int dyUnit = (srcHeight << 16) / dstHeight;

		int srcY = dyUnit / 2;

		for (int y = 0; y < dstHeight; y++)
		{

			gDst.setClip(0, y, dstWidth, 1);

			// As in the column pass, a one-row clip and a shifted draw copy row srcY >> 16 into
			// row y.
			gDst.drawImage(temp, 0, y - (srcY >> 16), Graphics.LEFT | Graphics.TOP);

			srcY += dyUnit;
		}

		return dst;
	}
}
