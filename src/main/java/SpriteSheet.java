/*
 * Loads a sprite sheet either as a plain image or from a packed resource, and draws its frames at
 * stored offsets. For a packed resource, loadSprite reads a header, a palette and per-frame
 * records, then builds each frame as an in-memory PNG with stored deflate blocks and CRCs and
 * decodes it with Image.createImage. Along the way a frame may be mirrored, recoloured through
 * transformPalette, createGrayPalette and a gray-map pass, then kept as is or passed through
 * toGrayscale or scaleUp2x. The static methods cache sheets in GameMidlet's cache arrays, keyed by
 * lower-cased file name and flags.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

	/**
	 * Sheet size from header bytes 1 and 2, or the remapped special sizes, or the plain image's
	 * size; the flip code uses it to mirror frame offsets.
	 */
	private int width, height;
	public static final int redGain = GameCanvas.readByte(22) & 0xFF;
	public static final int greenGain = GameCanvas.readByte(23) & 0xFF;
	public static final int blueGain = GameCanvas.readByte(24) & 0xFF;
	/**
	 * Scaled so that transformPalette case 16 reduces to (c*gain + (256-gain)*b)/256 for a channel
	 * c and bias byte b.
	 */
	public static final int redBias = (256 - redGain) * (GameCanvas.readByte(25) & 0xFF) * 256;
	public static final int greenBias = (256 - greenGain) * (GameCanvas.readByte(26) & 0xFF) * 256;
	public static final int blueBias = (256 - blueGain) * (GameCanvas.readByte(27) & 0xFF) * 256;
	// PNG signature and fixed chunk pieces used to assemble each frame as a PNG
	public static final byte pngTemplate[] = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 73, 68, 65, 84, 120, -38, 1, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 0, 80, 76, 84, 69 };
	
	/**
	 * Loads by file name, so checksumOffset stays 0 and nativeScale is set only by the flags or
	 * the header.
	 */
	public SpriteSheet(int flags, String filename)
	{
		loadSprite(flags, filename);
	}
	
	/**
	 * Returns a copy of the palette that starts at sourceData[4], with its entry count taken from
	 * sourceData[3], recoloured per entry according to the single mode in flags; an unknown mode
	 * returns it unchanged.
	 */
	public byte[] transformPalette(int flags, byte sourceData[])
	{
		// A stored count of 0 means 256 entries.
		int i = sourceData[3] & 0xff;
		if(i == 0)
			i = 256;
		byte imagePalette[] = new byte[i * 3];
		System.arraycopy(sourceData, 4, imagePalette, 0, imagePalette.length);
		for(i = 0; i < imagePalette.length / 3; i++)
		{
			int offset = i * 3;
			int red = (imagePalette[offset + 0] & 0xff) << 8;
			int green = (imagePalette[offset + 1] & 0xff) << 8;
			int blue = (imagePalette[offset + 2] & 0xff) << 8;
			switch(flags)
			{
				default:
					break;

				case 4096: 
					// The weights sum to 94, so white (255) becomes 65280*94 >> 16 = 93.
					int dimGray = red * 28 + green * 56 + blue * 10 >> 16;
					imagePalette[offset + 0] = (byte)dimGray;
					imagePalette[offset + 1] = (byte)dimGray;
					imagePalette[offset + 2] = (byte)dimGray;
					break;

				case 256: 
					// The weights sum to 127, so white becomes 126, roughly half the usual luma.
					int gray = red * 38 + green * 75 + blue * 14 >> 16;
					imagePalette[offset + 0] = (byte)gray;
					imagePalette[offset + 1] = (byte)gray;
					imagePalette[offset + 2] = (byte)gray;
					break;

				case 16: 
					// Blends each channel toward its bias byte, e.g. gain 128, bias 200 and
					// channel 0 give (0 + 128*200)/256 = 100.
					imagePalette[offset + 0] = (byte)(red * redGain + redBias >> 16);
					imagePalette[offset + 1] = (byte)(green * greenGain + greenBias >> 16);
					imagePalette[offset + 2] = (byte)(blue * blueGain + blueBias >> 16);
					break;

				case 8192: 
					// Writes grayMap, which must already exist, so loadSprite calls
					// createGrayPalette first; the returned palette is left unrecoloured in this
					// mode.
					grayMap[i] = (byte)(red * 38 + green * 75 + blue * 14 >> 16);
					break;
			}
		}

		return imagePalette;
	}
	
	/**
	 * Builds a 256-entry gray palette where entry i has level (i>>1)+(i>>2), about three quarters
	 * of i (255 gives 190), and allocates grayMap for transformPalette mode 8192 to fill.
	 */
	public byte[] createGrayPalette(int j)
	{
		byte imagePalette[] = new byte[768];
		grayMapped = true;
		grayMap = new byte[256];
		for(int i = 0; i < 256; i++)
		{
			byte level = (byte)((i >> 1) + (i >> 2));
			imagePalette[i * 3 + 0] = level;
			imagePalette[i * 3 + 1] = level;
			imagePalette[i * 3 + 2] = level;
		}

		return imagePalette;
	}
	
	/**
	 * Returns a new image of the same size in which the changed pixels also become fully opaque.
	 */
	public static Image toGrayscale(Image image)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int pixels[] = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		int index = 0;
		for(int y = 0; y < h; y += 2)
		{
			for(int x = 0; x < w; x += 2)
			{
				int pixel = pixels[index];
				// Each channel c becomes (c*179 + 19584) >> 8, so 0 gives 76 and 255 gives 254.
				// Only even columns of even rows are changed.
				pixel = 0xff000000 | ((0xff & pixel >> 16) * 179 + 19584 << 8) & 0xff0000 | (0xff & pixel >> 8) * 179 + 19584 & 0xff00 | (0xff & pixel) * 179 + 19584 >> 8 & 0xff;
				pixels[index] = pixel;
				index += 2;
			}

			// Moves to the start of the next even row, skipping the odd row in between.
			index = (y + 2) * w;
		}

		return Image.createRGBImage(pixels, w, h, true);
	}
	
	/**
	 * Mirrors each row in place in PNG scanline layout, where every row is one filter byte
	 * followed by width bytes; the filter bytes are skipped and left alone.
	 */
	public void flipHorizontal(byte data[], int offset, int width, int height)
	{
		offset++;
		// Gives width/2 swaps per row, e.g. width 5 gives 2 and leaves the middle byte in place.
		int halfWidth = width / 2 - 1;
		for(int y = height - 1; y >= 0; y--)
		{
			int right = offset - 1 + width;
			int left = offset;
			for(int i = halfWidth; i >= 0; i--)
			{
				byte temp = data[left];
				data[left++] = data[right];
				data[right--] = temp;
			}

			offset += 1 + width;
		}

	}
	
	/**
	 * Swaps the first and last rows moving inward, height/2 pairs of width bytes each, in the same
	 * filter-byte-per-row layout.
	 */
	public void flipVertical(byte data[], int offset, int width, int height)
	{
		offset++;
		int left = offset;
		// First pixel byte of the last row, since each row takes width + 1 bytes.
		int right = offset + (width + 1) * (height - 1);
		int halfHeight = height / 2 - 1;
		for(int y = halfHeight; y >= 0; y--)
		{
			int tempLeft = left;
			int tempRight = right;
			for(int x = width - 1; x >= 0; x--)
			{
				byte temp = data[tempLeft];
				data[tempLeft++] = data[tempRight];
				data[tempRight++] = temp;
			}

			left += width + 1;
			right -= width + 1;
		}

	}
	
	public int getFrameCount()
	{
		if(frames == null)
			return 0;
		else
			return frames.length;
	}
	
	/**
	 * Halves the image height, which gives the source size for frames enlarged by scaleUp2x;
	 * getFrameWidth works the same way.
	 */
	public int getFrameHeight(int frameIndex)
	{
		if(frames[frameIndex] == null)
			return 0;
		else
			return frames[frameIndex].getHeight() >> 1;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public int getFrameWidth(int frame)
	{
		if(frames[frame] == null)
			return 0;
		else
			return frames[frame].getWidth() >> 1;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	/**
	 * Fills frames, offsetX, offsetY, width and height; any exception ends loading silently,
	 * leaving frames as far as it got.
	 */
	public void loadSprite(int flags, String fileName)
	{
		Image image;
		try
		{
            byte imagePalette[] = null;
			// Bit 0x80 loads an ordinary image file as a single frame at offset 0,0; it returns
			// whether or not this succeeds.
			if((flags & 0x80) > 0)
				try
				{
					image = Image.createImage(fileName);
					if(image != null)
					{
						frames = new Image[1];
						frames[0] = image;
						width = frames[0].getWidth();
						height = frames[0].getHeight();
						offsetX = new byte[1];
						offsetY = new byte[1];
						offsetX[0] = 0;
						offsetY[0] = 0;
					}
					return;
				}
				catch(Exception exception)
				{
					return;
				}
			else
			{
				InputStream inputstream = GameMidlet.openResource(fileName);
				if(inputstream == null)
					return;
				// Length is little-endian; above 32767 a third byte supplies bits from 15 up, e.g.
				// 0x10, 0x80, 0x02 give 0x10 | 2<<15 = 65552.
				int length = inputstream.read() & 0xFF | inputstream.read() << 8;
                if(length > 32767)
                    length = length & 32767 | inputstream.read() << 15;
                byte data[] = new byte[length];
                readFully(inputstream, data);
                inputstream.close();
				// Header bit 0x20 means horizontally flipped checksum variants are stored, 0x40
				// vertical ones, bit 4 clear means the palette is in the data, and bit 1 marks
				// gray-mapped checksums.
				byte flag = data[0];
				boolean flipHorizontal = (flag & 0x20) == 32;
				width = data[1] & 0xFF;
				height = data[2] & 0xFF;

				if((flags & 1) > 0)
					nativeScale = true;

				// These two header sizes force native scale and report a larger sheet size.
				if(width == 64 && height == 224)
				{

					nativeScale = true;
					width = 320;
					height = 480;
				}

				if(width == 104 && height == 224)
				{
					nativeScale = true;
					width = 360;
					height = 480;
				}

				boolean flipVertical = (flag & 0x40) == 64;
				boolean paletteInData = (flag & 4) == 0;
				// Each palette option replaces the previous one, so with several bits set the last
				// match wins.
				if((flags & 0x100) > 0)
				{
					imagePalette = transformPalette(256, data);
				}
				if((flags & 0x10) > 0)
				{
					imagePalette = transformPalette(16, data);
				}
				if((flags & 0x1000) > 0)
				{
					imagePalette = transformPalette(4096, data);
				}
				if((flags & 0x2000) > 0)
				{
					imagePalette = createGrayPalette(0);
					transformPalette(8192, data);
				}
				if((flags & 0x200) > 0)
				{
					imagePalette = GameMidlet.loadPalette("/k42.hex");
				}
                int paletteLength;
                // Without a replacement palette, the size comes from the file's entry count, 0
                // meaning 256 entries (768 bytes).
                if(imagePalette == null)
                {
                    paletteLength = (data[3] & 0xff) * 3;
                    if(paletteLength == 0)
                        paletteLength = 768;
                } else
                {
                    paletteLength = imagePalette.length;
                }
                // Chunk buffer: 4 length bytes, 4 template bytes, the palette, then a 4-byte CRC.
                byte localImage[] = new byte[12 + paletteLength];
                System.arraycopy(pngTemplate, 61, localImage, 0, 8);
                localImage[2] = (byte)(paletteLength >> 8 & 0xff);
                localImage[3] = (byte)(paletteLength & 0xff);
                if(imagePalette == null)
                {
                    // Copies the file's palette together with the 4 bytes after it, which serve as
                    // this chunk's CRC.
                    System.arraycopy(data, 4, localImage, 8, paletteLength + 4);
                } else
                {
                    System.arraycopy(imagePalette, 0, localImage, 8, paletteLength);
                    // A replaced palette needs a fresh CRC over the 4 template bytes and the
                    // palette data.
                    writeBigEndianInt(localImage, 8 + paletteLength, computeCrc32(4, 8 + paletteLength, localImage));
                }
                // The gray palette is always 768 bytes, so the file's own palette size is
                // recomputed to skip it correctly.
                if(grayMapped)
                {
                    paletteLength = (data[3] & 0xff) * 3;
                    if(paletteLength == 0)
                        paletteLength = 768;
                }
				int dataIndex = 4 + (paletteInData ? paletteLength + 4 : 0);
				frames = new Image[data[dataIndex++]];
                offsetX = new byte[frames.length];
                offsetY = new byte[frames.length];
                // Each frame record is offsetX and width, then offsetY and height, then the pixel
                // rows and the checksum variants.
                for(int f = 0; f < frames.length; f++)
                {
                    offsetX[f] = data[dataIndex++];
                    int localWidth = data[dataIndex++] & 0xff;
				// A width of 0 skips offsetY and height and leaves this frame null.
				if(localWidth == 0)
                        dataIndex += 2;
				else
				{
                        offsetY[f] = data[dataIndex++];
					int localHeight = data[dataIndex++] & 0xff;
					if(localWidth == 64 && localHeight == 224)
						{
						localWidth = 320;
						localHeight = 480;
					}
					if(localWidth == 104 && localHeight == 224)
						{
						localWidth = 360;
						localHeight = 480;
					}
					// Each row carries one extra filter byte, e.g. 10x4 gives 44 bytes.
					int imageSize = (localWidth + 1) * localHeight;
					if(localHeight == 0)
						continue;
					boolean extendedSize = imageSize > 65535;
					// 68 fixed bytes = 33 (signature and header chunk) + 4 length + 6 template + 5
					// block header + 8 checksum + 12 trailing template bytes.
					byte pngData[] = new byte[68 + localImage.length + imageSize + (extendedSize ? 10 : 0) + ((flags & 0x40) != 0 ? 0 : 13)];
					int pos = 33 + localImage.length;
					System.arraycopy(pngTemplate, 0, pngData, 0, 29);
					pngData[16 + 2] = (byte)(localWidth >> 8 & 0xff);
					pngData[16 + 3] = (byte)(localWidth & 0xff);
					pngData[16 + 6] = (byte)(localHeight >> 8 & 0xff);
					pngData[16 + 7] = (byte)(localHeight & 0xff);
					// CRC over bytes 12 to 28 of the header chunk, with the width and height
					// already patched in.
					writeBigEndianInt(pngData, 29, computeCrc32(12, 29, pngData));
					System.arraycopy(localImage, 0, pngData, 33, localImage.length);
					// Flag 0x40 leaves out the 13-byte template piece; the array size allows for
					// this.
					if((flags & 0x40) == 0)
					{
						System.arraycopy(pngTemplate, 29, pngData, pos, 13);
						pos += 13;
					}
					// 11 = 2 of the 6 template bytes + 5 block-header bytes + the 4 checksum bytes
					// counted inside the chunk.
					writeBigEndianInt(pngData, pos, 11 + imageSize + (extendedSize ? 10 : 0));
					pos += 4;
					System.arraycopy(pngTemplate, 42, pngData, pos, 6);
					pos += 6;
					int pixelOffset;
					if(extendedSize)
						pixelOffset = writeStoredBlockHeader(pngData, pos, 0xffff, false);
					else
						pixelOffset = writeStoredBlockHeader(pngData, pos, imageSize, true);
					int pixelStart = pixelOffset;
					System.arraycopy(data, dataIndex, pngData, pixelOffset, imageSize);
					int imageDataEnd = dataIndex + imageSize;
					int flipOffset = 0;
					// each stored variant (plain, flipped, gray mapped) has its own 8 checksum bytes after the pixels
					int checksumBytes = 8;
					// flipOffset picks which 8-byte variant to copy, and checksumBytes counts all
					// stored variants; with both flips stored and both requested, flipOffset ends
					// at 24 and checksumBytes at 32.
					if(flipHorizontal)
					{
						if((flags & 0x20) != 0)
						{
							flipHorizontal(pngData, pixelOffset, localWidth, localHeight);
							flipOffset = checksumBytes;
							// Mirrors the offset within the sheet, e.g. width 100, offset 10 and
							// frame width 20 give 70.
							offsetX[f] = (byte)((width - offsetX[f]) - localWidth);
						}
						checksumBytes += 8;
					}
					if(flipVertical)
					{
						if((flags & 0x400) != 0)
						{
							flipVertical(pngData, pixelOffset, localWidth, localHeight);
							flipOffset = checksumBytes;
							offsetY[f] = (byte)((height - offsetY[f]) - localHeight);
						}
						checksumBytes += 8;
						if(flipHorizontal)
						{
							if((flags & 0x20) != 0 && (flags & 0x400) != 0)
								flipOffset = checksumBytes;
							checksumBytes += 8;
						}
					}
					// Pixel bytes are replaced by gray levels only when the gray palette was set
					// up; either way this variant's 8 bytes are counted.
					if((flag & 1) == 1)
					{
						if(grayMapped)
						{
							flipOffset = checksumBytes;
							pos = pixelOffset;
							int pos2 = 0;
							// Byte 0 of this table is subtracted from every level; the bytes after
							// it are read in step with every pixel and filter byte.
							byte fuzzTable[] = GameMidlet.loadBinary("/k83.hex");
							byte greyFuzz = fuzzTable[0];
							pos2++;
                            for(int y = 0; y < localHeight; y++)
                            {
                                for(int z = 0; z < localWidth + 1; z++)
                                {
                                    if(z > 0)
                                    {
                                        // Level is table byte plus mapped gray minus the first
                                        // table byte, clamped to 0..255; filter bytes at z == 0
                                        // are left alone.
                                        int level = (fuzzTable[pos2] & 0xff) + grayMap[pngData[pos] & 0xff] - greyFuzz;
                                        if(level < 0)
                                            level = 0;
                                        if(level > 255)
                                            level = 255;
                                        pngData[pos] = (byte)level;
                                    }
                                    pos++;
                                    pos2++;
                                }

                            }

						}
						checksumBytes += 8;
					}
					pos = pixelStart + imageSize;
					// Stored blocks hold at most 65535 bytes, so the data is split into three
					// blocks by shifting the remainder 5 bytes at a time and writing two more
					// headers.
					if(extendedSize)
					{
						System.arraycopy(pngData, pixelOffset + 65535, pngData, pixelOffset + 0xffff + 5, imageSize - 0xffff);
						writeStoredBlockHeader(pngData, pixelOffset + 0xffff, 0xffff, false);
						System.arraycopy(pngData, (pixelOffset + 0xffff + 5) + 0xffff, pngData, pixelOffset + 0xffff + 5 + 0xffff + 5, (imageSize - 0xffff) - 0xffff);
						writeStoredBlockHeader(pngData, pixelOffset + 0xffff + 5 + 0xffff, (imageSize - 0xffff) - 0xffff, true);
						pos += 10;
					}
					// Of these 8 bytes, the first 4 fall inside the data chunk's counted length
					// and the last 4 follow it.
					System.arraycopy(data, imageDataEnd + flipOffset, pngData, pos, 8);
					if(grayMapped && checksumTable != null)
					{
						// The shared checksum table overrides the file's bytes, using 8 bytes per
						// resource at checksumOffset.
						System.arraycopy(checksumTable, checksumOffset, pngData, pos, 8);
					}
					// Skips every stored variant, not just the one copied.
					dataIndex = imageDataEnd + checksumBytes;
					pos += 8;
					System.arraycopy(pngTemplate, 49, pngData, pos, 12);
					pos += 12;
					Image tempImg = Image.createImage(pngData, 0, pngData.length);
					// Native frames are kept as decoded only for flags exactly 0x40 or with bit 1
					// set, otherwise passed through toGrayscale; other frames are doubled by
					// scaleUp2x.
					if(nativeScale)
					{
						if(flags == 0x40 || (flags & 1) > 0)
							frames[f] = tempImg;
						else
							frames[f] = toGrayscale(tempImg);
					} else
					{
						frames[f] = scaleUp2x(tempImg);
					}
				}
			}
            }
        }
		catch(Exception exception)
		{
		}
		System.gc();
	}
	
	/**
	 * The table is static and shared by all sheets.
	 */
	public static int computeCrc32(int offset, int end, byte imageData[])
	{
        long crc = 0L;
        // The table is built once on first use with the reflected polynomial 0xEDB88320. The
        // result is the standard CRC-32 of imageData[offset..end-1].
        if(crcTable == null)
        {
            crcTable = new long[256];
            for(int i = 0; i < 256; i++)
            {
                crc = i;
                for(int j = 7; j >= 0; j--)
                {
                    boolean hasLowBit = (crc & 1L) == 1L;
                    crc >>= 1;
                    if(hasLowBit)
                        crc ^= 0xedb88320L;
                }

                crcTable[i] = crc;
            }

        }
		crc = 4294967295L;
        for(int i = offset; i < end; i++)
        {
            crc = crc >> 8 ^ crcTable[(int)((crc ^ imageData[i]) & 0xFF)];
        }
        // The int literal sign-extends to all ones, but the cast keeps only the low 32 bits, which
        // hold the final CRC.
        crc ^= 0xffffffff;
        return (int)(crc);
	}

    /**
     * Reads until size bytes have arrived or read returns -1; an exception stops reading silently
     * and leaves the rest of data untouched.
     */
    public static void readFully(InputStream is, byte data[], int offset, int size)
    {
        try
        {
            int lastCount;
            do
            {
                lastCount = is.read(data, offset, size);
                offset += lastCount;
                size -= lastCount;
            } while(lastCount != -1 && size > 0);
        } catch(Exception ignored)
        {
        }
    }

    public static void readFully(InputStream inputStream, byte data[])
    {

        readFully(inputStream, data, 0, data.length);
    }



    /**
     * Returns an image twice the size in which each source pixel becomes a 2x2 block, three copies
     * plus an adjusted top-left pixel.
     */
    public static Image scaleUp2x(Image i)
    {
        int w = i.getWidth();
        int h = i.getHeight();

        int w2 = w << 1;
        int h2 = h << 1;

        int srcRGB[] = new int[w * h];
        int dstRGB[] = new int[w2 * h2];

        i.getRGB(srcRGB, 0, w, 0, 0, w, h);
        int di = 0;
        int offs = 0;
        int rgb;
        for(int y = 0; y < h; y++)
        {
            // first output row: adjusted opaque pixel followed by the original
            for(int x = 0; x < w; x++)
            {
                rgb = srcRGB[offs];

                // Pixels that are not fully opaque are copied unchanged.
                if((rgb & 0xff000000) == 0xff000000)
                {
                    rgb = 0xff000000 | (0xff & rgb >> 16) * 179 + 0x4c80 << 8 & 0xff0000 | (0xff & rgb >> 8) * 179 + 0x4c80 & 0xff00 | (0xff & rgb) * 179 + 0x4c80 >> 8 & 0xff;
                }

                dstRGB[di++] = rgb;
                dstRGB[di++] = srcRGB[offs++];
            }
            offs -= w;
            // second output row: each original pixel doubled
            for(int x = 0; x < w; x++)
            {
                dstRGB[di++] = srcRGB[offs];
                dstRGB[di++] = srcRGB[offs++];
            }
        }
        return Image.createRGBImage(dstRGB, w2, h2, true);
    }

	/**
	 * Writes a 5-byte deflate stored-block header: final bit, LEN little-endian, then its ones'
	 * complement, and returns where the raw bytes begin.
	 */
	public int writeStoredBlockHeader(byte pngData[], int pos, int size, boolean last)
	{
		pngData[pos++] = last ? (byte)1 : 0;
		pngData[pos++] = (byte)(size & 0xff);
		pngData[pos++] = (byte)(size >> 8 & 0xff);
        int lastSize = 0xffff - size;
        pngData[pos++] = (byte)(lastSize & 0xff);
		pngData[pos++] = (byte)(lastSize >> 8 & 0xff);
		return pos;
	}
	
	private void writeBigEndianInt(byte data[], int offset, int value)
	{
		data[offset++] = (byte)(value >> 24);
		data[offset++] = (byte)(value >> 16);
		data[offset++] = (byte)(value >> 8);
		data[offset] = (byte)value;
	}
	
	/**
	 * Frames enlarged 2x need doubled coordinates, so x and y are doubled together with the
	 * offsets.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y)
	{
		if(frame < frames.length && frames[frame] != null)
		{
			// The X offset is read unsigned (0..255), while the Y offset stays signed.
			int fpx = x + (offsetX[frame] & 0xff);

			int fpy = y + offsetY[frame];
			if(!nativeScale)
			{
				fpx <<= 1;
				fpy <<= 1;
			}
			
			// 20 is Graphics.TOP | Graphics.LEFT.
			g.drawImage(frames[frame], fpx, fpy, 20);
		}
	}
	
	/**
	 * A sheet is created and cached even if its loading failed; an exception returns whatever was
	 * found so far, possibly null.
	 */
	public static SpriteSheet getSpriteWithFlags(String filename, int flags)
	{
		SpriteSheet sprite = null;
		try
		{
			filename = filename.toLowerCase();
			sprite = GameMidlet.findCached(filename, flags);
			if(sprite == null)
			{
				// The new entry goes at the old length of cacheNames, after growCache is called
				// with that index.
				int idx = GameMidlet.cacheNames.length;
				GameMidlet.growCache(idx);
				GameMidlet.cacheNames[idx] = filename;
				sprite = new SpriteSheet(flags, filename);
				GameMidlet.cacheValues[idx] = sprite;
				GameMidlet.cacheIds[idx] = flags;
			}
		}
		catch(Exception e)
		{
		}
		return sprite;
	}
	
	public static SpriteSheet getSprite(String filename)
	{
		return getSpriteWithFlags(filename, 0);
	}
	
	public static SpriteSheet getSpriteByIndex(int resourceID, int flags)
	{
		// Zero-pads below 10, e.g. 7 gives "/k07.hex" and 123 gives "/k123.hex".
		return getSpriteWithFlags((new StringBuffer()).append("/k").append(resourceID < 10 ? "0" : "").append(resourceID).append(".hex").toString(), flags);
	}
	
	
	/**
	 * Loads by resource number without the cache, always at native scale, and loads the shared
	 * checksum table on first use.
	 */
	public SpriteSheet(int flags, int resourceID)
	{
		nativeScale = true;
		if(checksumTablePending)
		{
			checksumTablePending = false;
			checksumTable = GameMidlet.loadBytes("/k85.hex", false);
		}
		// Eight bytes per resource, e.g. resource 5 gives (5-1) << 3 = 32.
		checksumOffset = resourceID - 1 << 3;
		loadSprite(flags, (new StringBuffer()).append("/k").append(resourceID < 10 ? "0" : "").append(resourceID).append(".hex").toString());
	}
	/**
	 * When false, frames are stored at twice size and drawFrame doubles coordinates.
	 */
	public boolean nativeScale = false;
	public int checksumOffset;
	public boolean grayMapped;
	public byte grayMap[];
	public Image frames[];
	public byte offsetX[];
	public byte offsetY[];
	public static byte checksumTable[];
	public static boolean checksumTablePending = true;
	public static long crcTable[];

}
