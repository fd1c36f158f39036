/*
 * Holds one sprite sheet as raw image bytes and data bytes, and decodes it on first use into
 * cachedSprite. getSprite counts each access and sets GameContext.spritesDirty, while
 * loadSprite(false) decodes without counting. writeTo and readFrom share one layout: cacheKey,
 * ordinal, then each byte array preceded by its length.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteEntry {
	public byte imageBytes[];
	public byte dataBytes[];
	public SpriteSheet cachedSprite = null;
	public int ordinal;
	public int cacheKey;
	public int accessCount = 0;
	
	public SpriteSheet getSprite(){
		return loadSprite(true);
	}
	
	public SpriteSheet loadSprite(boolean load){
		if(load)
			markDirty();
		if(cachedSprite ==null){
			Image img = Image.createImage(imageBytes, 0, imageBytes.length);
			DataInputStream sin = new DataInputStream(new ByteArrayInputStream(dataBytes));
			// A decoding failure leaves cachedSprite null, so the next call tries again.
			try{
				cachedSprite = SpriteSheet.readSpriteSheet(img, sin, true);
			}catch(Exception e){
			}
		}
		return cachedSprite;
	}
	
	public void markDirty(){
		GameContext.spritesDirty = true;
		accessCount++;
	}
	
	public void writeTo(DataOutputStream dos) throws IOException{
		try{
			dos.writeInt(cacheKey);
			dos.writeInt(ordinal);
			dos.writeInt(imageBytes.length);
			dos.write(imageBytes);
			dos.writeInt(dataBytes.length);
			dos.write(dataBytes);
			
		}catch(Exception e){
			throw e;
		}
	}
	
	public void readFrom(DataInputStream din) throws IOException{
		try{
			cacheKey = din.readInt();
			ordinal = din.readInt();
			int len = din.readInt();
			// Negative lengths are rejected with an IOException before any array is allocated.
			if(len<0)
				throw new IOException();
			imageBytes = new byte[len];
			din.readFully(imageBytes);
			len = din.readInt();
			if(len<0)
				throw new IOException();
			dataBytes = new byte[len];
			din.readFully(dataBytes);
		}catch(IOException e){
			e.printStackTrace();
			throw e;
		}
	}
}
