/*
 * Round-trips DataPacket's typed items through both its byte-array and its stream constructors,
 * and decodes a hand-packed LZW body. The first test writes one item of each kind, finishes the
 * packet, and checks that both constructors read the nine items back to the last byte. The second
 * builds the coded wire form by hand and checks that it inflates to the plain packet's bytes. It
 * also checks that a read error inside the code stream comes out as an exception.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class DataPacketTest {

	private static DataPacket fromStream(byte[] bytes) throws Exception {
		return new DataPacket(new DataInputStream(new ByteArrayInputStream(bytes)));
	}

	private static void assertItems(DataPacket p) {
		assertEquals(30, p.type);
		assertEquals(9, p.itemCount);
		assertTrue(p.readBoolean());
		assertEquals(-5, p.readByte());
		assertEquals(-123456789, p.readInt());
		assertEquals(-300, p.readShort());
		assertEquals("名字", p.readString());
		assertArrayEquals(new byte[]{1, -2, 3}, p.readByteArray());
		assertArrayEquals(new int[]{-1, 70000}, p.readIntArray());
		assertArrayEquals(new short[]{5, -6}, p.readShortArray());
		assertArrayEquals(new String[]{"a", ""}, p.readStringArray());
		// readPos equal to the data length means the nine items used every byte.
		assertEquals(p.data.length, p.readPos);
	}

	@Test
	public void typedItemsReadBackThroughBothConstructors() throws Exception {
		DataPacket out = new DataPacket((byte)30);
		out.writeBoolean(true);
		out.writeByte((byte)-5);
		out.writeInt(-123456789);
		out.writeShort((short)-300);
		out.writeString("名字");
		out.writeByteArray(new byte[]{1, -2, 3});
		out.writeIntArray(new int[]{-1, 70000});
		out.writeShortArray(new short[]{5, -6});
		// The null string in the array must read back as the empty string.
		out.writeStringArray(new String[]{"a", null});
		out.finish();
		byte[] data = out.data;
		// Bytes 1 to 4 of the finished data hold the packet's total length.
		assertEquals(data.length, DataPacket.bytesToLong(data, 1, 4));
		assertItems(new DataPacket(data, 0, data.length));
		assertItems(fromStream(data));
	}

	/** 12-bit codes packed MSB-first. */
	private static byte[] pack(int[] codes) {
		// Each code takes 12 bits, rounded up to whole bytes, so the 11 codes below take 132 bits
		// and fill 17 bytes.
		byte[] b = new byte[(codes.length * 12 + 7) / 8];
		int bit = 0;
		for (int c = 0; c < codes.length; c++) {
			for (int i = 11; i >= 0; i--, bit++) {
				if ((codes[c] >> i & 1) != 0) {
					// Bit n goes into byte n/8, at position n%8 counted from the top bit.
					b[bit >> 3] |= 0x80 >> (bit & 7);
				}
			}
		}
		return b;
	}

	@Test
	public void lzwPacketDecodesThroughBothConstructors() throws Exception {
		DataPacket plain = new DataPacket((byte)11);
		plain.writeShort((short)0x0206);
		plain.writeString("LZW");
		plain.finish();
		// data[5..] is 2 6 2 6 7 0 3 'L' 'Z' 'W': code 256 is the pair "2 6"; the trailing
		// code 0 is the encoder's flush, which LzwDecoder's read-ahead needs before the input ends
		byte[] codes = pack(new int[]{2, 6, 256, 7, 0, 3, 'L', 'Z', 'W', 4095, 0});
		// The 5 header bytes are the type byte followed by a 4-byte length.
		int size = 5 + codes.length;
		byte[] wire = new byte[size];
		wire[0] = 11;
		// The only difference from a plain length field is the set 0x01000000 bit; the low bits
		// still give the wire size.
		DataPacket.encodeInt(0x01000000 | size, wire, 1, 4);
		System.arraycopy(codes, 0, wire, 5, codes.length);

		// The array constructor gets the flagged length as its size argument, while the stream
		// constructor reads it from the header.
		DataPacket[] packets = {new DataPacket(wire, 0, 0x01000000 | size), fromStream(wire)};
		for (int i = 0; i < packets.length; i++) {
			DataPacket p = packets[i];
			assertArrayEquals(plain.data, p.data);
			assertEquals(2, p.itemCount);
			assertEquals(0x0206, p.readShort());
			assertEquals("LZW", p.readString());
		}
		// a read error inside the codes is reported, not decoded over
		InputStream broken = new InputStream() {
			int at;
			public int read() throws IOException {
				// The failure is placed inside the codes, past the 5 header bytes, and the
				// constructor must report it with its data error message.
				if (at == size - 4)
					throw new IOException("connection lost");
				return wire[at++] & 0xFF;
			}
		};
		try {
			new DataPacket(new DataInputStream(broken));
			fail();
		} catch (Exception e) {
			assertEquals("数据验证错误!", e.getMessage());
		}
	}
}
