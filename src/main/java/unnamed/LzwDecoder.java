/*
 * Decodes a stream of 12-bit LZW codes into bytes. readCode takes codes from the input most
 * significant bit first. decode rebuilds each code's string by walking the prefix and suffix
 * tables through unwindCode onto stack, then writes it in reverse. Each step adds one dictionary
 * entry, from code 256 up to 4094.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @功能描述 该方法为lzw的解码
 */
public class LzwDecoder {


    private InputStream input;
    private OutputStream output;
    private int bitCount;
    private int bitBuffer;
    private short[] stack;
    private short[] prefix;
    private short[] suffix;

    public LzwDecoder(InputStream input, OutputStream output) {
        bitCount = 0;
        bitBuffer = 0;
        stack = new short[5021];
        prefix = new short[5021];
        suffix = new short[5021];
        this.input = input;
        this.output = output;
    }

    public void decode() throws IOException {
        short newchar = 0;
        short oldchar = 0;
        int stackPointer = 0;
        short nextcode = 256;
        // The first code must be a literal byte; otherwise nothing is written.
        oldchar = readCode();
        if (oldchar > 255)
            return;
        newchar = oldchar;
        writeByte(oldchar);
        do {
            short code = readCode();
            if (code == 4095)
                break;
            if (code > nextcode)
                break;
            int top;
            // A code equal to nextcode is not in the table yet, so its string is the previous
            // string plus that string's first byte. For example, after 65, code 256 writes 65 65.
            if (code >= nextcode) {
                stack[stackPointer] = newchar;
                top = unwindCode(stackPointer + 1, oldchar);
            } else {
                top = unwindCode(stackPointer, code);
            }
            newchar = stack[top];
            while (top >= stackPointer)
                writeByte(stack[top--]);
            if (nextcode <= 4094) {
                prefix[nextcode] = oldchar;
                suffix[nextcode] = newchar;
                nextcode++;
            }
            oldchar = code;
        } while (true);
    }

    /**
     * Pushes suffixes while code is above 255, then pushes the root byte and returns its index, so
     * the string sits reversed on stack.
     */
    private int unwindCode(int stackPointer, short code) {
        int updatecount = 0;
        while (code > 255) {
            stack[stackPointer++] = suffix[code];
            code = prefix[code];
            if (updatecount++ >= 4094)
                System.exit(1);
        }
        stack[stackPointer] = code;
        return stackPointer;
    }

    public short readCode() throws IOException {
        int i = -1;
        for (; bitCount <= 24; bitCount += 8) {
            i = input.read();
            bitBuffer |= i << 24 - bitCount;
        }

        // Takes the top 12 bits, a value from 0 to 4095; the loop above refills bitBuffer one byte
        // at a time until it holds more than 24 bits.
        short code = (short) (bitBuffer >>> 20);
        bitBuffer <<= 12;
        bitCount -= 12;
        return code;
    }

    public void writeByte(int i) throws IOException {
        output.write(i);
    }
}
