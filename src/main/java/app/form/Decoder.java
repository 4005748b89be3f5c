/*
 * hexDigest is the entry point. It feeds the data through update, which stores bytes in 64-byte
 * blocks and runs transform on each full block. It then appends padding and the 8-byte bit count,
 * writes the four state words out little-endian and formats them as hex. Every call makes a new
 * instance, so no state is shared between digests.
 */
package app.form;

/**
 * MD5 digest of a byte array, returned as upper-case hex text.
 */
public final class Decoder {
   /**
    * Rotation amounts: row r holds the four shifts that round r cycles through.
    */
   private static int[][] shifts = new int[][]{{7, 12, 17, 22}, {5, 9, 14, 20}, {4, 11, 16, 23}, {6, 10, 15, 21}};
   /**
    * 64 bytes in which only the first byte has its high bit set. hexDigest feeds a prefix of it.
    */
   private static byte[] padding;
   /**
    * Only the low 32 bits of each word matter, and encodeLittleEndian reads just those bits.
    */
   private long[] state = new long[4];
   /**
    * Message length in bits, low part in [0] and high part in [1]. These are written as the 8-byte
    * length trailer.
    */
   private long[] bitCount = new long[2];
   /**
    * Holds the bytes of a partial block between update calls.
    */
   private byte[] buffer = new byte[64];
   private byte[] digest = new byte[16];

   static {
      byte[] pad = new byte[64];
      pad[0] = -128;
      padding = pad;
   }

   public Decoder() {
      this.reset();
   }

   private void reset() {
      this.bitCount[0] = 0L;
      this.bitCount[1] = 0L;
      this.state[0] = 1732584193L;
      this.state[1] = 4023233417L;
      this.state[2] = 2562383102L;
      this.state[3] = 271733878L;
   }

   /**
    * Each round helper adds its own mix of b, c and d, plus word x and constant ac, to a. It then
    * rotates left by s and adds b.
    */
   private long roundF(long a, long b, long c, long d, long x, long s, long ac) {
      a += (b & c | ~b & d) + x + ac;
      // The int casts make this a 32-bit rotate. For example, a = 1 with s = 7 gives 128.
      long rotated = (int)a << (int)s | (int)a >>> (int)(32L - s);
      return rotated + b;
   }

   private long roundG(long a, long b, long c, long d, long x, long s, long ac) {
      a += (b & d | c & ~d) + x + ac;
      long rotated = (int)a << (int)s | (int)a >>> (int)(32L - s);
      return rotated + b;
   }

   private long roundH(long a, long b, long c, long d, long x, long s, long ac) {
      a += (b ^ c ^ d) + x + ac;
      long rotated = (int)a << (int)s | (int)a >>> (int)(32L - s);
      return rotated + b;
   }

   private long roundI(long a, long b, long c, long d, long x, long s, long ac) {
      a += (c ^ (b | ~d)) + x + ac;
      long rotated = (int)a << (int)s | (int)a >>> (int)(32L - s);
      return rotated + b;
   }

   private void update(byte[] input, int length) {
      byte[] block = new byte[64];
      // Bytes already buffered, taken modulo 64. After 70 bytes, bitCount[0] is 560, 560 >>> 3 is
      // 70, and 70 & 63 is 6.
      int index = (int)(this.bitCount[0] >>> 3) & 63;
      // If the low count wrapped, it carries into the high count.
      if ((this.bitCount[0] += (length << 3)) < (length << 3)) {
         ++this.bitCount[1];
      }

      // The high count also takes the bits that length << 3 shifted out of an int.
      this.bitCount[1] += (length >>> 29);
      int partLength = 64 - index;
      int offset;
      // Example: index 6 and length 130. The first 58 bytes finish the buffer, which is
      // transformed. Bytes 58 to 121 form a block, and the last 8 bytes go into the buffer at
      // position 0.
      if (length >= partLength) {
         copyBytes(this.buffer, input, index, 0, partLength);
         this.transform(this.buffer);

         // The loop runs only while at least 64 unread input bytes remain.
         for(offset = partLength; offset + 63 < length; offset += 64) {
            copyBytes(block, input, 0, offset, 64);
            this.transform(block);
         }

         index = 0;
      } else {
         offset = 0;
      }

      copyBytes(this.buffer, input, index, offset, length - offset);
   }

   private static void copyBytes(byte[] target, byte[] source, int targetPos, int sourcePos, int count) {
      while(count-- > 0) {
         target[targetPos++] = source[sourcePos++];
      }

   }

   private void transform(byte[] input) {
      long a = this.state[0];
      long b = this.state[1];
      long c = this.state[2];
      long d = this.state[3];
      long[] block = new long[16];
      int word = 0;

      // little-endian decode of the 64-byte block into 16 words
      for(int pos = 0; pos < 64; pos += 4) {
         // toUnsigned stops negative bytes from sign-extending into the higher bytes of the word.
         block[word] = toUnsigned(input[pos]) | toUnsigned(input[pos + 1]) << 8 | toUnsigned(input[pos + 2]) << 16 | toUnsigned(input[pos + 3]) << 24;
         ++word;
      }

      // Four rounds of sixteen steps. Each step updates a different one of a, b, c and d in turn
      // and reads the message words in a fixed order for that round.
      a = this.roundF(a, b, c, d, block[0], shifts[0][0], 3614090360L);
      d = this.roundF(d, a, b, c, block[1], shifts[0][1], 3905402710L);
      c = this.roundF(c, d, a, b, block[2], shifts[0][2], 606105819L);
      b = this.roundF(b, c, d, a, block[3], shifts[0][3], 3250441966L);
      a = this.roundF(a, b, c, d, block[4], shifts[0][0], 4118548399L);
      d = this.roundF(d, a, b, c, block[5], shifts[0][1], 1200080426L);
      c = this.roundF(c, d, a, b, block[6], shifts[0][2], 2821735955L);
      b = this.roundF(b, c, d, a, block[7], shifts[0][3], 4249261313L);
      a = this.roundF(a, b, c, d, block[8], shifts[0][0], 1770035416L);
      d = this.roundF(d, a, b, c, block[9], shifts[0][1], 2336552879L);
      c = this.roundF(c, d, a, b, block[10], shifts[0][2], 4294925233L);
      b = this.roundF(b, c, d, a, block[11], shifts[0][3], 2304563134L);
      a = this.roundF(a, b, c, d, block[12], shifts[0][0], 1804603682L);
      d = this.roundF(d, a, b, c, block[13], shifts[0][1], 4254626195L);
      c = this.roundF(c, d, a, b, block[14], shifts[0][2], 2792965006L);
      b = this.roundF(b, c, d, a, block[15], shifts[0][3], 1236535329L);
      a = this.roundG(a, b, c, d, block[1], shifts[1][0], 4129170786L);
      d = this.roundG(d, a, b, c, block[6], shifts[1][1], 3225465664L);
      c = this.roundG(c, d, a, b, block[11], shifts[1][2], 643717713L);
      b = this.roundG(b, c, d, a, block[0], shifts[1][3], 3921069994L);
      a = this.roundG(a, b, c, d, block[5], shifts[1][0], 3593408605L);
      d = this.roundG(d, a, b, c, block[10], shifts[1][1], 38016083L);
      c = this.roundG(c, d, a, b, block[15], shifts[1][2], 3634488961L);
      b = this.roundG(b, c, d, a, block[4], shifts[1][3], 3889429448L);
      a = this.roundG(a, b, c, d, block[9], shifts[1][0], 568446438L);
      d = this.roundG(d, a, b, c, block[14], shifts[1][1], 3275163606L);
      c = this.roundG(c, d, a, b, block[3], shifts[1][2], 4107603335L);
      b = this.roundG(b, c, d, a, block[8], shifts[1][3], 1163531501L);
      a = this.roundG(a, b, c, d, block[13], shifts[1][0], 2850285829L);
      d = this.roundG(d, a, b, c, block[2], shifts[1][1], 4243563512L);
      c = this.roundG(c, d, a, b, block[7], shifts[1][2], 1735328473L);
      b = this.roundG(b, c, d, a, block[12], shifts[1][3], 2368359562L);
      a = this.roundH(a, b, c, d, block[5], shifts[2][0], 4294588738L);
      d = this.roundH(d, a, b, c, block[8], shifts[2][1], 2272392833L);
      c = this.roundH(c, d, a, b, block[11], shifts[2][2], 1839030562L);
      b = this.roundH(b, c, d, a, block[14], shifts[2][3], 4259657740L);
      a = this.roundH(a, b, c, d, block[1], shifts[2][0], 2763975236L);
      d = this.roundH(d, a, b, c, block[4], shifts[2][1], 1272893353L);
      c = this.roundH(c, d, a, b, block[7], shifts[2][2], 4139469664L);
      b = this.roundH(b, c, d, a, block[10], shifts[2][3], 3200236656L);
      a = this.roundH(a, b, c, d, block[13], shifts[2][0], 681279174L);
      d = this.roundH(d, a, b, c, block[0], shifts[2][1], 3936430074L);
      c = this.roundH(c, d, a, b, block[3], shifts[2][2], 3572445317L);
      b = this.roundH(b, c, d, a, block[6], shifts[2][3], 76029189L);
      a = this.roundH(a, b, c, d, block[9], shifts[2][0], 3654602809L);
      d = this.roundH(d, a, b, c, block[12], shifts[2][1], 3873151461L);
      c = this.roundH(c, d, a, b, block[15], shifts[2][2], 530742520L);
      b = this.roundH(b, c, d, a, block[2], shifts[2][3], 3299628645L);
      a = this.roundI(a, b, c, d, block[0], shifts[3][0], 4096336452L);
      d = this.roundI(d, a, b, c, block[7], shifts[3][1], 1126891415L);
      c = this.roundI(c, d, a, b, block[14], shifts[3][2], 2878612391L);
      b = this.roundI(b, c, d, a, block[5], shifts[3][3], 4237533241L);
      a = this.roundI(a, b, c, d, block[12], shifts[3][0], 1700485571L);
      d = this.roundI(d, a, b, c, block[3], shifts[3][1], 2399980690L);
      c = this.roundI(c, d, a, b, block[10], shifts[3][2], 4293915773L);
      b = this.roundI(b, c, d, a, block[1], shifts[3][3], 2240044497L);
      a = this.roundI(a, b, c, d, block[8], shifts[3][0], 1873313359L);
      d = this.roundI(d, a, b, c, block[15], shifts[3][1], 4264355552L);
      c = this.roundI(c, d, a, b, block[6], shifts[3][2], 2734768916L);
      b = this.roundI(b, c, d, a, block[13], shifts[3][3], 1309151649L);
      a = this.roundI(a, b, c, d, block[4], shifts[3][0], 4149444226L);
      d = this.roundI(d, a, b, c, block[11], shifts[3][1], 3174756917L);
      c = this.roundI(c, d, a, b, block[2], shifts[3][2], 718787259L);
      b = this.roundI(b, c, d, a, block[9], shifts[3][3], 3951481745L);
      // The block's result is added to the running state, so every block depends on all the blocks
      // before it.
      this.state[0] += a;
      this.state[1] += b;
      this.state[2] += c;
      this.state[3] += d;
   }

   /**
    * length counts output bytes at 4 per word, so 16 writes four words and 8 writes two.
    */
   private static void encodeLittleEndian(byte[] output, long[] input, int length) {
      int word = 0;

      for(int pos = 0; pos < length; pos += 4) {
         output[pos] = (byte)(input[word] & 255L);
         output[pos + 1] = (byte)(input[word] >>> 8 & 255L);
         output[pos + 2] = (byte)(input[word] >>> 16 & 255L);
         output[pos + 3] = (byte)(input[word] >>> 24 & 255L);
         ++word;
      }

   }

   private static long toUnsigned(byte value) {
      // & 255 maps negative bytes to 128–255; for example, -1 becomes 255.
      return value < 0 ? value & 255 : value;
   }

   public static String hexDigest(byte[] data) {
      Decoder md = new Decoder();
      md.reset();
      md.update(data, data.length);
      byte[] lengthBytes = new byte[8];
      // The length is captured before padding, because the padding update also adds to bitCount.
      encodeLittleEndian(lengthBytes, md.bitCount, 8);
      int used = (int)(md.bitCount[0] >>> 3) & 63;
      // Pads until 56 bytes are used in the block. If 10 bytes are used, 46 are added; if 60 are
      // used, 60 are added, making 120 in total. The 8 length bytes then finish the last block.
      int padLength = used < 56 ? 56 - used : 120 - used;
      md.update(padding, padLength);
      md.update(lengthBytes, 8);
      encodeLittleEndian(md.digest, md.state, 16);
      byte[] result = md.digest;
      StringBuffer hex = new StringBuffer(16);

      for(int i = 0; i < 16; ++i) {
         byte value = result[i];
         char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
         char[] pair = new char[2];
         // The byte is widened with its sign, but & 15 keeps only the wanted nibble, so byte -1
         // gives "FF".
         pair[0] = digits[value >>> 4 & 15];
         pair[1] = digits[value & 15];
         String text = new String(pair);
         hex.append(text);
      }

      // 16 bytes become 32 hex characters.
      return hex.toString();
   }
}
