/*
 * Turns an Image into PNG or JPEG bytes with its own encoders and saves them through the JSR-75
 * file API. execute reads the ARGB pixels and hands them to encodePng or encodeJpeg. It then
 * creates a new file, writes the bytes and reports success or failure through the owner's alert.
 * The PNG path builds a zlib stream of uncompressed stored blocks, with its own Adler-32 and
 * CRC-32. The JPEG path runs a floating-point DCT and a fixed-length Huffman coder, keeping its
 * bit buffer in instance fields that encodeJpeg resets at its start.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * 将截图编码为 PNG 或 JPEG 并写入文件 / Encodes a screenshot as PNG or JPEG and writes it to a file
 */
public class ScreenShotTask {

   /** CRC-32 查找表 / CRC-32 lookup table */
   private static int[] crcTable;

   /** JPEG 的统一量化值 / The single quantizer of every JPEG coefficient */
   private static final int QUANT = 8;

   private final KeyCanvas owner;
   private final String path;
   private final Image image;

   /** 1 为 PNG，2 为 JPEG / 1 is PNG, 2 is JPEG */
   private final int format;
   /**
    * When true, a successful save also shows an alert naming the file; failures alert either way.
    */
   private final boolean notify;

   /** JPEG 熵编码的位缓冲 / Bit buffer of the JPEG entropy coder */
   private ByteArrayOutputStream bitOut;
   /**
    * Pending bits, with the newest in the low bitCount bits.
    */
   private int bitBuffer;
   private int bitCount;

   /**
    * Only stores the arguments; nothing is read or encoded until execute.
    */
   public ScreenShotTask(KeyCanvas owner, String path, Image image, int format, boolean notify) {
      this.owner = owner;
      this.path = path;
      this.image = image;
      this.format = format;
      this.notify = notify;
   }

   /**
    * 编码后写入 路径+当前毫秒数+扩展名；失败时提示 / Encodes, then writes to the path followed by the
    * current time in ms and the extension; a failure alerts
    */
   public void execute() {
      // Declared outside the try so the finally block can close the connection whether opening,
      // creating or writing failed.
      FileConnection file = null;
      try {
         int width = this.image.getWidth();
         int height = this.image.getHeight();
         int[] pixels = new int[width * height];
         this.image.getRGB(pixels, 0, width, 0, 0, width, height);
         // Any format value other than 2 is encoded as PNG.
         byte[] data = this.format == 2 ? this.encodeJpeg(pixels, width, height) : encodePng(pixels, width, height);
         String url = this.path + System.currentTimeMillis() + (this.format == 2 ? ".jpg" : ".png");
         file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
         // create throws if the file already exists or cannot be made there, which lands in the
         // catch and alerts.
         file.create();
         OutputStream out = file.openOutputStream();
         out.write(data);
         out.close();
         if(this.notify) {
            this.owner.showAlert("ScreenShot saved: ", url);
         }
      } catch (Exception e) {
         // Any exception, from getRGB through writing, ends up in this alert instead of reaching
         // the calling thread.
         this.owner.showAlert("ScreenShot failed: ", e.toString());
      } finally {
         try {
            if(file != null) {
               file.close();
            }
         } catch (IOException ignored) {
            ;
         }
      }
   }

   /**
    * Writes value big-endian, most significant byte first; ByteArrayOutputStream.write keeps only
    * the low 8 bits of each shifted value, e.g. 0xFFD8 with bytes 2 writes FF then D8.
    */
   private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
      for(int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) {
         out.write(value >> shift);
      }
   }

   /** 8 位 RGB，存储型 deflate 块 / 8-bit RGB in stored deflate blocks */
   private static byte[] encodePng(int[] pixels, int width, int height) throws IOException {
      // Three bytes per pixel plus one filter byte per row; that byte is already 0 because a new
      // array is zero-filled.
      int rowLength = width * 3 + 1;
      // Each row starts with filter type 0.
      byte[] raw = new byte[rowLength * height];
      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            int pixel = pixels[y * width + x];
            int pos = y * rowLength + 1 + x * 3;
            // The alpha byte at the top of the pixel is dropped.
            raw[pos] = (byte)(pixel >> 16);
            raw[pos + 1] = (byte)(pixel >> 8);
            raw[pos + 2] = (byte)pixel;
         }
      }

      ByteArrayOutputStream zlib = new ByteArrayOutputStream();
      // zlib header for deflate with a 32K window; as a 16-bit number it is divisible by 31, as
      // zlib requires.
      zlib.write(0x78);
      zlib.write(0x01);
      int pos = 0;
      do {
         // Stored blocks hold at most 65535 bytes; the do-while still writes one empty final block
         // when raw is empty.
         int length = Math.min(65535, raw.length - pos);
         // BFINAL is set only on the block that reaches the end; the other header bits 0 mean a
         // stored block.
         zlib.write(pos + length == raw.length ? 1 : 0);
         // LEN and its ones' complement NLEN are little-endian, as deflate requires, unlike the
         // big-endian PNG fields.
         zlib.write(length);
         zlib.write(length >> 8);
         zlib.write(~length);
         zlib.write(~length >> 8);
         zlib.write(raw, pos, length);
         pos += length;
      } while(pos < raw.length);

      // Adler-32 over the uncompressed bytes: a starts at 1, b sums each running a, both modulo
      // 65521.
      int a = 1;
      int b = 0;
      for(int i = 0; i < raw.length; ++i) {
         a = (a + (raw[i] & 0xFF)) % 65521;
         b = (b + a) % 65521;
      }
      // Stored big-endian, b then a, at the end of the zlib stream.
      writeInt(zlib, b << 16 | a, 4);

      ByteArrayOutputStream png = new ByteArrayOutputStream();
      png.write(new byte[]{(byte)137, 80, 78, 71, 13, 10, 26, 10});
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      writeInt(header, width, 4);
      writeInt(header, height, 4);
      // Bit depth 8, colour type 2 (RGB), deflate, no filter method, no interlace.
      header.write(new byte[]{8, 2, 0, 0, 0});
      // The chunks must come in the order IHDR, IDAT, IEND; all the image data goes into a single
      // IDAT.
      writeChunk(png, "IHDR", header.toByteArray());
      writeChunk(png, "IDAT", zlib.toByteArray());
      writeChunk(png, "IEND", new byte[0]);
      return png.toByteArray();
   }

   private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
      // The table is built once on first use and shared by all instances; two threads racing here
      // build identical tables.
      if(crcTable == null) {
         int[] table = new int[256];
         for(int n = 0; n < 256; ++n) {
            int c = n;
            for(int k = 0; k < 8; ++k) {
               // Reflected CRC-32 table with the polynomial that PNG and zlib use.
               c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            table[n] = c;
         }
         crcTable = table;
      }

      byte[] typeBytes = type.getBytes();
      writeInt(out, data.length, 4);
      out.write(typeBytes);
      out.write(data);
      // The CRC covers the type and the data but not the length; it starts from all ones and is
      // inverted at the end.
      int crc = 0xFFFFFFFF;
      for(int i = 0; i < 4 + data.length; ++i) {
         // Sign extension of the bytes does no harm, since only the low 8 bits of crc ^ value
         // index the table.
         int value = i < 4 ? typeBytes[i] : data[i - 4];
         crc = crcTable[(crc ^ value) & 0xFF] ^ (crc >>> 8);
      }
      writeInt(out, ~crc, 4);
   }

   /**
    * 基线 JPEG，YCbCr 4:4:4，统一量化；霍夫曼码按符号序号定长（DC 4 位，AC 8 位） / Baseline JPEG,
    * YCbCr 4:4:4, one quantizer; each Huffman code is the symbol's index at a fixed length (DC 4 bits,
    * AC 8 bits)
    */
   private byte[] encodeJpeg(int[] pixels, int width, int height) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeInt(out, 0xFFD8, 2);
      // JFIF 1.01, no density units, 1:1.
      writeInt(out, 0xFFE0, 2);
      writeInt(out, 16, 2);
      out.write(new byte[]{'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0}, 0, 14);
      writeInt(out, 0xFFDB, 2);
      // DQT of length 67: the length field, one byte for 8-bit precision and table 0, then 64
      // entries.
      writeInt(out, 67, 2);
      out.write(0);
      for(int i = 0; i < 64; ++i) {
         out.write(QUANT);
      }

      writeInt(out, 0xFFC0, 2);
      // SOF0 baseline frame: length 17, 8-bit samples, height before width, three components.
      writeInt(out, 17, 2);
      out.write(8);
      writeInt(out, height, 2);
      writeInt(out, width, 2);
      out.write(3);
      for(int c = 1; c <= 3; ++c) {
         // Three bytes per component: id c, sampling 0x11 (1x1, so no subsampling) and quantizer
         // table 0.
         writeInt(out, c << 16 | 0x1100, 3);
      }

      // DC symbols 0-11 at 4 bits; AC symbols EOB, ZRL, then run/size 0x01-0xFA at 8 bits.
      writeInt(out, 0xFFC4, 2);
      // Length 210: the length field, a class byte and 16 counts for each table, then 12 DC and
      // 162 AC symbols.
      writeInt(out, 2 + 17 + 12 + 17 + 162, 2);
      // DC table 0 has twelve codes of length 4, so canonical coding gives symbol n the code n.
      out.write(0x00);
      for(int i = 1; i <= 16; ++i) {
         out.write(i == 4 ? 12 : 0);
      }
      for(int i = 0; i < 12; ++i) {
         out.write(i);
      }
      // AC table 0 has 162 codes of length 8 in symbol order, so a code is its position: EOB 0,
      // ZRL 1, run r and size s at 2 + r*10 + s - 1.
      out.write(0x10);
      for(int i = 1; i <= 16; ++i) {
         out.write(i == 8 ? 162 : 0);
      }
      out.write(0x00);
      out.write(0xF0);
      for(int run = 0; run < 16; ++run) {
         for(int size = 1; size <= 10; ++size) {
            out.write(run << 4 | size);
         }
      }

      // SOS: each of the three components uses DC and AC table 0.
      writeInt(out, 0xFFDA, 2);
      writeInt(out, 12, 2);
      out.write(3);
      for(int c = 1; c <= 3; ++c) {
         writeInt(out, c << 8, 2);
      }
      // Spectral range 0 to 63 with no successive approximation, as baseline requires.
      writeInt(out, 63 << 8, 3);

      // Zig-zag order: diagonal s holds row + column = s, walked in alternating directions.
      int[] zigzag = new int[64];
      int k = 0;
      // Example: s=1 gives indices 1 then 8, and s=2 gives 16, 9, 2; cells outside the block on
      // the later diagonals are skipped, so k ends at exactly 64.
      for(int s = 0; s < 15; ++s) {
         for(int j = 0; j <= s; ++j) {
            int row = s % 2 == 0 ? s - j : j;
            if(row < 8 && s - row < 8) {
               zigzag[k++] = row * 8 + s - row;
            }
         }
      }

      // cosines[x * 8 + u] = C(u) / 2 * cos((2x + 1) u pi / 16), so two passes give the 2-D DCT.
      double[] cosines = new double[64];
      for(int x = 0; x < 8; ++x) {
         for(int u = 0; u < 8; ++u) {
            cosines[x * 8 + u] = (u == 0 ? Math.sqrt(0.5) : 1.0) / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16);
         }
      }

      // Resets the bit coder so the scan starts on a byte boundary after the headers.
      this.bitOut = out;
      this.bitBuffer = 0;
      this.bitCount = 0;
      // Each component's DC is sent as a difference from its value in the previous block, starting
      // from 0.
      int[] previousDc = new int[3];
      // Y, Cb and Cr of one 8x8 block, 64 values each, level-shifted to be centred on 0.
      double[] block = new double[192];
      double[] rows = new double[64];
      for(int blockY = 0; blockY < height; blockY += 8) {
         for(int blockX = 0; blockX < width; blockX += 8) {
            for(int i = 0; i < 64; ++i) {
               // Past the right or bottom edge the last column or row is repeated, so sizes that
               // are not multiples of 8 still fill whole blocks.
               int pixel = pixels[Math.min(blockY + i / 8, height - 1) * width + Math.min(blockX + i % 8, width - 1)];
               int r = pixel >> 16 & 0xFF;
               int g = pixel >> 8 & 0xFF;
               int b = pixel & 0xFF;
               block[i] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
               // Cb and Cr come out centred on 0 already, so only Y gets the -128 shift.
               block[64 + i] = -0.168736 * r - 0.331264 * g + 0.5 * b;
               block[128 + i] = 0.5 * r - 0.418688 * g - 0.081312 * b;
            }

            for(int c = 0; c < 3; ++c) {
               // First pass: rows[y*8+u] is row y of component c transformed along x.
               for(int i = 0; i < 64; ++i) {
                  double sum = 0;
                  for(int x = 0; x < 8; ++x) {
                     sum += block[c * 64 + i / 8 * 8 + x] * cosines[x * 8 + i % 8];
                  }
                  rows[i] = sum;
               }

               int run = 0;
               for(k = 0; k < 64; ++k) {
                  // zigzag[k] is row*8+column, so v is the vertical and u the horizontal
                  // frequency; this pass transforms the columns of rows.
                  int v = zigzag[k] / 8;
                  int u = zigzag[k] % 8;
                  double sum = 0;
                  for(int y = 0; y < 8; ++y) {
                     sum += rows[y * 8 + u] * cosines[y * 8 + v];
                  }

                  // Rounds half up, e.g. a sum of 20 gives 2.5+0.5=3, and -20 gives -2.5+0.5=-2.
                  int value = (int) Math.floor(sum / QUANT + 0.5);
                  if(k == 0) {
                     int diff = value - previousDc[c];
                     previousDc[c] = value;
                     // The size category is the symbol and, since DC code n is symbol n, also its
                     // 4-bit code.
                     int size = bitLength(diff);
                     this.writeBits(size, 4);
                     // Negative values are sent as value-1 cut to size bits, e.g. diff -3 has size
                     // 2 and sends 00, while 3 sends 11.
                     this.writeBits(diff < 0 ? diff - 1 : diff, size);
                  } else if(value == 0) {
                     ++run;
                  } else {
                     // Each full 16 zeros before a nonzero value becomes one ZRL, code 1.
                     for(; run > 15; run -= 16) {
                        this.writeBits(1, 8);
                     }
                     int size = bitLength(value);
                     // Example: a run of 3 before value 5 (size 3) sends code 2+30+2=34, then the
                     // bits 101.
                     this.writeBits(2 + run * 10 + size - 1, 8);
                     this.writeBits(value < 0 ? value - 1 : value, size);
                     run = 0;
                  }
               }

               // Trailing zeros end with EOB, code 0; a block whose last coefficient is nonzero
               // gets none.
               if(run > 0) {
                  this.writeBits(0, 8);
               }
            }
         }
      }

      // The last byte is padded with 1 bits.
      this.writeBits(0x7F, 7);
      writeInt(out, 0xFFD9, 2);
      return out.toByteArray();
   }

   /**
    * Counts the bits in |value|, the JPEG size category: 0 gives 0, 5 gives 3, -8 gives 4.
    */
   private static int bitLength(int value) {
      int length = 0;
      for(value = Math.abs(value); value > 0; value >>= 1) {
         ++length;
      }

      return length;
   }

   /** 写入低 length 位，0xFF 后补 0x00 / Writes the low length bits, stuffing 0x00 after 0xFF */
   private void writeBits(int value, int length) {
      // Bits shifted past the top of the int are lost, but only the low bitCount bits are ever
      // read.
      this.bitBuffer = this.bitBuffer << length | value & (1 << length) - 1;
      this.bitCount += length;
      while(this.bitCount >= 8) {
         // Takes the oldest complete byte, the 8 bits just above the bitCount-8 bits still
         // pending.
         int b = this.bitBuffer >> this.bitCount - 8 & 0xFF;
         this.bitOut.write(b);
         // A 0xFF in entropy-coded data would read as a marker, so a 0x00 follows it.
         if(b == 0xFF) {
            this.bitOut.write(0);
         }
         this.bitCount -= 8;
      }
   }
}
