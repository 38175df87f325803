import com.alcatelonetouchx.CanvasPlus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends CanvasPlus implements Runnable, PlayerListener {
	public static Sprite playerSprite;
	public static Sprite focusActor;
	public static Sprite attackUnit;
	public static Sprite menuSprite;
	public static Sprite cursorSprite;
	public static Sprite[] sprites;
	public static Sprite focusSprite = null;
	public static byte activeLayer = -1;
	public static int minTileX;
	public static int maxTileX;
	public static int minTileY;
	public static int maxTileY;
	public static int[] charOffsets;
	public static int[] layerOffsetX;
    public static int[] effectTimers;
	public static byte[][] frameData;
	public static int tileSize;
	public static byte[][] tileData;
	public static short cameraX;
	public static short cameraY2;
	public static boolean frozen;
	public static Graphics backGraphics;
    public static boolean needsRedraw;
    public static int bufferWidth;
    public static int bufferHeight;
    public static byte[][] tileAttributes;
	public static int frameCounter2;
	public static byte[] flags2;
	public static short[] menuItems;
	public static DataBank[] tileRenderers = new DataBank[2];
	public static short[][] dataTable;
	public static byte[][][] compressedTiles;
	public static boolean cutscene;
	public static byte difficulty3;
	public static Sprite[] layers;
	public static int fadeStep;
	public static boolean aggressive;
	public static boolean showHiddenTiles;

    static final int LABEL = 6;

	public static Image backBuffer2;
    public static Graphics backBuffer3;

    public static int hitCount;
    public static int[] counters;

    public static final int NONE = -1;

	public static boolean hasNetwork;

	public static DataBank[] audioClips;
	public static int lastLevelIndex;

	public static Player[] audioPlayers;
	public static int currentSfxSlot;
	public static int currentMidiSlot;
	public static byte[][] midiData;

	/**
	 * Reads one bank entry into the Sprite tables at the entry's id. paramLong is a bitmask of ids
	 * to keep; other entries are skipped and their slots cleared. Returns false at the 255 end
	 * marker, on any read error, or when paramBoolean is set and the id's bit exceeds the whole
	 * mask (mask 6 with id 3 gives 8 > 6).
	 */
	public static final boolean loadTileEntry(long paramLong, DataInputStream paramDataInputStream, boolean paramBoolean)
	{
		try
		{
			int i;
			if ((i = readNumber(paramDataInputStream, 3)) == 255) {
				return false;
			}
			int j = readNumber(paramDataInputStream, 4);
			// Ids must stay below 64, because a long shift uses only the low six bits of its
			// distance.
			long l = 1L << i;
			if ((paramBoolean) && (l > paramLong)) {
				return false;
			}
			if ((l & paramLong) != 0L)
			{
				Sprite.bankIds[i] = readNumber(paramDataInputStream, 1);
				int k = readNumber(paramDataInputStream, 4);
				// Region data is kept only while this bank's audioClips slot is empty; otherwise
				// its bytes are skipped.
				if (audioClips[Sprite.bankIds[i]] == null) {
					Sprite.regionData[i] = readByteArray(paramDataInputStream, k << 2);
				} else {
					Sprite.regionData[i] = null;
					paramDataInputStream.skipBytes(k << 2);
				}
				int m = readNumber(paramDataInputStream, 4);
				Sprite.frameStarts[i] = new short[m + 1];
				int n = 0;
				// Running byte offsets, with entry 0 at 0 and sizes read in 4-byte units. Example:
				// sizes 2 and 3 give 0, 8, 20, and 20 bytes of frame data are read. Totals above
				// 32767 do not fit the shorts.
				for (int i1 = 1; i1 <= m; i1++)
				{
					n += (readNumber(paramDataInputStream, 3) << 2);
					Sprite.frameStarts[i][i1] = ((short)n);
				}
				Sprite.frameOffsets[i] = readByteArray(paramDataInputStream, n);
				System.gc();
				int i2 = readNumber(paramDataInputStream, 4);
				Sprite.animOffsets[i] = new short[i2 + 1];
				int i3 = 0;
				// The same running sums for animations, counted in plain bytes.
				for (int i4 = 1; i4 <= i2; i4++)
				{
					i3 += readNumber(paramDataInputStream, 3);
					Sprite.animOffsets[i][i4] = ((short)i3);
				}
				Sprite.frameIndices[i] = readByteArray(paramDataInputStream, i3);
			}
			else
			{
				paramDataInputStream.skipBytes(j);
				Sprite.regionData[i] = null;
				Sprite.frameStarts[i] = null;
				Sprite.frameOffsets[i] = null;
				Sprite.animOffsets[i] = null;
				Sprite.frameIndices[i] = null;
			}
			return true;
		}
		catch (Exception localException) {}
		return false;
	}

    /**
     * Builds one sprite from a record of paramInt2 bytes. Fields not flagged in k come from
     * dataTable row j, laid out as flags, setId, anim, four hitBox values, then params. The bytes
     * left after the fixed fields are read as two-byte parameter overrides.
     */
    public static final Sprite readSprite(int paramInt1, DataInputStream paramDataInputStream, int paramInt2)
    {
        Sprite localSprite;
        int j = readNumber(paramDataInputStream, 3);
        int k = readNumber(paramDataInputStream, 3);
        // The counter charges one byte per width-3 read and two per width-1 read, so it must match
        // the record layout or the override count is off.
        paramInt2 -= 2;
        short s;
        // Any bit from 7 up selects explicit flags. Bit 6 selects an explicit anim and bit 5 an
        // explicit hitBox.
        if ((k & 0xFFFFFF80) != 0)
        {
            s = (short)readNumber(paramDataInputStream, 1);
            paramInt2 -= 2;
        }
        else
        {
            s = dataTable[j][0];
        }
        // Bit 0x1000 is tested first, so a sprite with both bits becomes a Hero.
        if ((s & 0x1000) != 0) {
            localSprite = new Hero();
        } else if ((s & 0x100) != 0) {
            localSprite = new Enemy();
        } else {
            localSprite = new Sprite();
        }
        localSprite.spriteId = ((short)paramInt1);
        localSprite.flags = (s & 0xFFFF);
        localSprite.setId = ((byte)dataTable[j][1]);
        if ((k & 0x40) != 0)
        {
            localSprite.anim = ((byte)readNumber(paramDataInputStream, 3));
            paramInt2--;
        }
        else
        {
            localSprite.anim = ((byte)dataTable[j][2]);
        }
        localSprite.hitBox = new short[4];
        if ((k & 0x20) != 0)
        {
            localSprite.hitBox[0] = ((short)readNumber(paramDataInputStream, 1));
            localSprite.hitBox[1] = ((short)readNumber(paramDataInputStream, 1));
            localSprite.hitBox[2] = ((short)readNumber(paramDataInputStream, 1));
            localSprite.hitBox[3] = ((short)readNumber(paramDataInputStream, 1));
            paramInt2 -= 8;
        }
        else
        {
            localSprite.hitBox[0] = dataTable[j][3];
            localSprite.hitBox[1] = dataTable[j][4];
            localSprite.hitBox[2] = dataTable[j][5];
            localSprite.hitBox[3] = dataTable[j][6];
        }
        localSprite.posX = ((short)readNumber(paramDataInputStream, 1));
        localSprite.posY = ((short)readNumber(paramDataInputStream, 1));
        paramInt2 -= 4;

        int m = dataTable[j].length - 7;
        localSprite.params = new short[m];
        System.arraycopy(dataTable[j], 7, localSprite.params, 0, m);
        m = paramInt2 >> 1;
        // Each override packs the parameter index in bits 11-14, the value in bits 0-10 and the sign in bit 15
        for (int n = 0; n < m; n++)
        {
            // Example: 0x8805 sets params[1] to -5. The index can reach 15, so params must be long
            // enough for every index the data uses. Values run from -2047 to 2047.
            int i1 = (short)readNumber(paramDataInputStream, 1);
            int i2 = (i1 & 0x7800) >> 11;
            localSprite.params[i2] = ((short)((i1 & 0x7FF) >> 0));
            if ((i1 & 0xFFFF8000) != 0) {
                localSprite.params[i2] = ((short)-localSprite.params[i2]);
            }
        }
        // kind is read after the overrides, so an override of index 0 changes it. The row must
        // hold at least one parameter.
        localSprite.kind = localSprite.params[0];

        return localSprite;
    }


    /**
     * Draws one part of the top strip, chosen by paramInt1, and nothing at all while aggressive is
     * set. Every path that leaves through break also redraws item 7 and sets counters[7]. Case 6
     * and an unchanged case 5 or 8 return before that.
     */
    public static final void paintMenu(int paramInt1, int paramInt2, int paramInt3)
    {
        if (aggressive) {
            return;
        }
        switch (paramInt1)
        {
            case 0:
                backGraphics.setColor(9290478);
                backGraphics.drawLine(0, 0, 176, 0);
                backGraphics.setColor(3431020);
                backGraphics.fillRect(0, 1, 176, 14);
                focusActor.addMenuItem(5, 0, 62, 16);
                focusActor.flushItem(backGraphics,true);
                focusActor.addMenuItem(4, 0, 77, 16);
                focusActor.flushItem(backGraphics,true);

                focusActor.addMenuItem(6, 0, 37, 16);
                focusActor.flushItem(backGraphics,true);
                focusActor.addMenuItem(4, 0, 52, 16);
                focusActor.flushItem(backGraphics,true);
                break;

            case 2:
                if (focusSprite == null)
                {
                    if (difficulty3 == 4)
                    {
                        // The shown value is capped at 8 when difficulty3 is 4 and at 2 when it is
                        // 1.
                        if (paramInt3 > 8) {
                            paramInt3 = 8;
                        }
                    }
                    else {
                        if (difficulty3 == 1) {
                            if (paramInt3 > 2) {
                                paramInt3 = 2;
                            }
                        }
                    }
                    if (paramInt2 == 0)
                        focusActor.addMenuItem(4, paramInt3, 77, 16);
                    else {
                        focusActor.addMenuItem(4, paramInt3, 52, 16);
                    }
                    focusActor.flushItem(backGraphics,true);
                }
                break;

            case 3:
                if (focusSprite == null)
                {
                    if (paramInt3 > 0)
                    {
                        // Health picks one of four icons: above 180, above 132, above 66, or the
                        // lowest. Slots sit 20 pixels apart from x 97. A slot with no health gets
                        // icon 3 unless its index is negative.
                        if (paramInt3 > 180)
                            focusActor.addMenuItem(1, 0, 97 + paramInt2 * 20, 16);
                        else if (paramInt3 > 132)
                            focusActor.addMenuItem(40, 0, 97 + paramInt2 * 20, 16);
                        else if (paramInt3 > 66)
                            focusActor.addMenuItem(41, 0, 97 + paramInt2 * 20, 16);
                        else {
                            focusActor.addMenuItem(42, 0, 97 + paramInt2 * 20, 16);
                        }

                        focusActor.flushItem(backGraphics,true);

                    }
                    else if (paramInt2 > -1)
                    {
                        focusActor.addMenuItem(3, 0, 97 + paramInt2 * 20, 16);
                        focusActor.flushItem(backGraphics,true);
                    }
                }
                break;

            case 5:
                // Redraws only when the value changes; otherwise it returns and skips item 7.
                if (paramInt3 != lastLevelIndex)
                {
                    lastLevelIndex = paramInt3;
                    // This clears the strip and leaves the clip on the top 15 rows for the drawing
                    // below.
                    paintMenu(LABEL, 0, 0);
                    backGraphics.setColor(0xFF67819A);
                    backGraphics.drawLine(0, 1, 176, 1);
                    drawText(backGraphics, paramInt3, Viewport.halfWidth, 2, 17, 0, 1);
                    break;
                }
                return;

            case 6:
                backGraphics.setClip(0, 0, 176, 15);
                backGraphics.setColor(paramInt3);
                backGraphics.fillRect(0, 0, 176, 15);
                return;

            case 7:
                // -2 forces the next case 5 or 8 to redraw, as long as no caller passes -2.
                lastLevelIndex = -2;

                paintMenu(0, 0, 0);
                paintMenu(9, 0, 0);

                paintMenu(2, 0, Hero.sideCounts[0]);
                paintMenu(2, 1, Hero.sideCounts[1]);
                paramInt2 = Hero.nextSlot;
                while (--paramInt2 >= 0)
                {
                    // Bit 11 is cleared from the slot entry to get the sprite index.
                    Hero localMainActor = (Hero)sprites[(Hero.slotFlags[paramInt2] & 0xFFFFF7FF)];
                    paintMenu(3, localMainActor.slot2, localMainActor.health);
                }
                break;


            case 8:
                if (paramInt3 != lastLevelIndex)
                {

                    paintMenu(LABEL, 0, 0);
                    backGraphics.setColor(0xFF67819A);
                    backGraphics.drawLine(0, 1, 176, 1);
                    lastLevelIndex = paramInt3;
                    drawText(backGraphics, paramInt3, Viewport.halfWidth, 2, 17, 0, 1);
                    break;
                }
                return;

            case 9:
                if (Hero.mode2 == 0) {
                    focusActor.addMenuItem(37, 0, 1, 16);
                } else if (Hero.mode2 == 8) {
                    focusActor.addMenuItem(38, 0, 1, 16);
                }
                else if (Hero.mode2 == 1) {
                    focusActor.addMenuItem(39, 0, 1, 16);
                }
                focusActor.flushItem(backGraphics,true);
            // Case 9 falls through to here and then to the common item-7 redraw.
            default:
                break;
        }
        focusActor.addMenuItem(7, 0, 12, 15);
        focusActor.flushItem(backGraphics,true);
        counters[7] = 1;
    }



	/**
	 * Queues an effect on the given channel; channel 1 also changes state and plays a matching sound.
	 * 
	 * @param paramInt1 Effect id.
	 * @param paramByte Effect channel.
	 * @param paramInt3 Extra duration added to the base of 20.
	 */
	public static final void queueSoundEffect(int paramInt1, byte paramByte, int paramInt3)
	{
		if (!frozen)
		{
			if (paramByte == 1) {
                // On channel 1, a new effect is ignored while counters[4] is set and the channel
                // timer still runs.
                if (counters[4] > 0) {
                    if (flags2[paramByte] > 0)
                        return;
                }
                counters[4] = 1;
                setState((byte) 2, 20 + paramInt3);
				int rr = NONE;
				// Ids without a case keep NONE, which playAudio ignores.
				switch( paramInt1 )
				{
                    case 60:
					case 81:
						rr = 12;
						break;
                    case 61:
                    case 78:
						rr = 11;
						break;
                    case 62:
                    case 63:
						// A grab is flagged only for a kind-7 target with negative holdTime; the
						// sound plays either way.
						if (Hero.target != null)
						if (Hero.target.kind == 7)
							if(Hero.holdTime < 0)
						{
                                Hero.grabPending = true;
                        }
						rr = 10;
						break;
                    case 64:
						rr = 14;
						break;
                    case 67:
                    case 68:
                    case 69:
						rr = 13;
						break;
				}
				playAudio(rr);
			}
			else
			{
                // Other channels are blocked only during a cutscene with time left.
                if ((cutscene) && (flags2[paramByte] > 0)) {
					return;
				}
                cutscene = true;
            }
			// The timer is a byte, so 20 + paramInt3 must stay at most 127. A larger value turns
			// negative, and the > 0 checks then treat the channel as idle.
			flags2[paramByte] = (byte)(20 + paramInt3);
			menuItems[paramByte] = ((short)paramInt1);
		}
	}

	/**
	 * A negative argument loads resource /s: a count byte, then that many sized entries. The first
	 * 9 become realized WAV players in slots 0-8 and the rest are kept as MIDI bytes, so the count
	 * must be at least 9. An argument of 9 or more builds a MIDI player for that entry in slot 9.
	 * Errors are swallowed, keeping whatever was already loaded.
	 */
	public static final void loadAudio(int paramInt)
	{
		try
		{
			if (paramInt > -1)
			{
				System.gc();
				ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(midiData[(paramInt - 9)]);
				// A previous player 9 is not closed here; playAudio stops it first.
				audioPlayers[9] = Manager.createPlayer(localByteArrayInputStream, "audio/midi");
				audioPlayers[9].realize();
				// The listener lets playerUpdate clear currentMidiSlot when the track ends or
				// stops.
				audioPlayers[9].addPlayerListener(GloftR6VS.screen);
			}
			else
			{
				DataInputStream localDataInputStream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
				int i = localDataInputStream.readUnsignedByte();
				audioPlayers = new Player[10];
				midiData = new byte[i - 9][];
				for (int j = 0; j < i; j++)
				{
					int k = readNumber(localDataInputStream, 1);
					if (j < 9)
					{
						byte[] arrayOfByte = new byte[k];
						localDataInputStream.readFully(arrayOfByte);
						ByteArrayInputStream localByteArrayInputStream1 = new ByteArrayInputStream(arrayOfByte);
						audioPlayers[j] = Manager.createPlayer(localByteArrayInputStream1, "audio/x-wav");
						audioPlayers[j].realize();
					}
					else
					{
						midiData[(j - 9)] = new byte[k];
						localDataInputStream.readFully(midiData[(j - 9)]);
					}
					System.gc();
				}
				localDataInputStream.close();
			}
		}
		catch (Exception localException) {}
		System.gc();
	}

	/**
	 * Audio needs loadAudio(-1) again after this before anything plays.
	 */
	public static final void releaseAudio()
	{
		if (audioPlayers != null)
		{
			stopAudio(currentSfxSlot);
			stopAudio(9);
			for (int i = 0; i < audioPlayers.length; i++)
			{
				if (null != audioPlayers[i]) {
					audioPlayers[i].close();
				}
				audioPlayers[i] = null;
			}
			audioPlayers = null;
			midiData = (byte[][])null;
			System.gc();
		}
	}

	/**
	 * Nothing plays unless hasNetwork is set, and negative ids are ignored. Errors, including a
	 * bank not yet loaded, are swallowed.
	 */
	public static final void playAudio(int paramInt)
	{
		try
		{
			if (!hasNetwork) {
				return;
			}
			if (paramInt < 0) {
				return;
			}
			// 400 is Player.STARTED. The track is reloaded when none is loaded, a higher slot is
			// asked for, or a lower one is asked for while the current track is not playing.
			// Asking for the current slot again does nothing.
			if (paramInt >= 9)
			{
				// Slots from 9 on are MIDI tracks loaded on demand into player 9
				if (audioPlayers[9] == null || paramInt > currentMidiSlot
						|| paramInt < currentMidiSlot && audioPlayers[9].getState() != 400)
				{
					stopAudio(9);
					loadAudio(paramInt);
					audioPlayers[9].start();
					currentMidiSlot = paramInt;
					return;
				}
			}
			else if (paramInt > currentSfxSlot
					|| paramInt <= currentSfxSlot && audioPlayers[currentSfxSlot].getState() != 400)
			{
				// A higher sound slot always cuts in, but an equal or lower one waits until the
				// current sound stops. With no current sound (-1) the first test is true, so index
				// -1 is never read.
				stopAudio(currentSfxSlot);
				audioPlayers[paramInt].start();
				currentSfxSlot = paramInt;
			}
		}
		catch (Exception localException) {}
	}

	public final void playerUpdate(Player paramPlayer, String paramString, Object paramObject)
	{
		try
		{
			// An end or stop marks no track current, so the next request reloads it.
			if ((paramString == "endOfMedia") || (paramString == "stopped")) {
				currentMidiSlot = -1;
			}
		}
		catch (Exception localException) {}
	}

	public static final void stopAudio(int paramInt)
	{
		try
		{
			if (paramInt < 0) {
				return;
			}
			if (audioPlayers == null) {
				return;
			}
			if (audioPlayers[paramInt] == null) {
				return;
			}
			// The MIDI player is closed and dropped, so the next play rebuilds it. Sound players
			// are only deallocated and stay in their slots for reuse.
			if (paramInt == 9)
			{
				try
				{
					if (audioPlayers[paramInt].getState() == 400) {
						audioPlayers[paramInt].stop();
					}
				}
				catch (MediaException localMediaException) {}
				audioPlayers[paramInt].close();
				audioPlayers[paramInt] = null;
				currentMidiSlot = -1;
				System.gc();
			}
			else
			{
				audioPlayers[paramInt].deallocate();
				currentSfxSlot = -1;
			}
		}
		catch (Exception localException) {}
	}
	
	public static final void paintScroll(Graphics g)
	{
		// Java division truncates toward zero, so a negative camera needs one step down to reach
		// the floor. With tileSize 16, cameraX -5 gives 0, which is corrected to -1.
		int startX = cameraX / tileSize;
		if ((cameraX < 0) && (cameraX % tileSize != 0)) {
			startX--;
		}
		int endX = startX + Viewport.width / tileSize;
		
		int startY = cameraY2 / tileSize;
		if ((cameraY2 < 0) && (cameraY2 % tileSize != 0)) {
			startY--;
		}
		int endY = startY + (Viewport.height / tileSize + 1);
		

        if (needsRedraw) {
            needsRedraw = false;
			paintTiles(backBuffer3, startX, startY, endX, endY);
            cachedLeft = startX;
            cachedTop = startY;
            cachedRight = endX;
            cachedBottom = endY;
		}
		

        // Only the columns that scrolled into view are painted, then the cached range moves. The
        // row pass below uses the new column range, so a diagonal scroll leaves no gap.
        if (cachedLeft != startX) {
            if (cachedLeft < startX) {
				int x1 = cachedRight + 1;
				int x2 = endX;
                paintTiles(backBuffer3, x1, startY, x2, endY);
                cachedLeft = startX;
                cachedRight = endX;
			}
			else {
				int x1 = startX;
                int x2 = cachedLeft - 1;
                paintTiles(backBuffer3, x1, startY, x2, endY);
                cachedLeft = startX;
                cachedRight = endX;
			}
		}
		

        if (cachedTop != startY) {
            if (cachedTop < startY) {
				int y1 = cachedBottom + 1;
				int y2 = endY;
                paintTiles(backBuffer3, startX, y1, endX, y2);
                cachedTop = startY;
                cachedBottom = endY;
			}
			else {
				int y1 = startY;
                int y2 = cachedTop - 1;
                paintTiles(backBuffer3, startX, y1, endX, y2);
                cachedTop = startY;
                cachedBottom = endY;
			}
		}
		

        // Adding the buffer size before % keeps the position non-negative for cameras down to
        // minus one buffer size. A far edge smaller than the near edge means the view wraps, and
        // it is blitted in two or four pieces. Example: bufferWidth 192, cameraX 180 and width 176
        // give bufX 180 and bufX2 164.
        int bufX = (cameraX + bufferWidth) % bufferWidth;
        int bufY = (cameraY2 + bufferHeight) % bufferHeight;
        int bufX2 = (cameraX + Viewport.width) % bufferWidth;
        int bufY2 = (cameraY2 + Viewport.height) % bufferHeight;
		if (bufX2 > bufX) {
			if (bufY2 > bufY) {

                drawBackgroundTile(g, bufX, bufY, Viewport.width, Viewport.height, Viewport.left, Viewport.top);

            }
			else {

                drawBackgroundTile(g, bufX, bufY, Viewport.width, Viewport.height - bufY2, Viewport.left, Viewport.top);

                drawBackgroundTile(g, bufX, 0, Viewport.width, bufY2, Viewport.left, Viewport.top + Viewport.height - bufY2);

            }

        } else if (bufY2 > bufY) {

            drawBackgroundTile(g, bufX, bufY, Viewport.width - bufX2, Viewport.height, Viewport.left, Viewport.top);

            drawBackgroundTile(g, 0, bufY, bufX2, Viewport.height, Viewport.left + Viewport.width - bufX2, Viewport.top);

        } else {

            drawBackgroundTile(g, bufX, bufY, Viewport.width - bufX2, Viewport.height - bufY2, Viewport.left, Viewport.top);

            drawBackgroundTile(g, bufX, 0, Viewport.width - bufX2, bufY2, Viewport.left, Viewport.top + Viewport.height - bufY2);

            drawBackgroundTile(g, 0, bufY, bufX2, Viewport.height - bufY2, Viewport.left + Viewport.width - bufX2, Viewport.top);

            drawBackgroundTile(g, 0, 0, bufX2, bufY2, Viewport.left + Viewport.width - bufX2, Viewport.top + Viewport.height - bufY2);
		}
	}

	public static int cachedRight;
	public static int cachedTop;
	public static int cachedBottom;
	public static int cachedLeft;

    /**
     * Paints tiles startX..endX and startY..endY inclusive into the wrapping back buffer, then the
     * layers over the same range. Tiles outside the min/max bounds are black.
     */
    public static final void paintTiles(Graphics g, int startX, int startY, int endX, int endY)
    {
        // bufY holds the buffer x of the first column. Positions wrap by a single subtraction, so
        // each step must be at most one buffer size.
        int bufY = (startX * tileSize + bufferWidth) % bufferWidth;
        int startBufY = (startY * tileSize + bufferHeight) % bufferHeight;

        for (int y = startY; y <= endY; y++)
        {
            int bufX = bufY;
            for (int x = startX; x <= endX; x++)
            {
                int tileIndex;

                if ((x < minTileX) || (x >= maxTileX) || (y < minTileY) || (y >= maxTileY))
                {
                    tileIndex = -1;
                }
                else
                {
                    // This is a row-major index into the active layer, shifted by the layer's
                    // origin. Example: origin x 2, y 1, row width 40 and tile (5, 3) give 2 * 40 +
                    // 3 = 83.
                    tileIndex = (y - effectTimers[activeLayer]) * charOffsets[activeLayer] + x - layerOffsetX[activeLayer];
                }

                // While frozen, only tiles with bit 0x40 set are shown. Bit 0x20 hides a tile
                // unless showHiddenTiles is on.
                if ((frozen)
                        && (tileIndex != -1)
                        && ((frameData[activeLayer][tileIndex] & 0x40) == 0))
                {
                    tileIndex = -1;
                }
                g.setClip(bufX, startBufY, tileSize, tileSize);
                if ((tileIndex >= 0) && ((showHiddenTiles) || ((frameData[activeLayer][tileIndex] & 0x20) == 0))) {
                    int i1 = tileAttributes[activeLayer][(tileIndex >> 1)];
                    // Layer 1 is drawn before layer 0, so layer 0 covers it. An empty layer-1 cell
                    // is filled black, while an empty layer-0 cell leaves layer 1 showing.
                    for (int i2 = 1; i2 >= 0; i2--)
                    {
                        byte t;

                        if ((t = compressedTiles[activeLayer][i2][tileIndex]) != -1)
                        {
                            int tileId = t & 0xFF;
                            g.setClip(bufX, startBufY, tileSize, tileSize);
                            // Two flip bits per layer, packed two tiles to a byte
                            int i4 = 0;
                            // The shift is 5, minus 4 for an odd tile, plus 2 per layer. Even
                            // tiles use the high nibble, odd tiles the low one, and layer 1 sits
                            // above layer 0. Example: an odd tile on layer 1 tests bit 3 for flag
                            // 1 and bit 2 for flag 2.
                            int i5 = 1 << 5 - ((tileIndex & 0x1) << 2) + (i2 << 1);
                            if ((i1 & i5) != 0) {
                                i4 = 1;
                            }
                            if ((i1 & i5 >> 1) != 0) {
                                i4 |= 2;
                            }
                            tileRenderers[i2].drawTile(g, tileId, bufX, startBufY, i4);
                        } else if(i2 > 0){
                        	  g.setColor(0);
                              g.fillRect(bufX, startBufY, tileSize, tileSize);
                          
                      }  
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(bufX, startBufY, tileSize, tileSize);
                }
                if ((bufX += tileSize) >= bufferWidth) {
                    bufX -= bufferWidth;
                }
            }
            if ((startBufY += tileSize) >= bufferHeight) {
                startBufY -= bufferHeight;
            }
        }
        paintLayers(g, startX, startY, endX, endY);
    }

    /**
     * Copies the buffer rectangle at (srcX, srcY) to (dstX, dstY). It clips to the target and
     * offsets the whole image so the source corner lands there.
     */
    public static final void drawBackgroundTile(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        g.setClip(dstX, dstY, width, height);
        g.drawImage(backBuffer2, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

	/**
	 * Redraws the first fadeStep layers over the tile range just painted. a..d are inclusive tile
	 * bounds; rawSrc* are world pixels and src* the same point in the wrapped buffer.
	 */
	public static final void paintLayers(Graphics g, int a, int b, int c, int d) {
		int dstX;
        int srcX = (a * tileSize + bufferWidth) % bufferWidth;
        int srcY = (b * tileSize + bufferHeight) % bufferHeight;
        int rawSrcX = a * tileSize;
        int rawSrcY = b * tileSize;
        int visibleW = (c - a + 1) * tileSize;
        int visibleH = (d - b + 1) * tileSize;
        // The back buffer wraps around, so a region may need up to four clipped passes
		if (srcX + visibleW > bufferWidth) {
			if (srcY + visibleH > bufferHeight) {
                g.setClip(srcX, srcY, bufferWidth - srcX, bufferHeight - srcY);
                for (int i = 0; i < fadeStep; i++) {
                    layers[i].drawPart(g, rawSrcX, rawSrcY, srcX, srcY, bufferWidth - srcX, bufferHeight - srcY);
                }
                g.setClip(0, srcY, srcX + visibleW - bufferWidth, bufferHeight - srcY);
                for (int i = 0; i < fadeStep; i++) {
                    layers[i].drawPart(g, rawSrcX + bufferWidth - srcX, rawSrcY, 0, srcY, srcX + visibleW - bufferWidth, bufferHeight - srcY);
                }
                g.setClip(srcX, 0, bufferWidth - srcX, srcY + visibleH - bufferHeight);
                for (int i = 0; i < fadeStep; i++) {
                    layers[i].drawPart(g, rawSrcX, rawSrcY + bufferHeight - srcY, srcX, 0, bufferWidth - srcX, srcY + visibleH - bufferHeight);
                }
                g.setClip(0, 0, srcX + visibleW - bufferWidth, srcY + visibleH - bufferHeight);
                for (int i = 0; i < fadeStep; i++) {
                    layers[i].drawPart(g, rawSrcX + bufferWidth - srcX, rawSrcY + bufferHeight - srcY, 0, 0, srcX + visibleW - bufferWidth, srcY + visibleH - bufferHeight);
                }
			} else {
                g.setClip(srcX, srcY, bufferWidth - srcX, visibleH);
                for (int i = 0; i < fadeStep; i++) {
                    layers[i].drawPart(g, rawSrcX, rawSrcY, srcX, srcY, bufferWidth - srcX, visibleH);
                }
                // This is the width that wrapped to the left edge, and dstX2 is the world x where
                // that part starts.
                dstX = srcX + visibleW - bufferWidth;
                int dstX2 = rawSrcX + (bufferWidth - srcX);
                g.setClip(0, srcY, dstX, visibleH);
                for (int i = 0; i < fadeStep; i++) {
                    layers[i].drawPart(g, dstX2, rawSrcY, 0, srcY, dstX, visibleH);
                }
            }
		} else {
			if (srcY + visibleH > bufferHeight) {
                g.setClip(srcX, srcY, visibleW, bufferHeight - srcY);
                for (int i = 0; i < fadeStep; i++) {
                    layers[i].drawPart(g, rawSrcX, rawSrcY, srcX, srcY, visibleW, bufferHeight - srcY);
                }
                // Here dstX holds the height that wrapped to the top edge, and dstX2 the world y
                // where that part starts.
                dstX = srcY + visibleH - bufferHeight;
                int dstX2 = rawSrcY + (bufferHeight - srcY);
                g.setClip(srcX, 0, visibleW, dstX);
                for (int i = 0; i < fadeStep; i++) {
                    layers[i].drawPart(g, rawSrcX, dstX2, srcX, 0, visibleW, dstX);
                }
            } else {
                g.setClip(srcX, srcY, visibleW, visibleH);
                for (int i = 0; i < fadeStep; i++) {
                    layers[i].drawPart(g, rawSrcX, rawSrcY, srcX, srcY, visibleW, visibleH);
                }
            }
		}
	}
	
}
