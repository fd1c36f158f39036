/*
 * Holds one scripted actor type. The constructor looks up a packed descriptor int by type index
 * and unpacks group, slot and a flag from it, then sizes the value and name arrays. applyHighBits
 * reads the descriptor's upper 16 bits as a record id, removes that record through GameContext and
 * refreshes the Screen. Coordinates stay null until setCoords is called.
 */
package unnamed;

/**
 * 执行导入的脚本怪物的结构
 */
public class ActorType{
	
	private int typeIndex;
	private byte group;
	private byte slot = 0;
	public int count;
	public boolean hasFlag = false;
	public int[] values;
	public String[] names;
	public Object[] objects;
	private int[] coords = null;
	
	private static final int[] descriptors = new int[] { 2561, 0, 0, 257, 0, 1537, 512, 1966145793, 1966211329,
		    1966276865, 1966407937, 1966342401, 512, 2561, 1281, 1966474497, 1966540033, 1966604545, 1966670081,
		    1966735617, 1280, 1280, 1281, 1281, 1966802177, 1281, 1966933249, 1966866689, 1966997761, 1967063297,
		    1967129857, 513, 1793, 1967194369, 1967259905, 1967325441, 1967390977, 1793, 1967456513, 1967522049,
		    1967587585, 1967784193, 1967849729, 1967915265, 1967980801, 1967719681 };

	/**
	 * Constructor
	 * 
	 * @param typeIndex
	 *            此类型的脚本ID
	 * @param valueCount
	 *            此类型中的值数目
	 * @param nameCount
	 *            此类型中的名称数量
	 */
	public ActorType(int typeIndex, int valueCount, int nameCount){
		this.typeIndex = typeIndex;
		loadDescriptor();
		// A count of zero or less leaves values or names null, so callers must check before
		// indexing.
		if (valueCount > 0){
			this.values = new int[valueCount];
		}
		if (nameCount > 0){
			this.names = new String[nameCount];
		}
	}

	/**
	 * 取得类型索引 脚本ID
	 * 
	 * @return 类型索引
	 */
	public int getTypeIndex(){
		return this.typeIndex;
	}

	public void setSlot(byte s){
		this.slot = s;
	}
	
	private void loadDescriptor(){
		// Indexes of 1000 or more skip the table, leaving group 0, slot 0 and hasFlag false.
		if (this.typeIndex >= 1000){
			return;
		} else {
			int d = descriptors[this.typeIndex];
			// The byte cast keeps only bits 8–15 as the group.
			this.group = (byte)(d >> 8);
			this.slot = (byte)(d & 0xF);
			this.hasFlag = d >> 16 != 0;
		}
	}

	/**
	 * 返回描述符的高16位
	 */
	public int getHighBits(){
		return descriptors[this.typeIndex] >> 16;
	}

	public static void applyHighBits(ActorType at){
		int recordId = descriptors[at.typeIndex] >> 16 & 65535;
		// Zero means no record, so nothing is removed or refreshed.
		if (recordId != 0){
			GameContext.game.removeRecord((short)recordId, true);
			//刷新界面
			Screen.refresh();
		}
	}

	/**
	 * 取得类型组
	 * 
	 * @return 类型组
	 */
	public byte getGroup(){
		return this.group;
	}

	public byte getSlot(){
		return this.slot;
	}
	
	/**
	 * 取得独立怪物位置
	 * 
	 * @return 位置[x,y,z,id]
	 */
	public int[] getCoords(){
		return this.coords;
	}

	/**
	 * 设置独立怪物位置
	 * 
	 * @param x
	 *            X位置
	 * @param y
	 *            Y位置
	 * @param z
	 *            支路
	 * @param id
	 *            ID
	 */
	public void setCoords(int x, int y, int z, int id){
		int arr[] = new int[4];
		arr[0] = x;
		arr[1] = y;
		arr[2] = z;
		arr[3] = id;
		// A new array is built on each call, so arrays returned earlier by getCoords keep their
		// old values.
		this.coords = arr;
	}
}
