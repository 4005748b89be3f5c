/*
 * Encrypts a byte array with a 16-round TEA block function in a chained 8-byte mode, after
 * wrapping the data in random padding and trailing zeros. encrypt resets every working field, then
 * feeds bytes one at a time into block. Each time block fills, processBlock chains it with earlier
 * output, encrypts it through encryptBlock and appends eight bytes to output. The key needs at
 * least 16 bytes.
 */
package app.form;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class TeaCipher {

    // reads four bytes at offset as an unsigned big-endian int
    private static long readUInt32(byte bytes[], int offset, int length) {
        long value = 0L;
        int end = offset + 4;
        for(int idx = offset; idx < end; idx++) {
            value <<= 8;
            value |= bytes[idx] & 255;
        }

        return value & 0xffffffffL | value >>> 32;
    }

    // pads the data with random bytes and encrypts it in chained 8-byte blocks
    public final byte[] encrypt(byte data[], byte cipherKey[]) {
        int remaining = data.length;
        int srcIndex = 0;
        block = new byte[8];
        iv = new byte[8];
        pos = 1;
        count = 0;
        prevOffset = 0;
        outOffset = 0;
        key = cipherKey;
        first = true;
        // The padding count makes one header byte, pos random bytes, two salt bytes, the data and
        // seven zero bytes add up to a multiple of 8. For 5 data bytes, (5 + 10) % 8 = 7, so pos =
        // 1 and the output is 16 bytes.
        pos = (remaining + 10) % 8;
        if(pos != 0)
            pos = 8 - pos;
        output = new byte[remaining + pos + 10];
        // The low three bits of the first byte carry the padding count; the upper five bits are
        // random.
        block[0] = (byte)(pos | 0xf8 & random.nextInt());
        for(int i = 1; i <= pos; i++)
            block[i] = (byte)random.nextInt();

        pos++;
        for(int i = 0; i < 8; i++)
            iv[i] = 0;

        // count only advances when a byte is written, so exactly two random bytes are added, with
        // a full block flushed between them if needed.
        for(count = 1; count <= 2;) {
            if(pos < 8) {
                block[pos++] = (byte)random.nextInt();
                count++;
            }
            if(pos == 8)
                processBlock();
        }

        for(; remaining > 0;) {
            if(pos < 8) {
                block[pos++] = data[srcIndex++];
                remaining--;
            }
            if(pos == 8)
                processBlock();
        }

        for(count = 1; count <= 7;) {
            if(pos < 8) {
                block[pos++] = 0;
                count++;
            }
            if(pos == 8)
                processBlock();
        }

        return output;
    }

    // TEA encryption of a single 8-byte block, 16 rounds
    private byte[] encryptBlock(byte input[]) {
        try {
            int rounds = 16;
            long v0 = readUInt32(input, 0, 4);
            long v1 = readUInt32(input, 4, 4);
            long k0 = readUInt32(key, 0, 4);
            long k1 = readUInt32(key, 4, 4);
            long k2 = readUInt32(key, 8, 4);
            long k3 = readUInt32(key, 12, 4);
            long sum = 0L;
            for(; rounds-- > 0;) {
                // Every step is masked to 32 bits so the long values wrap like unsigned 32-bit
                // ints.
                sum = sum + 2654435769L & 0xffffffffL;
                v0 = v0 + ((v1 << 4) + k0 ^ v1 + sum ^ (v1 >>> 5) + k1) & 0xffffffffL;
                v1 = v1 + ((v0 << 4) + k2 ^ v0 + sum ^ (v0 >>> 5) + k3) & 0xffffffffL;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt((int)v0);
            out.writeInt((int)v1);
            out.close();
            return bytes.toByteArray();
        }
        catch(IOException e) {
            return null;
        }
    }

    private void processBlock() {


        // Before encryption the block is XORed with the previous ciphertext block, or with the
        // zeroed iv for the first block. After encryption the result is XORed with iv, which holds
        // the previous block's pre-encryption value.
        for(pos = 0; pos < 8; pos++)
            if(first)
                block[pos] ^= iv[pos];
            else
                block[pos] ^= output[prevOffset + pos];

        byte encrypted[] = encryptBlock(block);
        System.arraycopy(encrypted, 0, output, outOffset, 8);
        for(pos = 0; pos < 8; pos++)
            output[outOffset + pos] ^= iv[pos];

        // The saved pre-encryption block supplies the XOR for the next block's output.
        System.arraycopy(block, 0, iv, 0, 8);
        prevOffset = outOffset;
        outOffset += 8;
        pos = 0;
        first = false;
    }

    public TeaCipher() {
        first = true;
        random = new Random();
    }

    private byte block[];
    private byte iv[];
    private byte output[];
    private int outOffset;
    private int prevOffset;
    private int pos;
    private int count;
    private byte key[];
    private boolean first;
    private Random random;
}
