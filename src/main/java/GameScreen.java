import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] crcTable;

	private static int crc;

	private static int pngLength;

	private static int pngSize;

	private static byte[] IHDR = "IHDR".getBytes();

	private static byte[] PLTE = "PLTE".getBytes();

	private static byte[] tRNS = "tRNS".getBytes();

	private static byte[] IEND = "IEND".getBytes();

	private static byte[] IDAT = "IDAT".getBytes();

	private static short[][] palettes;

	private static boolean paletteLoaded = false;

	private static byte[] chunkData = new byte[4096];

	private static byte[] pngBuffer = new byte[80004];

	private static int paletteIndex;

	private static boolean transposed;

	private static int imageWidth;

	private static int imageHeight;

	private static byte[] pixelCopy = new byte[80004];

	private static int pixelStart;

	private static Image[] images = new Image[1048];

	private static int[] imageTransforms = new int[1048];

	private static int pixelOffset;

	private static boolean[] flagArray1;

	private static int value1;

	private static byte[][] byteTables;

	private static PlayerListener playerListener = new SoundListener();

	private static Player player;

	private static VolumeControl volumeControl;

	private static boolean flag1 = false;

	private static Font smallBoldFont = Font.getFont(64, 1, 8);

	private static Font mediumBoldFont = Font.getFont(64, 1, 0);

	private static Font largeBoldFont = Font.getFont(64, 1, 16);

	private static Font smallPlainFont = Font.getFont(0, 0, 8);

	private static int value2 = -1;

	private static int value3 = -1;

	private static Graphics graphics = null;

	private static int value4;

	private static int value5;

	private static int value6;

	private static int value7;

	private static int value8;

	private static int value9;

	private static int value10;

	private static int value11;

	private static boolean flag2;

	private static int value12;

	private static boolean flag3;

	private static int value13;

	private static int value14;

	private static int value15;

	private static int value16;

	private static int value17;

	private static int[] intArray1 = new int[4];

	private static byte[] byteArray1;

	private static byte[] byteArray2;

	private static short[] imageIndexTable;

	private static int[] intArray2;

	private static boolean flag4;

	private static boolean flag5;

	private static byte byteValue1;

	private static boolean flag6;

	private static int value18;

	private static DataInputStream input;

	private static String[] texts = new String[134];

	private static int[] intArray3 = new int[20];

	private static boolean[] flagArray2 = new boolean[110];

	private static boolean[] flagArray3 = new boolean[20];

	private static int value19 = 0;

	private static boolean flag7;

	private static Graphics midpGraphics;

	private static boolean holdRedColor = false;

	private static boolean flag8;

	private static boolean flag9;

	private static boolean flag10;

	private static boolean flag11;

	public static boolean flag12;

	private static boolean flag13;

	private static GameMidlet midlet;

	public static Thread gameThread;

	private static GameScreen instance;

	private static int diff;

	private static Object lock = new Object();

	private static boolean flag14;

	private static boolean flag15;

	private static boolean flag16;

	private static boolean flag17;

	private static boolean flag18;

	private static boolean flag19;

	private static int value20;

	private static String text1;

	private static int[] intArray4 = new int[5];

	private static int[] intArray5 = new int[5];

	private static int[] intArray6 = new int[8];

	private static int value21;

	private static int value22;

	private static int value23;

	private static int value24;

	private static int value25;

	private static int value26;

	private static int value27;

	private static int value28;

	private static int value29;

	private static int value30;

	private static int value31;

	private static int value32;

	private static int value33;

	private static int value34;

	private static int value35;

	private static int value36;

	private static int value37;

	private static int value38;

	private static int value39;

	private static int value40;

	private static int value41;

	private static String text2;

	private static short[] shortArray1 = new short[1500];

	private static short[] shortArray2 = new short[250];

	private static short[] shortArray3 = new short[80];

	private static int value42;

	private static int value43;

	private static int value44;

	private static int value45;

	private static int value46;

	private static int value47;

	private static int value48;

	private static int value49;

	private static int value50;

	private static int value51;

	private static int value52;

	private static int value53;

	private static int value54;

	private static int value55;

	private static String text3;

	private static boolean flag20;

	private static int value56;

	private static int value57;

	private static int value58;

	private static int value59;

	private static int value60;

	private static int value61;

	private static int value62;

	private static int value63;

	private static int value64;

	private static boolean flag21;

	private static Random random;

	private static int value65;

	private static int value66;

	private static int value67;

	private static int value68;

	private static int value69;

	private static int value70;

	private static int value71;

	private static int value72;

	private static int value73;

	private static int value74;

	private static int value75;

	private static int value76;

	private static int value77;

	private static int value78;

	private static int value79;

	private static int value80;

	private static int value81;

	private static int value82;

	private static int value83;

	private static int value84;

	private static int value85;

	private static int value86;

	private static int value87;

	private static boolean flag22;

	private static int value88;

	private static int value89;

	private static int value90;

	private static int value91;

	private static int value92;

	private static int value93;

	private static boolean flag23;

	private static int value94;

	private static int value95;

	private static int value96;

	private static String text4;

	private static boolean flag24;

	private static int value97;

	private static int value98;

	private static int[] intArray7;

	private static boolean flag25;

	private static int value99;

	private static int value100;

	private static int value101;

	private static int value102;

	private static int value103;

	private static boolean flag26;

	private static boolean flag27;

	private static int value104;

	private static int value105;

	private static String text5;

	private static int value106;

	private static int value107;

	private static int value108;

	private static int value109;

	private static int value110;

	private static int value111;

	private static int value112;

	private static int value113;

	private static int value114;

	private static int value115;

	private static int value116;

	private static int value117;

	private static int value118;

	private static int value119;

	private static int value120;

	private static int value121;

	private static int value122;

	private static int value123;

	private static int value124;

	private static int value125;

	private static int value126;

	private static int value127;

	private static int value128;

	private static int value129;

	private static int value130;

	private static int value131;

	private static int value132;

	private static int value133;

	private static int value134;

	private static int value135;

	private static int value136;

	private static int value137;

	private static int value138;

	private static int value139;

	private static int value140;

	private static int value141;

	private static int value142;

	private static int value143;

	private static int value144;

	private static boolean flag28;

	private static boolean flag29;

	private static int value145;

	private static int value146;

	private static int value147;

	private static int value148;

	private static short[] shortArray4;

	private static int value149;

	private static int value150;

	private static int value151;

	private static int value152;

	private static int value153;

	private static int value154;

	private static int value155;

	private static int value156;

	private static int value157;

	private static int value158;

	private static int value159;

	private static int value160;

	private static int[] intArray8;

	private static int[] intArray9;

	private static int[] intArray10;

	private static int value161;

	private static int value162;

	private static int value163;

	private static int value164;

	private static int value165;

	private static int value166;

	private static int value167;

	private static int value168;

	private static int value169;

	private static int value170;

	private static int value171;

	private static int value172;

	private static int value173;

	private static int value174;

	private static int value175;

	private static int value176;

	private static boolean flag30;

	private static int value177;

	private static int value178;

	private static int value179;

	private static int value180;

	private static int value181;

	private static int value182;

	private static int value183;

	private static int value184;

	private static int value185;

	private static int value186;

	private static int value187;

	private static boolean flag31;

	private static boolean flag32;

	private static int value188;

	private static int value189;

	private static int value190;

	private static int value191;

	private static int value192;

	private static int value193;

	private static boolean flag33;

	private static boolean flag34;

	private static int value194;

	private static int value195;

	private static int value196;

	private static boolean flag35;

	private static int[] intArray11;

	private static int[] intArray12;

	private static Actor[] actors;

	private static int value197;

	private static int value198;

	private static int value199;

	private static int value200;

	private static int value201;

	private static int value202;

	private static int value203;

	private static int value204;

	private static int value205;

	private static int value206;

	private static int value207;

	private static int value208;

	private static int value209;

	private static int value210;

	private static int value211;

	private static byte[] byteArray3;

	private static byte[] byteArray4;

	private static byte[] byteArray5;

	private static short[] shortArray5;

	private static int[] intArray13;

	private static int[] intArray14;

	private static int[] intArray15;

	private static int[] intArray16;

	private static byte[] byteArray6;

	private static int[] intArray17;

	private static byte[] byteArray7;

	private static byte[] byteArray8;

	private static byte[] byteArray9;

	private static boolean flag36;

	private static boolean flag37;

	private static boolean flag38;

	private static int value212;

	private static int value213;

	private static int value214;

	private static int value215;

	private static int value216;

	private static int value217;

	private static int value218;

	private static int value219;

	private static int value220;

	private static int value221;

	private static int value222;

	private static int value223;

	private static int value224;

	private static int value225;

	private static int value226;

	private static int value227;

	private static boolean flag39;

	private static boolean flag40;

	private static int value228;

	private static int value229;

	private static int value230;

	private static int value231;

	private static int value232;

	private static int value233;

	private static int value234;

	private static int value235;

	private static int value236;

	private static int value237;

	private static boolean flag41;

	private static boolean flag42;

	private static int value238;

	private static int value239;

	private static int value240;

	private static int value241;

	private static int value242;

	private static boolean flag43;

	private static boolean flag44;

	private static boolean flag45;

	private static boolean flag46;

	private static int value243;

	private static int value244;

	private static int value245;

	private static int value246;

	private static int value247;

	private static int value248;

	private static int value249;

	private static int value250;

	private static boolean flag47;

	private static int value251;

	private static int value252;

	private static int value253;

	private static int value254;

	private static int value255;

	private static int value256;

	private static int value257;

	private static int value258;

	private static int value259;

	private static int value260;

	private static int value261;

	private static int value262;

	private static int value263;

	private static int value264;

	private static int value265;

	private static boolean flag48;

	private static String text6;

	private static int value266;

	private static int value267;

	private static int value268;

	private static int value269;

	private static int value270;

	private static boolean flag49;

	private static int value271;

	private static int value272;

	private static boolean flag50;

	private static int value273;

	private static int value274;

	private static boolean flag51;

	private static int value275;

	private static int value276;

	private static int value277;

	private static int value278;

	private static int value279;

	private static int value280;

	private static int value281;

	private static int value282;

	private static int value283;

	private static int value284;

	private static boolean flag52;

	private static int value285;

	private static int value286;

	private static Effect[] effects;

	private static Element[] elements;

	private static Node[] nodes;

	private static int value287;

	private static int value288;

	private static int value289;

	private static int value290;

	private static int value291;

	private static int value292;

	private static int value293;

	private static int value294;

	private static int value295;

	private static int value296;

	private static int value297;

	private static int value298;

	private static int value299;

	private static int value300;

	private static int value301;

	private static int value302;

	private static int value303;

	private static int value304;

	private static int value305;

	private static int value306;

	private static int value307;

	private static int value308;

	private static int value309;

	private static int value310;

	private static int value311;

	private static int value312;

	private static int value313;

	private static int value314;

	private static boolean flag53;

	private static int value315;

	private static int value316;

	private static int value317;

	private static int value318;

	private static int value319;

	private static boolean flag54;

	private static boolean flag55;

	private static int value320;

	private static int value321;

	private static int value322;

	private static int value323;

	private static int value324;

	private static int value325;

	private static int value326;

	private static int value327;

	private static int value328;

	private static int value329;

	private static int value330;

	private static int value331;

	private static int value332;

	private static int value333;

	private static int value334;

	private static int value335;

	private static int value336;

	private static int value337;

	private static int value338;

	// CRC-32 over the given bytes, the table is built on first use
	private static void updateCrc(byte[] data, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int value = n;
				for (int bit = 0; bit < 8; bit++) {
					if ((value & 1) != 0) {
						value = 0xedb88320 ^ value >>> 1;
					} else {
						value >>>= 1;
					}
				}
				crcTable[n] = value;
			}
		}
		for (int i = 0; i < length; i++) {
			// Standard reflected CRC-32 step: one table lookup per byte, the byte masked to 0..255
			// so sign extension cannot index out of range.
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
		}
	}

	private static void putChunkInt(int offset, int value) {
		chunkData[offset] = (byte) (value >> 24);
		chunkData[offset + 1] = (byte) (value >>> 16);
		chunkData[offset + 2] = (byte) (value >>> 8);
		chunkData[offset + 3] = (byte) value;
	}

	private static void appendBytes(byte[] data, int length) {
		// No bounds check: pngLength must stay below the raw pixels placed at the end of
		// pngBuffer.
		for (int i = 0; i < length; i++) {
			pngBuffer[pngLength++] = data[i];
		}
	}

	private static void appendInt(int value) {
		pngBuffer[pngLength++] = (byte) (value >> 24);
		pngBuffer[pngLength++] = (byte) (value >>> 16);
		pngBuffer[pngLength++] = (byte) (value >>> 8);
		pngBuffer[pngLength++] = (byte) value;
	}

	// writes one PNG chunk: length, type, data and CRC
	private static void writeChunk(byte[] type, int length) {
		// PNG CRC starts from all ones and is inverted when written; it covers the type and data
		// but not the length field.
		crc = -1;
		appendInt(length);
		appendBytes(type, 4);
		appendBytes(chunkData, length);
		updateCrc(type, 4);
		updateCrc(chunkData, length);
		appendInt(~crc);
	}

	// builds an indexed PNG from the pixels at pixelPos into pngBuffer
	private static int encodePng(int pixelPos) {
		pngLength = 0;
		byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
		appendBytes(signature, 8);
		int width = transposed ? imageHeight : imageWidth;
		int height = transposed ? imageWidth : imageHeight;
		int palette = paletteIndex;
		putChunkInt(0, width);
		putChunkInt(4, height);
		// IHDR fields: bit depth 8, colour type 3 (indexed), then default compression, filter and
		// interlace.
		chunkData[8] = 8;
		chunkData[9] = 3;
		chunkData[10] = 0;
		chunkData[11] = 0;
		chunkData[12] = 0;
		writeChunk(IHDR, 13);
		// palette colours are stored as RGB565
		for (int i = 1; i < palettes[palette].length; i++) {
			short color = palettes[palette][i];
			int red = color >> 11 & 0x1f;
			chunkData[i * 3] = (byte) ((red << 3) + (red >> 2));
			int green = color >> 5 & 0x3f;
			chunkData[i * 3 + 1] = (byte) ((green << 2) + (green >> 4));
			int blue = color & 0x1f;
			chunkData[i * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
		}
		// The length covers entries 0 through length, one more than the palette array; the
		// trailing entry holds whatever chunkData already contained.
		writeChunk(PLTE, palettes[palette].length * 3 + 3);
		// One tRNS byte gives alpha for palette index 0 only; that byte is the leftover
		// chunkData[0].
		writeChunk(tRNS, 1);
		// Saved so later transforms know how many pixel bytes the image covers, measured from
		// pixelStart.
		pixelOffset = pixelPos - pixelStart;
		// These two bytes are the zlib stream header, written as a separate IDAT chunk ahead of
		// the stored blocks.
		chunkData[0] = 120;
		chunkData[1] = -38;
		writeChunk(IDAT, 2);
		int adlerA = 1;
		int adlerB = 0;
		// Each scanline is one zero filter byte plus width index bytes, so a 10x4 image gives 11 *
		// 4 = 44 bytes of raw stream.
		int remaining = (width + 1) * height;
		int written = 0;
		// uncompressed deflate blocks, each row starts with a zero filter byte
		do {
			int blockSize = remaining;
			// The cap of 4087 plus the 5-byte stored-block header fills the 4096-byte chunkData
			// exactly.
			if (remaining > 4087) {
				blockSize = 4087;
			}
			remaining -= blockSize;
			for (int i = 0; i < blockSize; i++) {
				int value = 0;
				// The first byte of every row is the filter byte 0 and consumes no pixel; the
				// other bytes take the next pixel.
				if (written % (width + 1) != 0) {
					value = pngBuffer[pixelPos];
					pixelPos++;
				}
				written++;
				chunkData[i + 5] = (byte) value;
				// Bytes are signed in Java, so the Adler-32 sums need the unsigned value, e.g. -1
				// becomes 255.
				if (value < 0) {
					value += 256;
				}
				int sumA = adlerA + value;
				int sumB = adlerB + sumA;
				// Adler-32 sums are kept modulo 65521 after every byte, so neither sum can
				// overflow an int.
				adlerA = sumA % 65521;
				adlerB = sumB % 65521;
			}
			// Bit 0 of the stored-block header marks the final deflate block; every earlier block
			// gets 0.
			if (remaining == 0) {
				chunkData[0] = 1;
			} else {
				chunkData[0] = 0;
			}
			// A stored block holds LEN little-endian followed by its ones' complement NLEN, e.g.
			// 4087 gives LEN bytes F7 0F and NLEN bytes 08 F0.
			chunkData[1] = (byte) blockSize;
			chunkData[2] = (byte) (blockSize >>> 8);
			chunkData[3] = (byte) (65535 - blockSize);
			chunkData[4] = (byte) (65535 - blockSize >>> 8);
			writeChunk(IDAT, blockSize + 5);
		} while (remaining > 0);
		// The zlib stream ends with the Adler-32 big-endian as B in the high half and A in the low
		// half, sent as its own IDAT chunk.
		putChunkInt(0, (adlerB << 16) + adlerA);
		writeChunk(IDAT, 4);
		writeChunk(IEND, 0);
		pngSize = pngLength;
		return pixelPos;
	}

	private static Image createImage(byte[] data, int offset, int length) {
		return Image.createImage(data, 0, length);
	}

	/**
	 * Copies pixelCopy into pngBuffer at pixelStart with a horizontal mirror, a vertical flip, or
	 * both (a 180-degree turn). Width and height keep their order.
	 */
	private static void flipPixels(boolean mirror, boolean flip) {
		transposed = false;
		int step = 1;
		int rowSkip = 0;
		int target = pixelStart + pixelOffset;
		int source = pixelOffset;
		if (mirror) {
			step = -1;
			target += imageWidth - 1;
			if (!flip) {
				// After a mirrored row the target sits one before the row start, so jumping 2 *
				// width lands on the end of the next row.
				rowSkip = imageWidth << 1;
			}
		}
		if (flip) {
			target += imageWidth * (imageHeight - 1);
			if (!mirror) {
				// After a forward row the target is at the next row, so moving back 2 * width
				// gives the start of the row above.
				rowSkip = -imageWidth << 1;
			}
		}
		for (int row = 0; row < imageHeight; row++) {
			for (int column = 0; column < imageWidth; column++) {
				pngBuffer[target] = pixelCopy[source];
				target += step;
				source++;
			}
			target += rowSkip;
		}
	}

	/**
	 * Writes pixels in column order so the output is height wide and width tall; transposed tells
	 * encodePng to swap the dimensions.
	 */
	private static void transposePixels(boolean mirror, boolean flip) {
		transposed = true;
		int step = imageHeight;
		// After one source row of width pixels stepping by height, this moves back to the top of
		// the next output column.
		int rowStep = -imageWidth * imageHeight + 1;
		int target = pixelStart + pixelOffset;
		int source = pixelOffset;
		if (mirror && flip) {
			step = -imageHeight;
			rowStep = imageHeight * imageWidth - 1;
			target += imageWidth * imageHeight - 1;
		} else if (mirror) {
			rowStep = -imageHeight * imageWidth - 1;
			target += imageHeight - 1;
		} else if (flip) {
			rowStep = imageHeight * imageWidth + 1;
			step = -imageHeight;
			target += imageHeight * (imageWidth - 1);
		}
		for (int row = 0; row < imageHeight; row++) {
			for (int column = 0; column < imageWidth; column++) {
				pngBuffer[target] = pixelCopy[source];
				target += step;
				source++;
			}
			target += rowStep;
		}
	}

	// index of the image, or of its transformed variant when transform is not 0
	private static int findImage(int id, int transform) {
		// imageIndexTable holds image start indexes from offset 591 and group boundaries from
		// offset 572.
		int index = imageIndexTable[id + 591];
		if (transform != 0) {
			int current;
			// Transformed variants follow the base image, each tagged with its transform code, and
			// the list ends at tag 15. The index returned is one past the matching tag, which is
			// where that variant's image is stored; with no match the end index is returned.
			while ((current = imageTransforms[index]) != 15) {
				index++;
				if (current == transform) {
					return index;
				}
			}
		}
		return index;
	}

	private static int getImageHeight(int id) {
		int index = findImage(id, 0);
		return images[index].getHeight();
	}

	private static int getImageWidth(int id) {
		int index = findImage(id, 0);
		return images[index].getWidth();
	}

	private static void loadImageGroup(int group) {
		int index = imageIndexTable[group + 572];
		// Palettes load once for all groups; a failed read is swallowed and paletteLoaded stays
		// false, so the next call tries again.
		if (!paletteLoaded) {
			try {
				openStream("p", 0L);
				int count;
				// Counts are stored as unsigned bytes, so negative reads are shifted up by 256.
				if ((count = input.readByte()) < 0) {
					count += 256;
				}
				palettes = new short[count][];
				for (int i = 0; i < count; i++) {
					int size;
					if ((size = input.readByte()) < 0) {
						size += 256;
					}
					palettes[i] = new short[size];
					// Slot 0 of every palette is left empty, matching encodePng, which starts
					// writing colours at index 1.
					for (int j = 1; j < size; j++) {
						palettes[i][j] = input.readShort();
					}
				}
				paletteLoaded = true;
			} catch (Exception e) {}
		}
		// The group is taken as loaded if its first image exists, so a partly loaded group is not
		// read again.
		if (images[index] != null) {
			return;
		}
		try {
			openStream(new StringBuffer().append("g").append(group).toString(), 0L);
			// readImage returns the index after the image and its variants, so the loop stops at
			// the next group's first index.
			for (; index < imageIndexTable[572 + (group + 1)]; index = readImage(index)) {
				updateLoading(2, index);
			}
			closeStream();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void freeImageGroup(int group) {
		for (int i = imageIndexTable[group + 572]; i < imageIndexTable[572 + (group + 1)]; i++) {
			images[i] = null;
		}
	}

	// reads one image and its transformed variants, returns the next free index
	private static int readImage(int index) {
		try {
			imageWidth = input.readUnsignedShort();
			imageHeight = input.readUnsignedShort();
			// Palette index 255 means 4 bytes per pixel, so size is 4 * width * height; otherwise
			// it is one index byte per pixel.
			int size = ((paletteIndex = input.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
			int start;
			// Raw pixels go at the end of pngBuffer so encodePng can write the PNG from offset 0
			// without overwriting them before they are read.
			readPixels(start = 80004 - size - 1, size, pngBuffer);
			transposed = false;
			int length = size;
			int offset = start;
			pixelStart = start;
			// Untouched copy used as the source for every transformed variant.
			for (int i = 0; i < length; i++) {
				pixelCopy[i] = pngBuffer[i + offset];
			}
			encodePng(start);
			images[index] = createImage(pngBuffer, 0, pngSize);
			int transformCount;
			// Only the low 4 bits give the number of variants, so at most 15.
			if ((transformCount = input.readByte() & 0xf) > 0) {
				int[] transforms = new int[transformCount];
				for (int i = 0; i < transformCount; i++) {
					transforms[i] = input.readByte();
				}
				for (int i = 0; i < transformCount; i++) {
					int transform = transforms[i];
					// Restores the untransformed pixels before each transform; unknown codes fall
					// to default and re-encode the original.
					for (int j = 0; j < pixelOffset; j++) {
						pngBuffer[j + pixelStart] = pixelCopy[j];
					}
					switch (transform) {
						case 1:
							transposePixels(true, false);
							break;
						case 2:
							flipPixels(true, true);
							break;
						case 3:
							transposePixels(false, true);
							break;
						case 4:
							flipPixels(true, false);
							break;
						case 5:
							flipPixels(false, true);
							break;
						case 6:
							transposePixels(false, false);
							break;
						case 7:
							transposePixels(true, true);
							break;
						default:
							break;
					}
					encodePng(pixelStart);
					images[index + 1] = createImage(pngBuffer, 0, pngSize);
					// The tag is stored in the slot before the variant image, the layout that
					// findImage walks.
					imageTransforms[index] = transforms[i];
					index++;
				}
				// Terminator tag read by findImage; images without variants get no tag.
				imageTransforms[index] = 15;
			}
		} catch (Exception e) {}
		return index + 1;
	}
}
