package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A protocol data packet.
 *
 */
public class DataPacket{
	
	public static boolean useProxy = true;
	
	
	public long packetId = 0;// 数据包的id 
	public byte type = -1;// 数据包的类型
	public byte itemCount = 0;// 条目的数量
	public int requestId;
	public int size;

	public byte[] data;//数据包字节数组

	public byte[] header = new byte[]{0, 0, 0, 0, 0, 0};
	public ByteArrayOutputStream buffer = null;
	public DataOutputStream output = null;
	public boolean closed = false;

	public int readPos = 6;//读取数据包 读取位置

	/**
	 * 从一个数据流生成
	 * 
	 * @param in
	 * @throws Exception
	 */
	public DataPacket(DataInputStream in) throws Exception{
		// Wire format: one type byte, then a 4-byte big-endian size whose top byte flags
		// compression, then the body. The low 24 bits count the whole packet including the 5
		// header bytes.
		this.type = in.readByte();// 包的类型
		int size = in.readInt();//包的大小
		boolean compressed = false;
		if (size >>> 24 != 0){//该包是否被压缩
			compressed = true;
		}
		
		//去掉最高的一个字节
		size = size & 0xffffff;
		// Compressed packets are also held to this limit, but only through the size word; the
		// decoded length is not capped.
		if (size < 0 || size > 100000){
			//包太大了
            throw new Exception("Invalid packet: too large segment");
        }else if (compressed){
			//包刚读取完毕，进行处理
			ByteArrayOutputStream bos = new ByteArrayOutputStream();//用于解压后的字节数组 缓存
			DataOutputStream output = new DataOutputStream(bos);
			try{
				// A placeholder header is written ahead of the decoded bytes so that data[5] lines
				// up with the item count, as in an uncompressed packet. The zero length gets
				// patched once the real length is known.
				output.writeByte(this.type); // 包类型 {1}
				output.writeInt(0); // 包length/数据长度 {4}
				
				LzwDecoder decoder = new LzwDecoder(in, bos);//解压数据
				decoder.decode();
				// Any IOException from the decoder is swallowed, so data stays null and the check
				// below rejects the packet.
				this.data = bos.toByteArray();//包解压完毕
			}catch (IOException iOException){
			}finally{
				try{
					output.close();
				}catch (IOException iOException){
				}
			}
			if (this.data == null || this.data.length < 6){
				throw new Exception("数据验证错误!");
			}
			this.itemCount = this.data[5];
			this.data[0] = this.type;
			// The stored length is the decompressed length, not the length carried on the wire.
			encodeInt(this.data.length, this.data, 1, 4);
		}else{
			// Six bytes is the smallest valid packet: type, the 4-byte length and the item count.
			if (size < 6){
				throw new Exception("数据验证错误!");
			}
			this.data = new byte[size];//数据包完整的大小
			try{
				// The type and size bytes are already consumed, so the body goes in at index 5.
				// For a size of 64, bytes 5..63 are read and data[0..4] are rebuilt below.
				in.readFully(this.data, 5, size - 5);
			}catch (EOFException eOFException){
				throw new Exception("数据验证错误!");
			}
			this.itemCount = this.data[5]; //解包完毕  获取共需要读取多少个字段
			this.data[0] = this.type;// 再次覆盖type
			encodeInt(size, this.data, 1, 4);// 再次覆盖4字节length
		}
	}

	/**
	 * 一个空的数据包 准备写入，主要用于 发送请求
	 */
	public DataPacket(){
		try{
			// Every builder starts with a 6-byte header placeholder. finish() fills in the type,
			// length and item count once the body is complete.
			this.buffer = new ByteArrayOutputStream(10);
			this.output = new DataOutputStream(this.buffer);
			this.output.write(this.header);
		}catch (IOException iOException){
		}
	}

	/**
	 * Generates an empty data packet. The type is predefined.
	 * @param typeId The packet type.
	 */
	public DataPacket(byte typeId){
		this();
		this.type = typeId;
	}

	/**
	 * Loads a data packet from a specific position in a byte array.
	 * @param data The byte array that contains the data packet.
	 * @param offset The offset in `data', where the data packet should be
	 * loaded.
	 * @param length The length of the data packet in bytes. If the most
	 * significant byte of this value is set, the data is compressed.
	 */
	public DataPacket(byte[] data, int offset, int length) throws IOException{
		// Same framing as the stream constructor, but the slice at offset already holds the 5
		// header bytes, so the type comes from data[0].
		boolean compressed =false;
		
		if ( (length >>> 24) != 0){  //最高的一个字节 非0
			compressed = true;
		}
		length = length & 0xffffff;  //去掉最高的字节
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length); //拷贝一个数据包
		this.type = this.data[0];
		if (compressed){
			//包刚读取完毕，进行处理
			ByteArrayInputStream input = new ByteArrayInputStream(this.data);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bos);
			try{
				// Skips the 5-byte header; decoding starts right after the length field.
				input.skip(5L);
				output.writeByte(this.type); // 包类型 {1}
				output.writeInt(0); // 包length {4}
				LzwDecoder decoder = new LzwDecoder(input, bos);//解压数据
				decoder.decode();
				this.data = bos.toByteArray();//包解压完毕
			}finally{
				try{
					output.close();
				}catch (IOException iOException){
				}
				try{
					input.close();
				}catch (IOException iOException){
				}
			}
			// If decoding yields nothing, data holds only the 5 placeholder bytes, and the data[5]
			// read below throws ArrayIndexOutOfBoundsException.
			this.data[0] = this.type;
			encodeInt(this.data.length, this.data, 1, 4);
		}
		this.itemCount = this.data[5];
	}

	/**
	 * 打开到指定URL的http连接
	 * 
	 * @param url 地址
	 * @param useProxy
	 *            是否通过代理连接
	 * @return 返回一个http连接
	 * @throws IOException
	 */
	public static HttpConnection openConnection(String url, boolean useProxy) throws IOException{
		final String PROXY = "10.0.0.172:80";// 代理地址
		String proxy = null;

		if (useProxy){
			proxy = PROXY;  //手机
		}

		String conUrl = url;
		String host = null;
		if (proxy != null){
			int hostLength = url.indexOf('/', 7); //去掉前面的http:// 查找第一个/ 位置
			if (hostLength >= 0){
				// Sends the request to the proxy and keeps the path. The real host travels in the
				// X-Online-Host header.
				conUrl = url.substring(0, 7) + proxy + url.substring(hostLength);
				host =  url.substring(7, hostLength);
			}
		}

		HttpConnection con = (HttpConnection)Connector.open(conUrl);
		if (host != null){
			con.setRequestProperty("X-Online-Host", host);
		}
		return con;
	}

	/**
	 * Writes a boolean value to the data packet.
	 * @param value The value.
	 * @throws IOException
	 */
	public void writeBoolean(boolean value) throws IOException{
		this.output.writeByte(1);
		this.output.writeByte(value ? 1 : 0);
		// itemCount is a byte, so it wraps past 127 items, and finish() writes only that single
		// byte.
		this.itemCount++;
	}

	/**
	 * Writes a byte value to the data packet.
	 * @param value The value.
	 * @throws IOException
	 */
	public void writeByte(byte value) throws IOException{
		this.output.writeByte(2);
		this.output.writeByte(value);
		this.itemCount++;
	}

	/**
	 * Writes a character value to the data packet.
	 * @param value The value.
	 * @throws IOException
	 */
	public void writeChar(char value) throws IOException{
		this.output.writeByte(3);
		this.output.writeByte((byte)(value>>8));
		this.output.writeByte((byte)(value));
		this.itemCount++;
	}

	/**
	 * Writes an INT value to the data packet.
	 * @param value The value.
	 * @throws IOException
	 */
	public void writeInt(int value) throws IOException{
		this.output.writeByte(4);
		this.output.writeByte((byte)(value>>24));
		this.output.writeByte((byte)(value>>16));
		this.output.writeByte((byte)(value>>8));
		this.output.writeByte((byte)(value));
		this.itemCount++;
	}

	/**
	 * Writes a SHORT value to the data packet.
	 * @param value The value.
	 * @throws IOException
	 */
	public void writeShort(short value) throws IOException{
		this.output.writeByte(6);
		this.output.writeByte((byte)(value>>8));
		this.output.writeByte((byte)(value>>0));
		this.itemCount++;
	}
	
	/**
	 * Writes a LONG value to the data packet.
	 * @param value The value.
	 * @throws IOException
	 */
	public void writeLong(long value) throws IOException{
		this.output.writeByte(5);
		this.output.writeByte((byte)(value>>56));
		this.output.writeByte((byte)(value>>48));
		this.output.writeByte((byte)(value>>40));
		this.output.writeByte((byte)(value>>32));
		this.output.writeByte((byte)(value>>24));
		this.output.writeByte((byte)(value>>16));
		this.output.writeByte((byte)(value>>8));
		this.output.writeByte((byte)(value));
		this.itemCount++;
	}

	/**
	 * Writes a string value to the data packet.
	 * @param value The value.
	 * @throws IOException
	 */
	public void writeString(String value) throws IOException{
		this.output.writeByte(7);
		if (value == null){
			value = ""; //这里不是空值  只是个空串
		}
		// writeUTF prefixes a 2-byte length and uses modified UTF-8. It throws if the encoding
		// exceeds 65535 bytes.
		this.output.writeUTF(value); //这里传过去默认按utf格式写入
		this.itemCount++;
	}

	/**
	 * Writes an array of boolean values to the data packet.
	 * @param value The value.
	 * @throws IOException
	 */
	public void writeBooleanArray(boolean[] value) throws IOException{
		this.output.writeByte(17);
		if (value == null){
			//空的数组 长度为0
			this.output.writeByte(0);// 长度的高位
			this.output.writeByte(0);// 长度的低位
		}else{
			// Lengths are kept to 16 bits. An array of 65536 elements is written as length 0, yet
			// all of its elements still follow.
			this.output.writeByte((byte)(value.length>>8));// 长度的高位
			this.output.writeByte((byte)(value.length));// 长度的低位
			for (int i = 0; i < value.length; i++){
				this.output.writeByte(value[i] ? 1 : 0);
			}
		}
		this.itemCount++;
	}

	public void writeByteArray(byte[] value) throws IOException{
		this.output.writeByte(18);
		if (value == null){
			//空的byte数组 长度为0
			this.output.writeByte(0);// 长度的高位
			this.output.writeByte(0);// 长度的低位
		}else{
			this.output.writeByte((byte)(value.length>>8));// 长度的高位
			this.output.writeByte((byte)(value.length));// 长度的低位
			for (int i = 0; i < value.length; i++){
				this.output.writeByte(value[i]);
			}
		}
		this.itemCount++;
	}

	public void writeCharArray(char[] value) throws IOException{
		this.output.writeByte(19);
		if (value == null){
			//空的数组 长度为0
			this.output.writeByte(0);// 长度的高位
			this.output.writeByte(0);// 长度的低位
		}else{
			this.output.writeByte((byte)(value.length>>8));// 长度的高位
			this.output.writeByte((byte)(value.length));// 长度的低位
			for (int i = 0; i < value.length; i++){
				
				this.output.writeByte((byte)(value[i]>>8));
				this.output.writeByte((byte)value[i]);
			}
		}
		this.itemCount++;
	}
	
	public void writeIntArray(int[] value) throws IOException{
		this.output.writeByte(20);
		if (value == null){
			//空的数组 长度为0
			this.output.writeByte(0);// 长度的高位
			this.output.writeByte(0);// 长度的低位
		}else{
			this.output.writeByte((byte)(value.length>>8));// 长度的高位
			this.output.writeByte((byte)(value.length));// 长度的低位
			for (int i = 0; i < value.length; i++){
				
				this.output.writeByte((byte)(value[i]>>24));
				this.output.writeByte((byte)(value[i]>>16));
				this.output.writeByte((byte)(value[i]>>8));
				this.output.writeByte((byte)value[i]);
			}
		}
		this.itemCount++;
	}
	

	public void writeLongArray(long[] value) throws IOException{
		this.output.writeByte(21);
		if (value == null){
			//空的数组 长度为0
			this.output.writeByte(0);// 长度的高位
			this.output.writeByte(0);// 长度的低位
		}else{
			this.output.writeByte((byte)(value.length>>8));// 长度的高位
			this.output.writeByte((byte)(value.length));// 长度的低位
			for (int i = 0; i < value.length; i++){
				
				this.output.writeByte((byte)(value[i]>>56));
				this.output.writeByte((byte)(value[i]>>48));
				this.output.writeByte((byte)(value[i]>>40));
				this.output.writeByte((byte)(value[i]>>32));
				this.output.writeByte((byte)(value[i]>>24));
				this.output.writeByte((byte)(value[i]>>16));
				this.output.writeByte((byte)(value[i]>>8));
				this.output.writeByte((byte)value[i]);
			}
		}
		this.itemCount++;
	}

	public void writeShortArray(short[] value) throws IOException{
		this.output.writeByte(22);
		if (value == null){
			//空的数组 长度为0
			this.output.writeByte(0);// 长度的高位
			this.output.writeByte(0);// 长度的低位
		}else{
			this.output.writeByte((byte)(value.length>>8));// 长度的高位
			this.output.writeByte((byte)(value.length));// 长度的低位
			for (int i = 0; i < value.length; i++){
				
				this.output.writeByte((byte)(value[i]>>8));
				this.output.writeByte((byte)value[i]);
			}
		}
		this.itemCount++;
	}

	/**
	 * Writes an array of string values to the data packet.
	 * @param value The value.
	 * @throws IOException
	 */
	public void writeStringArray(String[] value) throws IOException{
		this.output.writeByte(23);
		if (value == null){
			//空的String数组 长度为0
			this.output.writeByte(0);// 长度的高位
			this.output.writeByte(0);// 长度的低位
		}else{
			this.output.writeByte((byte)(value.length>>8));// 长度的高位
			this.output.writeByte((byte)(value.length));// 长度的低位
			for (int i = 0; i < value.length; i++){
				if (value[i] == null){
					this.output.writeUTF("");
				}else{
					this.output.writeUTF(value[i]);
				}
			}
		}
		this.itemCount++;
	}

	/**
	 * Finishes the data packet.
	 * After a packet is finished, it can no longer be modified.
	 */
	public void finish(){
		// Calling finish more than once is harmless. After the first call output is null, so any
		// write method throws NullPointerException.
		if (this.closed){
			return;
		}
		this.closed = true;
		try{
			this.output.flush();
		}catch (Exception exception){
		}
		this.data = this.buffer.toByteArray();
		try{
			this.output.close();
		}catch (IOException iOException){
		}
		this.buffer = null;
		this.output = null;
		this.data[0] = this.type;
		this.data[5] = this.itemCount; // 更改字段个数
		// The length covers the whole packet, header included. For example, one writeInt gives 6 +
		// 5 = 11.
		encodeInt(this.data.length, this.data, 1, 4);// 更改包长度
	}

	/**
	 * Resets the parsing position of a loaded data packet.
	 */
	public void reset(){
		this.readPos = 6;
	}

	/**
	 * Reads a boolean value from the data packet.
	 * @return The value.
	 */
	public boolean readBoolean(){
		this.readPos += 2;
		return (this.data[this.readPos - 1] & 1) == 1;
	}

	/**
	 * Reads a byte value from the data packet.
	 * @return The value.
	 */
	public byte readByte(){
		this.readPos += 2;
		return this.data[this.readPos - 1];
	}

	/**
	 * Reads an integer from the data packet.
	 * @return The value.
	 */
	public int readInt(){
		this.readPos += 5;
		// Skips the 1-byte tag and then reads the 4 value bytes that follow it.
		return (int)bytesToLong(this.data, this.readPos - 4, 4);
	}

	public short readShort(){
		this.readPos += 3;
		return (short)bytesToLong(this.data, this.readPos - 2, 2);
	}

	/**
	 * Reads an string value from the data packet.
	 * @return The value.
	 */
	public String readString(){
		byte type = this.data[this.readPos];
		this.readPos++;
		return readStringOfType(type);
	}

	/**
	 * Reads an string value that is known to be in a specific (internal)
	 * format.
	 * @param type The (internal) string format type.
	 * @return The value.
	 */
	public String readStringOfType(byte type){
		try{
			// length covers the 2-byte length prefix plus the payload, which is the exact span
			// that readUTF expects.
			int length = (int)bytesToLong(this.data, this.readPos, 2) + 2;
			int offset = this.readPos;
			this.readPos += length;
			if (type == 7){
				return new DataInputStream(new ByteArrayInputStream(
						this.data, offset, length)).readUTF();
			}
			// Non-7 types are taken as a 2-byte prefix, 2 more bytes, then 16-bit chars stored low
			// byte first. A prefix value of 6 gives (8 - 4) / 2 = 2 chars.
			this.readPos += 2;
			length -= 4;
			length /= 2;
			if (length == 0){
				return "";
			}
			offset += 4;
			char[] chars = new char[length];
			for (short i = 0; i < length; i++){
				chars[i] = (char)((this.data[offset] & 255) + ((this.data[offset + 1] & 255) << 8));
				offset += 2;
			}
			return new String(chars);
		}catch (Exception exception){
			return "";
		}
	}

	/**
	 * Reads an bool array from the data packet.
	 * @return The value.
	 */
	public boolean[] readBooleanArray(){
		this.readPos++;
		int length = (int)bytesToLong(this.data, this.readPos, 2);
		this.readPos += 2;
		boolean[] values = new boolean[length];
		for (int i = 0; i < length; i++){
			values[i] = (this.data[this.readPos++] & 1) == 1;
		}
		return values;
	}

	/**
	 * Reads an byte array from the data packet.
	 * @return The value.
	 */
	public byte[] readByteArray(){
		this.readPos++;
		int length = (int)bytesToLong(this.data, this.readPos, 2);
		this.readPos += 2;
		byte[] buffer = new byte[length];
		System.arraycopy(this.data, this.readPos, buffer, 0, length);
		this.readPos += length;
		return buffer;
	}

	/**
	 * Reads an int array from the data packet.
	 * @return The value.
	 */
	public int[] readIntArray(){
		this.readPos++;
		int length = (int)bytesToLong(this.data, this.readPos, 2);
		this.readPos += 2;
		int[] values = new int[length];
		for (int i = 0; i < length; i++){
			values[i] = (this.data[this.readPos] & 0xff) << 24 |
				    (this.data[this.readPos + 1] & 0xff) << 16 |
				    (this.data[this.readPos + 2] & 0xff) << 8 |
				    this.data[this.readPos + 3] & 0xff;
			this.readPos += 4;
		}
		return values;
	}

	/**
	 * Reads an short array from the data packet.
	 * @return The value.
	 */
	public short[] readShortArray(){
		this.readPos++;
		int length = (int)bytesToLong(this.data, this.readPos, 2);
		this.readPos += 2;
		short[] values = new short[length];
		for (int i = 0; i < length; i++){
			values[i] = (short)((this.data[this.readPos] & 0xff) << 8 |
				     this.data[this.readPos + 1] & 0xff);
			this.readPos += 2;
		}
		return values;	
	}
	
	/**
	 * Reads an string array from the data packet.
	 * @return The value.
	 */
	public String[] readStringArray(){
		// Array tags are the element tag plus 16, so 23 maps to the string type 7.
		byte type = (byte)(this.data[this.readPos] - 16);
		this.readPos++;
		int length = (int)bytesToLong(this.data, this.readPos, 2);
		this.readPos += 2;
		String[] values = new String[length];
		for (int i = 0; i < length; i++){
			values[i] = readStringOfType(type);
		}
		return values;
	}

	// Static members

	/**
	 * Returns a LONG value decoded from a byte array.
	 * @param data
	 * @param offset
	 * @param length
	 * @return The value.
	 */
	public static long bytesToLong(byte[] data, int offset, int length){
		long value = 0;
		for (int i = 0; i < length; i++){
			// Big-endian and unsigned per byte. For example, {0x01, 0x02} with a length of 2 gives
			// 258.
			value = value << 8 | data[offset + i] & 0xff;
		}
		return value;
	}

	/**
	 * Writes an integer value to the byte array.
	 * @param value The value.
	 * @param data The output byte array.
	 * @param offset The offset in bytes.
	 * @param length
	 */
	public static void encodeInt(int value, byte[] data, int offset,
			int length){
		// Writes big-endian, low byte last. Bits beyond length bytes are dropped.
		for (int i = length - 1; i >= 0; i--){
			data[offset + i] = (byte)(value & 0xff);
			value >>= 8;
		}
	}
	
	/**
	 * Identity is packetId alone. hashCode is not overridden, so hash-based collections won't
	 * group equal packets.
	 */
	public boolean equals(Object ob){
		if(ob != null && ob instanceof DataPacket){
			DataPacket input = (DataPacket)ob;
			if(input.packetId == this.packetId){
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
