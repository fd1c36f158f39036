/*
 * Feeds hand-written byte streams to SpriteSheet.readSpriteSheet. The first byte selects layout 1,
 * 2 or 3, and the tests check frame counts and sizes, colours, regions, and the per-parent index
 * lists.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SpriteSheetTest {

	/**
	 * Values are given as ints so that 0xFF, 200 and negative numbers can be written without
	 * casts. Each one is truncated to a byte.
	 */
	private static SpriteSheet read(int[] bytes) throws Exception {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte)bytes[i];
		}
		return SpriteSheet.readSpriteSheet(null, new DataInputStream(new ByteArrayInputStream(b)), true);
	}

	@Test
	public void layout1HasCellsAndPaletteColors() throws Exception {
		// cells 16x24; frame 0: cell 5, colour 4; frame 1: cell 7, colour 15
		SpriteSheet s = read(new int[]{1, 2, 16, 24, 5, 4 << 3, 7, 15 << 3});
		assertEquals(2, s.getFrameCount());
		assertEquals(16, s.getFrameWidth(1));
		assertEquals(24, s.getFrameHeight(0));
		assertEquals(7, s.frames[1]);
		assertEquals(0xFF0000, s.getColor(0));
		assertEquals(SpriteSheet.palette[15], s.getColor(1));
		assertEquals(0, s.getColor(2));
	}

	@Test
	public void layout2HasFrameBoxesAndOptionalRegions() throws Exception {
		// Width 200 is above 127, so sizes are read unsigned. Frame 0's box is followed by 0, 1
		// and then four region values, while frame 1's box is followed by 0, 0 and has no region.
		SpriteSheet s = read(new int[]{2, 2,
				0, 0, 200, 30, 0, 1, -2, 3, 4, 5,
				10, 20, 8, 9, 0, 0});
		assertEquals(2, s.getFrameCount());
		assertEquals(200, s.getFrameWidth(0));
		assertEquals(9, s.getFrameHeight(1));
		assertArrayEquals(new short[]{-2, 3, 4, 5}, s.regions[0]);
		assertNull(s.regions[1]);
		// a sprite's bounds put the frame's region at its pixel position
		GameFixture.map(1, 1, new int[0]);
		Sprite sprite = new Sprite(Sprite.TRIGGER);
		sprite.graphic = s;
		sprite.posX = 100;
		sprite.posY = 50;
		// 98 is 100 + (-2), and 23 is 50 - 30 + 3, where 30 is frame 0's height.
		assertArrayEquals(new int[]{98, 23, 4, 5}, sprite.getBounds());
	}

	@Test
	public void layout3ListsEntriesByParent() throws Exception {
		// per entry: cell, colour byte, parent (0xFF: none)
		SpriteSheet s = read(new int[]{3, 3, 8, 8, 0, 6 << 3, 0xFF, 1, 0, 0, 2, 0, 0});
		assertEquals(3, s.getFrameCount());
		assertEquals(8, s.getFrameHeight(2));
		assertEquals(0x00FF00, s.getColor(0));
		assertArrayEquals(new byte[]{1, 2}, s.indexLists[0]);
		assertNull(s.indexLists[1]);
		assertTrue(s.hasIndexLists());
		// A single entry with no parent means no frame has children, so there are no index lists.
		assertFalse(read(new int[]{3, 1, 8, 8, 0, 0, 0xFF}).hasIndexLists());
	}
}
