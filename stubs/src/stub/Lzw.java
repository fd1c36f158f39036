// A plain stand-in for the game's server (not the real server): the LZW encoder for compressed packets.
package stub;

import java.util.HashMap;

import unnamed.DataPacket;

/**
 * Packs a packet's items as 12-bit LZW codes, high bits first, the way LzwDecoder reads them:
 * codes 0-255 are bytes, new entries run from 256 to 4094 with no clear code, 4095 ends.
 */
public class Lzw{

	/**
	 * The compressed form of a finished packet: type, size word 0x01000000 | size, then the
	 * stream that decodes to data[5..]. size counts the 5 header bytes and the padding.
	 */
	public static byte[] compressPacket(byte[] data){
		byte[] stream = encode(data, 5, data.length - 5);
		byte[] out = new byte[5 + stream.length];
		out[0] = data[0];
		DataPacket.encodeInt(0x01000000 | out.length, out, 1, 4);
		System.arraycopy(stream, 0, out, 5, stream.length);
		return out;
	}

	/**
	 * The codes for len bytes at off, ending with 4095. The decoder keeps 25 bits buffered, so
	 * for n codes it reads ceil((12n + 13) / 8) bytes: the stream is padded with zeros to that
	 * length, and a decoder reading straight from a stream stops at the packet's last byte.
	 */
	public static byte[] encode(byte[] in, int off, int len){
		HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();
		int[] codes = new int[len + 1];
		int n = 0;
		int next = 256;
		int w = in[off] & 0xFF;
		for(int i = off + 1; i < off + len; i++){
			int c = in[i] & 0xFF;
			Integer known = table.get(new Integer(w << 8 | c));
			if(known != null){
				w = known.intValue();
			}else{
				codes[n++] = w;
				if(next <= 4094)
					table.put(new Integer(w << 8 | c), new Integer(next++));
				w = c;
			}
		}
		codes[n++] = w;
		codes[n++] = 4095;
		byte[] out = new byte[(12 * n + 13 + 7) / 8];
		int bit = 0;
		for(int i = 0; i < n; i++){
			for(int b = 11; b >= 0; b--, bit++){
				if((codes[i] >> b & 1) != 0)
					out[bit >> 3] |= (byte)(0x80 >> (bit & 7));
			}
		}
		return out;
	}
}
