/*
 * Map object in one of three kinds, chosen by type: CHAR figures placed in pixels, TRIGGER objects
 * from the map stream that patrol a path and chase the local player, and GROUND_ITEM objects
 * placed in tiles. Records arrive through load, which sends triggers to readFromStream and the
 * rest to readFromReader, or through copyFrom. Each tick, update advances the animation and the
 * trigger state machine (idle, chase, back), which moves the sprite through moveTowards and
 * translate. draw renders the frame and label lines from the same public fields. Positions mark
 * the frame's bottom-left corner, so centre calculations add half the frame width.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	public static int localPlayerId;
	public byte type;
	/**
	 * Effect animation frames: row effect-1 is played, so effect is 0 for none or 1 to 3. The rows
	 * hold 8, 12 and 12 entries, which bound frameIndex.
	 */
	public static final byte[][] animTable = new byte[][]{{0,0,0,0,1,1,1,1},{6,6,6,7,7,7,8,8,8,9,9,9}, {2,2,2,3,3,3,4,4,4,5,5,5}};
	public byte frameIndex;
	public int effect;
	/**
	 * Only a stronger effect replaces the current one. frameIndex restarts so it stays inside the
	 * new animTable row.
	 */
	public void raiseEffect(byte e){
		if(effect<e){
			effect = e;
			frameIndex = 0;
		}
	}
	
	public void clearEffect(){
		effect = 0;
		frameIndex = 0;
	}
	
	public Sprite(byte spriteType){
		type = spriteType;
	}
	
	/**
	 * Selects the row of frames. moveTowards sets it to 0 for upward, 1 for downward, 2 for
	 * leftward and 3 for rightward movement.
	 */
	public byte direction;
	public byte moveFrame = 0;
	
	/**
	 * 0 restarts a closed path (first point equals last) at index 1, and 1 walks the path back and
	 * forth. readFromStream sets this value.
	 */
	public byte loopMode;
	/**
	 * Waypoints are packed as (x<<16)|y. pathIndex is the waypoint being approached, and pathStep
	 * is +1 or -1.
	 */
	public Vector path;
	public int pathIndex;
	public byte pathStep;
	/**
	 * Pixels per move for sprites other than CHAR. update uses 3 while chasing and 1 while
	 * returning. CHAR movement uses 5 instead.
	 */
	public byte step = 1;

	public short range;
	public boolean active;
	public boolean selected = false;
	public byte layer;
	
	public short spriteId;
	public int ownerId;
	public byte hasIcon = 0;
	public int startX;
	public int startY;
	public String topLabel = "";
	public String bottomLabel = "";
	public String message = null;
	
	public int color; 
	public boolean dirty;
	/**
	 * Tile under the sprite. -1 means it is not known yet, and update computes it from the centre
	 * on the next tick.
	 */
	public byte cellX;
	public byte cellY;
	public String name = "";
	public String tag = "";
	public byte reserved;
	/**
	 * For triggers, sightRange and radius are pixel distances from unpackRanges. For other
	 * sprites, readFromReader and copyFrom put a layer value into radius, which update compares
	 * with GameContext.activeLayer.
	 */
	public short sightRange;
	public short radius;
	public int posX;
	public int posY;
	/**
	 * Tile rectangle {x, y, width, height} tested by isInArea. All zeros means no limit.
	 */
	public byte[] bounds;
	public boolean solid;
	public boolean blocking;
	public SpriteSheet graphic;
	public byte variant;
	public short[][] attributes;
	public byte flags;
	public Follower pet = null;
	public boolean valid;
	/**
	 * Only active sprites are drawn. CHAR sprites take their frame from
	 * frames[direction][moveFrame], stack labels above the sprite and draw the image last.
	 * GROUND_ITEM sprites use tile coordinates and draw the image first, then the name and effect.
	 */
	public void draw(Graphics g){
		if(!active)return;
		
		byte animFrame = this.animFrame;
		
		if(type==Sprite.CHAR)animFrame=frames[direction][moveFrame];
		
		if(type==Sprite.CHAR){

			// The label baseline starts one frame height above posY, at the sprite's top edge.
			int viewY=posY-GameContext.cameraY-graphic.getFrameHeight(0);
			
			int nameWidth;
			int xOffset=0;
			// nameWidth is the width of the block centred over the sprite. It is the icon gap plus
			// the name, or only the gap in state 1, where other players' names are not drawn.
			if(hasIcon!=0){
				if(GameContext.state!=1) nameWidth = GameContext.guildIconGap + Screen.font.stringWidth(name);
				else nameWidth = GameContext.guildIconGap;
			}else{
				nameWidth = Screen.font.stringWidth(name);
			}
			// Centring example: with text 40 wide and a frame 24 wide, xOffset is 8, so the text
			// starts 8 pixels left of the sprite.
			xOffset = (nameWidth - graphic.getFrameWidth(0))/2;
			int drawX=posX - GameContext.cameraX - xOffset;
			
			// In state 1 other players show only their icon. Otherwise the icon, name and label
			// lines are drawn.
			if((GameContext.state==1)&&(this.ownerId!=Sprite.localPlayerId)){
				if(hasIcon!=0){
					g.drawImage(GameContext.guildIcon, drawX, viewY, Graphics.BOTTOM|Graphics.LEFT);
				}
			}else{
				if(hasIcon!=0){
					g.drawImage(GameContext.guildIcon, drawX, viewY, Graphics.BOTTOM|Graphics.LEFT);
					
					//offset nameX for drawing length of icon.
					drawX+=GameContext.guildIconGap;
				}
				g.setFont(Screen.font);
				// A selected sprite gets "(*)" after its name. A colour of 0 falls back to yellow.
				if(ownerId==localPlayerId)
					GameContext.drawText(g, selected ? name +"(*)" : name, drawX, viewY, Graphics.BOTTOM|Graphics.LEFT, 0, color==0 ?0xffff00 : color);
				else
					GameContext.drawText(g, selected ? name +"(*)" : name, drawX, viewY, Graphics.BOTTOM|Graphics.LEFT, color==0 ?0xffff00 : color);
				
				String otherText="";
				// The second line depends on nameMode: the tag in angle brackets for mode 0,
				// topLabel for mode 1, and bottomLabel for modes 2 and 3. The line is skipped when
				// the text is empty.
				if(GameContext.nameMode==0){
					if(!tag.equals(""))
						otherText = "<"+tag+">";
				}else if(GameContext.nameMode==1){
					otherText=topLabel;
				}else if(GameContext.nameMode==2){
					otherText=bottomLabel;
				}else if(GameContext.nameMode==3){
					otherText=bottomLabel;
				}
				if(!otherText.equals("")){
					// Each extra line moves up by lineHeight-2 and is centred again on its own
					// width.
					viewY-= Screen.lineHeight-2;
					int nw= Screen.font.stringWidth(otherText);
					xOffset = (nw - graphic.getFrameWidth(0))/2;
					drawX=posX - GameContext.cameraX - xOffset;
					 if(ownerId==localPlayerId)
					GameContext.drawText(g, otherText, drawX, viewY, Graphics.BOTTOM|Graphics.LEFT, 0, color==0 ?0xffff00 : color);
					 else GameContext.drawText(g, otherText, drawX, viewY, Graphics.BOTTOM|Graphics.LEFT, color==0 ?0xffff00 : color);
								
				}
				
				// The local player's sprite always gets one more line. Modes 0 and 4 show both
				// labels, joined by a dash when both are non-empty. Mode 1 shows bottomLabel, and
				// modes 2 and 3 show topLabel.
				if(ownerId==localPlayerId){
					if(GameContext.nameMode==0 ||GameContext.nameMode==4 ){
						if((!topLabel.equals("")) &&(!bottomLabel.equals("")))
							otherText = topLabel+"-"+bottomLabel;
						else otherText = topLabel+bottomLabel;
					}
					else if(GameContext.nameMode==1){
						otherText=bottomLabel;
					}else if(GameContext.nameMode==2){
						otherText=topLabel;
					}else if(GameContext.nameMode==3){
						otherText=topLabel;
					}
					
					viewY-= Screen.lineHeight-2;
					
					int nw= Screen.font.stringWidth(otherText);
					xOffset = (nw - graphic.getFrameWidth(0))/2;
					drawX=posX - GameContext.cameraX - xOffset;
					GameContext.drawText(g, otherText, drawX, viewY, Graphics.BOTTOM|Graphics.LEFT, 0, color==0 ?0xffff00 : color);
				
				}
				
			}
			
			if(this.flags==1 && ownerId!=localPlayerId){
				// The marker bobs: (tick/3)%2*2 is 0 or 2, so it shifts 2 pixels every three
				// ticks. It sits above the topmost label line, centred on nameWidth.
				int y=viewY-(Screen.font.getHeight()+6)+(int)((GameContext.tick/3)%2)*2;
				Screen.drawIcon(g, (byte)3, drawX+(nameWidth-6)/2, y);
			}
		
		}else if(type==Sprite.GROUND_ITEM){
			// GROUND_ITEM positions are in tiles. The bottom of the image lies on the lower edge
			// of tile row posY.
			graphic.drawFrame(g, animFrame, (posX) * GameContext.tileWidth - GameContext.cameraX , (posY+1) * GameContext.tileHeight-GameContext.cameraY, Graphics.BOTTOM|Graphics.LEFT);
			int localX = GameContext.localPlayer.getX()+GameContext.localPlayer.getWidth()/2;
			int localY = GameContext.localPlayer.getY();
			int proX = posX*GameContext.tileWidth+graphic.getFrameWidth(0)/2;
			int proY = (posY+1) * GameContext.tileHeight;
			
			// The name is shown only when the item's bottom centre is within 50 pixels of the
			// local player's reference point (squared distance below 2500).
			boolean drawName=  (((localX-proX)*(localX-proX)+(localY-proY)*(localY-proY))<2500);
			
			if(drawName){
				g.setFont(Screen.font);
				int viewX=posX*GameContext.tileWidth-GameContext.cameraX;
				int viewY=(posY+1)*GameContext.tileHeight-GameContext.cameraY-graphic.getFrameHeight(0);
				int nw= Screen.font.stringWidth(name);
				int xOffset = (nw - graphic.getFrameWidth(0))/2;
				int drawX=viewX - xOffset;
				
				GameContext.drawText(g, name, drawX, viewY, Graphics.BOTTOM|Graphics.LEFT, 0xcccccc);
			}
			if(effect!=0){
				byte effectFrame;
				effectFrame = animTable[effect-1][frameIndex];
				int effectX =		    posX*GameContext.tileWidth+graphic.getFrameWidth(0)/2-GameContext.cameraX;
				int effectY = (posY+1)* GameContext.tileHeight-GameContext.cameraY-graphic.getFrameHeight(0);
				// The effect is lifted above the name while the name is visible.
				if(drawName)effectY -= Screen.iconOffset;
				effectY -= 2;
				Player.buffSheet.drawFrame(g, effectFrame,  effectX,effectY, Graphics.HCENTER|Graphics.BOTTOM);
			}
		}
		
		
		// CHAR images are hidden in state 2, except the local player's own. TRIGGER images are
		// always drawn. GROUND_ITEM images were already drawn above.
		if(this.type==Sprite.CHAR&&(GameContext.state!=2 || this.ownerId==localPlayerId)||this.type==Sprite.TRIGGER){
			try{
				graphic.drawFrame(g, animFrame, (posX) - GameContext.cameraX , (posY) - GameContext.cameraY, Graphics.BOTTOM|Graphics.LEFT);
			}catch(Exception e){
			}
		}	
	}
	
	/**
	 * Spot for the pet beside its owner. Horizontally it is one width right of the centre for
	 * directions 0 and 1, and one width left for 2 and 3, moved to the right when that x is below
	 * 5. Vertically it is half a height below posY, or half a height above when that point would
	 * fall within 5 pixels of the screen bottom.
	 */
	public int[] getPetPosition(){
		int x = posX+getWidth()/2;
		int y = posY;
		switch(direction){
		case 0://north
		case 1://south
			x = x+getWidth();
			if(x<5) x = posX+getWidth()/2+getWidth();
			y = y+getHeight()/2;
			if(y-GameContext.cameraY > GameContext.screenHeight-5)
				y = posY-getHeight()/2;
			break;
		case 2://west
		case 3://east
			x = x-getWidth();
			if(x<5) x = posX+getWidth()/2+getWidth();
			y = y+getHeight()/2;
			if(y-GameContext.cameraY > GameContext.screenHeight-5 )
				y = posY-getHeight()/2;
		}
		
		return new int[]{x,y};
	}
	
	public byte animFrame = 0;
	/**
	 * Per-tick step. CHAR sprites outside GameContext.activeLayer are frozen. Animation advances
	 * first, then the trigger's chase check, then the AI state machine moves the sprite.
	 */
	public void update(long currentTime, GameContext game){
		if(!active)return;
		if(this.type==CHAR&&this.radius != GameContext.activeLayer)return;
		
		if(this.type==Sprite.TRIGGER){
			// Triggers animate every third tick and wrap at the sheet's frame count.
			if(GameContext.tick%3==0)this.animFrame++;
			int maxFrame = graphic.getFrameCount();
			if(this.animFrame >= maxFrame ){
				this.animFrame =0;
			}
		}else if(this.type==Sprite.GROUND_ITEM){
			// Ground items step through their effect row each tick and wrap to 0.
			if(effect!=0){
				frameIndex++;
				if(frameIndex>=animTable[effect-1].length)frameIndex=0;
			}
		}else{
			// Fills in the cell that readFromReader or copyFrom left at -1 because tileWidth was
			// 0.
			if(cellX==-1||cellY==-1){
				cellX = (byte)((posX+getWidth()/2)/GameContext.tileWidth);
				cellY = (byte)(posY/GameContext.tileHeight);
			}
			moveFrame++;
			if(moveFrame >= frames[direction].length ){
				moveFrame =0;
			}
			// The pet walks toward its spot when it is within moveSpeed of it, and is placed there
			// directly when farther away. For example, with moveSpeed 4 it is placed directly at a
			// squared distance above 16.
			if(pet!=null){
				int[] pos = getPetPosition();
				int dx = pet.posX - pos[0];
				dx*=dx;
				int dy = pet.posY - pos[1];
				dy*=dy;
				if(dx+dy>GameContext.moveSpeed*GameContext.moveSpeed){
					pet.posX = (short)pos[0];
					pet.posY = (short)pos[1];
				}else{
					pet.moveTo(pos[0], pos[1]);
					pet.update(currentTime, game);
				}
			}
		}
		
		// distance is the squared distance from the local player's centre to this sprite's
		// position point.
		int[] myPos = GameContext.localPlayer.getCenter();
		int dx = myPos[0]- posX;
		int dy = myPos[1]- posY;
		
		int distance = (dx*dx+dy*dy);
		
		// A trigger starts chasing only when all of these hold: the player has no target and
		// stands inside bounds and within sightRange, the trigger is idle, and input is free.
		// startX and startY record the trigger's centre as its home.
		if(this.type==Sprite.TRIGGER && GameContext.localPlayer.targetId==-1 
				&& isInArea(myPos[0], myPos[1])&& sightRange>0 && distance < sightRange*sightRange 
				&& aiState==AI_IDLE&&!GameContext.inputLocked&&(GameContext.inputMode!=1||GameContext.autoMove)){
			
			aiState = AI_CHASE;
			startX = posX+getWidth()/2;
			startY = posY;
			step = 3;
		}
		
		switch(aiState){
			case AI_IDLE:
				// Idle sprites with a path switch to walk frames once and follow the path.
				if(path!=null){
					if(frames != Player.walkFrames)
						setFrames(Player.walkFrames);
					this.followPath();
				}
				break;
			case AI_CHASE:
				// While chasing, the sprite walks toward the player. A pause code or coming within
				// radius sends it straight back home; the encounter is sent with effect as its
				// argument. Leaving bounds or locked input switches it to AI_BACK.
				if(isInArea(myPos[0], myPos[1])&&!GameContext.inputLocked){
					this.moveTowards(myPos[0], myPos[1]);
					if(GameContext.pauseCode>=0){
						aiState = AI_IDLE;
						posX = startX-getWidth()/2;
						posY = startY;
					}else
					if(distance<=radius*radius){
						try{
							// If sendEncounter throws, the state stays AI_CHASE and the send is
							// tried again on the next tick.
							GameContext.game.sendEncounter(this.effect);
							aiState = AI_IDLE;
							posX = startX-getWidth()/2;
							posY = startY;
						}catch(IOException e){
						}
					}
				}else{
					aiState = AI_BACK;
				}
				break;
			case AI_BACK:
				// Walks home at step 1 (the first return step still uses the chase speed) until
				// the centre matches startX and startY exactly.
				this.moveTowards(startX, startY);
				step = 1;
				if((posX+getWidth()/2)==startX && posY == startY){
					aiState = AI_IDLE;
				}
				break;
		}
		
	}
	
	/**
	 * Tests the tile containing (x, y) against bounds, with width and height exclusive. For
	 * example, bounds {2,3,4,2} accept columns 2 to 5 and rows 3 to 4. All-zero bounds accept
	 * every point.
	 */
	public boolean isInArea(int x, int y){
		int tileX= x/GameContext.tileWidth;
		int tileY= y/GameContext.tileHeight;
		if(bounds[0]==0&&bounds[1]==0&&bounds[2]==0&&bounds[3]==0)return true;
		if(tileX >= bounds[0] && tileX < (bounds[0]+bounds[2]) && tileY >= bounds[1] && tileY < (bounds[1]+bounds[3])){
			return true;
		}
		return false;
	}
	
	/**
	 * Point offset from the sprite's centre by direction: half a height down for 0, half a height
	 * up for 1, width+2 right for 2, and width+2 left for 3.
	 */
	public int[] getAnchor(){
		int[] pos ={posX+getWidth()/2, posY };
		switch(direction){
		case 0:
			pos[1]= pos[1] +getHeight()/2;
			break;
		case 1:
			pos[1] -=getHeight()/2;
			break;
		case 2:				
			pos[0] += getWidth()+2;
			break;
		case 3:
			pos[0] -= getWidth()+2;
			break;
		}
		return pos;
	}
	
	/**
	 * Sizes follow the current animFrame, so they can change between frames. graphic must already
	 * be set.
	 */
	public short getWidth(){
		return (short)graphic.getFrameWidth(this.animFrame);
	}
	
	public short getHeight(){
		return (short)graphic.getFrameHeight(this.animFrame);
	}
	
	/**
	 * Hit box in pixels; GROUND_ITEM tile positions are scaled first. A region for the current
	 * frame gives {x, y, w, h} relative to the frame's top-left, which lies getHeight() above the
	 * position. Without a region, the box starts at the position with the frame width and one tile
	 * height.
	 */
	public int[] getBounds(){
		int viewX = this.posX;
		int viewY = this.posY;
		if(this.type==Sprite.GROUND_ITEM){
			viewX = this.posX*GameContext.tileWidth;
			viewY =this.posY*GameContext.tileHeight;
		}
		int x,y,w,h;
		if(this.graphic.regions!=null&&this.graphic.regions[this.animFrame]!=null){
			x = viewX+this.graphic.regions[this.animFrame][0];
			y = viewY-getHeight()+this.graphic.regions[this.animFrame][1];
			w = this.graphic.regions[this.animFrame][2];
			h = this.graphic.regions[this.animFrame][3];
		}else{
			x= viewX;
			y= viewY;
			w = this.getWidth();
			h = GameContext.tileHeight;
		}
		return new int[]{x,y,w,h};
	}
	
	/**
	 * Moves by pixels and recomputes the cell from the new bottom-left point.
	 */
	public void translate(int xOffset, int yOffset){
		posX += xOffset;
		posY += yOffset;
		cellX = (byte)(posX/GameContext.tileWidth);
		cellY = (byte)(posY/GameContext.tileHeight);
		
	}
	
	public byte aiState = 0;
	/**
	 * @return 2 while moving, 1 at the path's end, 0 back at its start
	 */
	private byte followPath(){
		// Waypoints store the left x, so both the current and the target x add half of frame 0's
		// width to compare centres.
		int x=this.posX+graphic.getFrameWidth(0)/2;
		int y=this.posY;
		int point = ((Integer)path.elementAt(pathIndex)).intValue();
		
		int toX=(point>>16)+graphic.getFrameWidth(0)/2;
		int toY=point&0xffff;
		byte state = 2;
		int dx=toX-x;
		int dy=toY-y;
		// On reaching a waypoint the index moves by pathStep. At the end a trigger loops: loopMode
		// 0 jumps to index 1 because point 0 equals the last point, and loopMode 1 turns back. A
		// 4-point back-and-forth path visits 1,2,3,2,1,0, then hits -1 and restarts at 1. Other
		// sprites drop the path and go idle.
		if(dx==0&&dy==0){
			pathIndex += pathStep;
			if(pathIndex==path.size()){
				state=1;
				if(this.type==TRIGGER){
					if(loopMode==0){
						pathIndex=1;
					}else{
						pathIndex -=2;
						pathStep=-1;
					}
				}else{
					path=null;
					this.setFrames(Player.idleFrames);
					animFrame=0;
				}
			}else if(pathIndex==-1){
				state=0;
				if(loopMode==1){
					pathIndex=1;
					pathStep=1;
				}
			}
		}else{
			// Arrival is detected on a later tick, when dx and dy both reach 0.
			this.moveTowards(toX, toY);
		}
		return state;
	}
	
	/**
	 * Queues tile (tileX, tileY), scaled to pixels, as a waypoint.
	 */
	public void moveToCell(byte tileX, byte tileY){
		int pathX = tileX*GameContext.tileWidth;
		int pathY = tileY*GameContext.tileHeight;
		addWaypoint( (short)pathX, (short)pathY);
	}
	
	/**
	 * Appends a waypoint; path entries are points packed as (x<<16)|y.
	 */
	public void addWaypoint(short pathX, short pathY){
		// On an empty path the current position is stored first, so followPath starts at index 1.
		// y must stay within 0 to 32767, because the short is sign-extended into the int that also
		// holds x.
		if(path==null){
			path = new Vector();
			path.addElement(new Integer((posX<<16)|posY));
			pathIndex = 1;
			pathStep = 1;
		}
		path.addElement(new Integer((pathX<<16)|pathY));
	}
	/**
	 * @return this interval is finished.
	 */
	public boolean moveTowards(int targetX, int targetY){
		int x=this.posX+graphic.getFrameWidth(0)/2;
		int y=this.posY;
		// The axis with the larger distance moves the full step, and the other is scaled in fixed
		// point by 10000. For CHAR step 5 with dx 30 and dy 10: stepY = 10*(50000/30)/10000 =
		// 10*1666/10000 = 1.
		int stepX=this.step;
		int stepY=this.step;
		if(type==CHAR){
			stepX=5;
			stepY=5;
		}
		int dx = Math.abs(targetX-x);
		int dy = Math.abs(targetY-y);
		if(dx >= dy&&dx!=0)
			stepY = dy*(stepX*10000/Math.abs(dx))/10000;
		if(dx < dy&&dy!=0)
			stepX = dx*(stepY*10000/Math.abs(dy))/10000;
		
		// Each step is capped at the remaining distance, so the sprite never passes the target.
		if(Math.abs(dx)<stepX)
			stepX=Math.abs(dx);
		if(Math.abs(dy)<stepY)
			stepY=Math.abs(dy);
		
		if(targetX-x<0)
			stepX = -stepX;
		if(targetY-y <0)
			stepY = -stepY;
		
		this.translate(stepX, stepY);
		// For CHAR the larger axis sets the facing, and animFrame resets when the facing changes.
		if(type==CHAR){
			dx = targetX-x;
			dy = targetY-y;
			byte newDirection=direction;
				if(Math.abs(dx)>Math.abs(dy)){
					if(dx>0)newDirection=3;
					else if(dx<0)newDirection=2;
				}else{
					if(dy>0)newDirection=1;
					else if(dy<0)newDirection=0;
				}
				if(newDirection!=direction){
					direction = newDirection;
					animFrame=0;
				}
		}
		
		// True only when the sprite was already at the target, since a non-zero distance with a
		// positive step always gives a non-zero step on the larger axis.
		boolean finish=false;
		if(stepX==0 && stepY==0){
			finish =true;
		}
		return finish;
	}
	/**
	 * Trigger records come from the map's DataInputStream, and all others from a DataPacket.
	 */
	public void load(Object source)throws IOException{
		if(type==Sprite.TRIGGER)readFromStream((DataInputStream)source);
		else readFromReader((DataPacket)source);
	}
	
	/**
	 * Copies identity, labels and look from placeholder and finds the sheet from spriteId.
	 * Position, layer (radius), facing and path are taken only when fromTemplate is set. An
	 * existing pet is kept when the placeholder has none.
	 */
	public void copyFrom(Sprite placeholder, boolean fromTemplate) throws IOException{
		this.type = placeholder.type;
		this.ownerId = placeholder.ownerId;
		this.name = placeholder.name;
		this.spriteId = placeholder.spriteId;
		this.color = placeholder.color;
		this.selected = placeholder.selected;
		this.hasIcon = placeholder.hasIcon;
		this.setFrames(Player.idleFrames);
		this.graphic = GameContext.sheetOf(GameContext.findEntry(spriteId, false));
		this.range = placeholder.range;
		if(fromTemplate){
			this.radius = placeholder.radius;
			this.posX = placeholder.posX;
			this.posY = placeholder.posY;
			if(GameContext.tileWidth!=0){
				cellX = (byte)((posX+getWidth()/2)/GameContext.tileWidth);
				cellY = (byte)(posY/GameContext.tileHeight);
			}else{
				cellX = -1;
				cellY = -1;
			}
			this.direction = 1;
			this.path = null;
		}
		this.flags = placeholder.flags;
		this.tag = placeholder.tag;
		this.topLabel = placeholder.topLabel;
		this.bottomLabel = placeholder.bottomLabel;
		this.variant = placeholder.variant;
		
		this.active = true;
		if(placeholder.pet!=null){
			this.pet = placeholder.pet;
		}
	}
	
	/**
	 * Layout: owner int, then an int whose low half is radius and whose high half must be
	 * non-zero, then the position packed as x<<16|y. With both conditions met the full record
	 * follows. Otherwise an unknown owner gets a placeholder look with the default sheet, and a
	 * known owner leaves valid false, so only ownerId, radius and position change.
	 */
	public void readFromReader(DataPacket reader) throws IOException{
		this.valid = false;
		this.ownerId = reader.readInt();
		int positions = reader.readInt();
		this.radius = (short)(positions&0xffff);
		int sumDir = (positions>>16)&0xffff;
		int location = reader.readInt(); 
		this.posX = (location>>16)&0xffff;
		this.posY = location&0xffff;
		
		if(sumDir!=0 && this.radius>=0){
			this.valid = true;
			this.name = reader.readString();
			this.spriteId = reader.readByte();
			this.setFrames(Player.idleFrames);
			this.graphic = GameContext.sheetOf(GameContext.findEntry(spriteId, false));
			this.range = reader.readShort();
			// cellX needs graphic for getWidth, so it is computed after the sheet is set. A
			// tileWidth of 0 leaves -1 for update to fill in.
			if(GameContext.tileWidth!=0){
				cellX = (byte)((posX+getWidth()/2)/GameContext.tileWidth);
				cellY = (byte)(posY/GameContext.tileHeight);
			}else{
				cellX = -1;
				cellY = -1;
			}
			this.flags = reader.readByte();
			this.tag = reader.readString();
			this.variant = reader.readByte();
			this.direction = 1;
			this.active = true;
			this.path = null;

			
			// A follower record holds an id string, then a boolean and a short that are read and
			// discarded. The new follower starts at the previous pet's position, or at this
			// sprite's position when there was none.
			byte followerType = reader.readByte();
			if(followerType>0){
				String followerId = reader.readString();
				reader.readBoolean();
				reader.readShort();
				Follower follower =new Follower(this,followerType, 0, 0, followerId);
				if(this.pet!=null){
					follower.posX=this.pet.posX;
					follower.posY=this.pet.posY;
				}else{
					follower.posX=(short)this.posX;
					follower.posY=(short)this.posY;
				}
				this.pet = follower;
			}else{
				this.pet = null;
			}
			// The last five fields are optional. Reading stops at the first failure and keeps the
			// values read before it.
			try{
				this.topLabel = reader.readString();
				this.bottomLabel = reader.readString();
				this.color = reader.readInt();
				this.selected = reader.readBoolean();
				this.hasIcon = reader.readByte();
			}catch(Exception e){
			}
		}else if(GameContext.findActor(ownerId)==null){
			this.valid = true;
			// An unknown owner gets a fixed placeholder name.
			this.name = "未知";
			this.spriteId =0;
			this.graphic = GameContext.defaultSheets[0];
			this.range = 1;
			this.setFrames(Player.idleFrames);
			if(GameContext.tileWidth!=0){
				cellX = (byte)((posX+getWidth()/2)/GameContext.tileWidth);
				cellY = (byte)(posY/GameContext.tileHeight);
			}else{
				cellX = -1;
				cellY = -1;
			}
			this.flags = 0;
			this.tag = "";
			this.variant = 0;
			this.direction = 1;
			this.active = true;
			this.path = null;
			this.pet = null;
		}
	}
	
	public static final byte CHAR = 1;
	public static final byte TRIGGER = 0;
	public static final byte GROUND_ITEM = 2;
	public static final byte AI_IDLE = 0;
	public static final byte AI_CHASE = 1;
	public static final byte AI_BACK = 2;
	
	/**
	 * moveFrame is reset so it indexes within the new table.
	 */
	public void setFrames(byte[][] frames){
		this.frames = frames;
		moveFrame=0;
	}
	public byte[][] frames;//frames cycle
	/**
	 * Layout: owner int, sprite id short, flags byte, range short, cell x and y bytes, variant
	 * byte, packed ranges byte, 4 bounds bytes, a path count followed by that many shorts (tile x
	 * in the high byte, tile y in the low byte), then an attribute count followed by byte/short
	 * pairs.
	 */
	public void readFromStream(DataInputStream stream) throws IOException{
		this.ownerId = stream.readInt();
		this.spriteId = stream.readShort();
		this.flags = stream.readByte();
		// Flag bits: 1 means solid and always active, 2 means blocking, 0x80 means active.
		this.solid = (this.flags&1)!=0;
		this.blocking = (this.flags&2)!=0;
		if(this.solid)this.active=true;
		else this.active = (this.flags&0x80)!=0;
		// suppressMap holds a remaining time per owner. A positive value hides the trigger;
		// otherwise the entry is removed.
		if(GameContext.suppressMap !=null){
			Integer leftTime = (Integer)GameContext.suppressMap.get(new Integer(this.ownerId));
			if(leftTime!=null){
				if(leftTime.intValue()>0){
					this.active =false;
				}else{
					GameContext.suppressMap.remove(new Integer(this.ownerId));
				}
			}
		}
		this.range = stream.readShort();
		// A range of 0 means the default of 240.
		if(this.range == 0)this.range = 240;
		cellX = stream.readByte();
		cellY = stream.readByte();
		this.posX = cellX*GameContext.tileWidth;
		// The position is the bottom-left of the cell, matching the bottom-anchored drawing.
		this.posY = (cellY+1)*GameContext.tileHeight;
		this.variant = stream.readByte();
		byte packed =stream.readByte();
		unpackRanges(packed);
		this.bounds = new byte[4];
		stream.read(bounds);
		byte pathCount = stream.readByte();
		if(pathCount!=0){
			// Creating the Vector first keeps addWaypoint from storing the current position, so
			// the path holds only the stored points. A single point is no route and is discarded
			// below.
			this.path = new Vector();
		}
		for(int i=0;i<pathCount;++i){
			short pathXY = stream.readShort();
			moveToCell((byte)(pathXY>>8),(byte)(pathXY&0xff));
		}
		if(pathCount==1){
			this.path=null;	
		}
		if(this.path!=null){
			int first = ((Integer)path.elementAt(0)).intValue();
			int last = ((Integer)path.elementAt(path.size()-1)).intValue();
			// A path whose first and last points match is a closed loop (mode 0). Otherwise it is
			// walked back and forth (mode 1).
			if(first==last)
				this.loopMode =0;
			else
				this.loopMode =1;
			pathIndex = 1;
			pathStep = 1;
		}
		this.attributes = new short[3][2];
		byte count = stream.readByte();
		for(int i=0;i<count ;++i){
			short attrKey = stream.readByte();
			short attrValue = stream.readShort();
			// Only the first three pairs are kept. The rest are still read so the stream stays
			// aligned.
			if(i<this.attributes.length){
				this.attributes[i][0] = attrKey;
				this.attributes[i][1] = attrValue;
			}
		}
	}
	
	/**
	 * Unlike readFromStream, a solid flag does not force active here.
	 */
	public void applyFlags(){
		this.solid = (this.flags&1)!=0;
		this.active = (this.flags&0x80)!=0;
		this.blocking = (this.flags&2)!=0;
		this.animFrame = 0;
	}
	
	/**
	 * The high five bits give sightRange and the low three give radius, both in half tiles. Packed
	 * 0x2B with tileWidth 16 gives 5 and 3, which is 40 and 24 pixels. The shift is signed, so a
	 * negative byte gives a negative sightRange, with which update never starts a chase.
	 */
	public void unpackRanges(byte packedVisibilityScopes){
		this.sightRange = (byte)(packedVisibilityScopes>>3);
		this.radius = (byte)(packedVisibilityScopes&0x7);
		this.sightRange = (short)(sightRange*GameContext.tileWidth/2);
		this.radius = (short)(radius*GameContext.tileWidth/2);
	}
	
	/**
	 * Splits ownerId into bits 0-12, bits 13-15 and the upper 16 bits (arithmetic shift). For
	 * example, 0x12345 gives {0x345, 1, 1}.
	 */
	public short[] getPackedIds(){
		int id = this.ownerId;
		short low = (short)(id&0x1fff);
		short high = (short)((id&0xffff)>>13);
		short flag = (short)(id>>16);
		return new short[]{low, high, flag};
	}
	
	/**
	 * Only CHAR sprites switch to idle frames, which also restarts moveFrame.
	 */
	public void setSprite(SpriteSheet sheet){
		this.graphic = sheet;
		if(this.type==Sprite.CHAR){
			this.setFrames(Player.idleFrames);
		}
	}
	
}
