package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SpriteSheet is a data structure that contains game sprite
 * （精灵）.
 *
 */
public class SpriteSheet{

	/**
	 * Static数据
	 */
	public static int[] palette = new int[] { 0, 8421504, 12632256, 16777215, 16711680, 16776960, 65280, 65535,
		    7322617, 16711935, 16777088, 65408, 8454143, 8421631, 16711808, 16744512 };

	public Image image;//精灵图片
	public byte[] frames;//帧数据
	public byte[] widths;
	public short[][] regions;//区域

	public byte cellWidth;//单个单元格子的长度
	public byte cellHeight;//单个单元格子的高度
	public byte layout;//图片格式

	public byte[][] indexLists;//索引列表

	public int[] colors;//颜色列表

	/**
	 * Returns the frame count (number of objects).
	 * @return The frame count.
	 */
	public int getFrameCount(){
		// Layouts 1 and 3 keep one cell byte per frame. Other layouts keep 4 bytes per frame: x,
		// y, width and height.
		if (this.layout != 1 && this.layout != 3){
			return this.frames.length / 4;
		}
		return this.frames.length;
	}

	/**
	 * Returns the height of a frame.
	 * @param frame The frame identifier.
	 * @return The height.
	 */
	public int getFrameHeight(int frame){
		if (this.layout != 1 && this.layout != 3){
			return this.frames[frame * 4 + 3] & 255;
		}
		return this.cellHeight;
	}

	/**
	 * Returns the width of a frame.
	 * @param frame The frame identifier.
	 * @return The width.
	 */
	public int getFrameWidth(int frame){
		if (this.layout != 1 && this.layout != 3){
			return this.frames[frame * 4 + 2] & 255;
		}
		return this.cellWidth;
	}

	/**
	 * Returns a specific color of the sprite. Every sprite contains a set
	 * of predefined colors.
	 * @param colorId The index of color to return.
	 * @return The color.
	 */
	public int getColor(int colorId){
		// Throws NullPointerException if colors was not kept, that is when saveData was false.
		if (this.layout == 2){
			return 0;
		}else if (colorId < 0 || colorId > this.colors.length - 1){
			return 0;
		}
		return this.colors[colorId];
	}

	/**
	 * Paints a frame in a sprite onto a graphics context.
	 * @param graphics
	 * @param frameId
	 * @param x
	 * @param y
	 * @param anchor
	 */
	public void drawFrame(Graphics graphics, int frameId, int x, int y, int anchor){

		int originalClipX = graphics.getClipX();
		int originalClipY = graphics.getClipY();
		int originalClipW = graphics.getClipWidth();
		int originalClipH = graphics.getClipHeight();

		int imgX = 0;
		int imgY = 0;

		int frameWidth = 0;
		int frameHeight = 0;

		if (this.layout == 1 || this.layout == 3){
			frameWidth = this.cellWidth;
			frameHeight = this.cellHeight;

			// A cell index runs row-major across the image. In a 64-pixel-wide image with 16-pixel
			// cells, index 5 is at column 1, row 1, which gives (16, 16).
			int gridCols = image.getWidth() / cellWidth;
			int cell = frames[frameId] & 255;
			imgY = cell / gridCols * cellHeight;
			imgX = cell % gridCols * cellWidth;
		} else if (this.layout == 2){

			imgX = this.frames[frameId * 4] & 255;
			imgY = this.frames[frameId * 4 + 1] & 255;
			frameWidth = this.frames[frameId * 4 + 2] & 255;
			frameHeight = this.frames[frameId * 4 + 3] & 255;
		}

		if ((anchor & Graphics.BOTTOM) != 0){
			y -= frameHeight;
		}
		if ((anchor & Graphics.VCENTER) != 0){
			y -= frameHeight / 2;
		}
		if ((anchor & Graphics.HCENTER) != 0){
			x -= frameWidth / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0){
			x -= frameWidth;
		}

		// The clip exposes only the frame, while the whole sheet is drawn offset so that the frame
		// lands at (x, y). The caller's clip is restored afterwards.
		graphics.setClip(x, y, frameWidth, frameHeight);
		graphics.drawImage(this.image, x - imgX, y - imgY, Graphics.LEFT | Graphics.TOP);
		graphics.setClip( originalClipX, originalClipY, originalClipW, originalClipH);
	}

	/**
	 * Loads a SpriteSheet from a InputStream and an image.
	 * @param image The image of the sprite sheet.
	 * @param parser The data stream. If this value is null, only the image
	 * is set.
	 * @param saveData Whether the widths and colors are kept.
	 * @return The parsed SpriteSheet.
	 * @throws IOException 从输入流读取数据时可能发生错误。
	 */
	public static SpriteSheet readSpriteSheet(Image image, DataInputStream parser, boolean saveData) throws IOException{
		SpriteSheet sheet = new SpriteSheet();
		if (parser == null){
			//空的数据流图片直接赋值
			sheet.image = image;
			return sheet;
		}else{
			//取得图片格式　0，1，2，3
			byte layout = parser.readByte();
			//取得图片的数目/帧长度
			int length = parser.readByte() & 255;

			byte[] cells = new byte[length];
			byte[] widths = null;
			int[] colors = null;
			byte cellWidth = 0;
			byte cellHeight = 0;
			sheet.layout = layout;

			switch (layout){
				case 1: //图片规则
					widths = new byte[length];
					colors = new int[length];
					cellWidth = parser.readByte();
					cellHeight = parser.readByte();
					for (int i = 0; i < length; i++){
						//记录开始字节
						cells[i] = parser.readByte();
						widths[i] = parser.readByte();
						// Bits 3 to 6 of the second byte choose one of the 16 palette colors.
						colors[i] = palette[widths[i] >> 3 & 15];
					}
					sheet.image = image;
					sheet.frames = cells;
					sheet.cellWidth = cellWidth;
					sheet.cellHeight = cellHeight;
					break;
				case 2:// 图片不规则
					byte[] boxes = new byte[length * 4];
					
					byte[] unusedBytes = new byte[length];
					short[][] regions = new short[length][4];
					//读取一个层里面图片数据
					for (int i = 0; i < length; i++){
						//分别为x  y width height 每次循环加4  
						boxes[i * 4] = parser.readByte();
						boxes[i * 4 + 1] = parser.readByte();
						boxes[i * 4 + 2] = parser.readByte();
						boxes[i * 4 + 3] = parser.readByte();
						unusedBytes[i] = parser.readByte();
						//额外数据是否存在0/1
						if (parser.readByte() == 1){
							for (int j = 0; j < 4; j++){
								regions[i][j] = parser.readByte();
							}
						}else{
							regions[i] = null;
						}
					}
					sheet.image = image;
					sheet.frames = boxes;
					sheet.regions = regions;
					break;
				case 3: // 扩展的图片规则
					
					widths = new byte[length];
					colors = new int[length];//颜色
					byte[] parents = new byte[length];
					byte[][] children = new byte[length][];
					cellWidth = parser.readByte();
					cellHeight = parser.readByte();
					//读取该宽度下所有的图片
					for (int i = 0; i < length; i++){
						//记录开始字节
						cells[i] = parser.readByte();
						// The high byte has the same meaning as the second byte in layout 1, and
						// the low byte is the index of this entry's parent.
						short dim = parser.readShort();
						widths[i] = (byte)(dim >> 8 & 255);
						//图片的颜色
						colors[i] = SpriteSheet.palette[widths[i] >> 3 & 15];
						//记录单元
						parents[i] = (byte)(dim & 255);
					}
					
					// For each index i this builds the list of later entries whose parent is i.
					// The scan starts at j = i, so an entry can only list itself or later ones.
					for (int i = 0; i < length; i++){
						int n = 0;
						for (int j = i; j < length; j++){
							if ((parents[j] & 255) == i){
								n++;
							}
						}
						if (n > 0){
							//parentIndex
							children[i] = new byte[n];
							int k = 0;
							for (int j = i; j < length; j++){
								if ((parents[j] & 255) == i){
									children[i][k++] = (byte)(j & 255);
								}
							}
						}else{
							children[i] = null;
						}
					}
					sheet.image = image;
					sheet.frames = cells;
					sheet.cellWidth = cellWidth;
					sheet.cellHeight = cellHeight;
					sheet.indexLists = children;
					break;
				// An unknown layout leaves frames null, so the frame getters then throw.
				default:
					break;
			}
			if (saveData){
				sheet.widths = widths;
				sheet.colors = colors;
			}
			return sheet;
		}
	}

	//断定是否 有　索引列表
	public boolean hasIndexLists(){
		if (this.layout != 3){
			return false;
		} else {
			// indexLists is only set for layout 3, and that is the only case that reaches this
			// loop.
			for (int i = 0; i < this.indexLists.length; i++){
				if (this.indexLists[i] != null){
					return true;
				}
			}
			return false;
		}
	}
}
