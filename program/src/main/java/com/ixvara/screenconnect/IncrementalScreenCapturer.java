/*
 * Captures the desktop over one or more monitors, frame after frame, and sends only the regions
 * that changed. For each frame, run hashes the fixed-size tiles that the viewport covers on each
 * monitor and compares them with the hashes already sent. It groups the changed tiles into
 * rectangles and announces each one with a ScreenStartMessage before encoding it. tileHashes holds
 * the latest hashes and cleanTileHashes the sent ones, both indexed
 * [monitor][tileRow][tileColumn]. When a monitor's bounds change, this state is rebuilt and a new
 * DesktopSizeMessage2 goes out. Between frames the loop waits for a time scaled from how long the
 * frame took.
 */
package com.ixvara.screenconnect;

import java.util.HashMap;

public abstract class IncrementalScreenCapturer extends ScreenCapturer
{
	public IncrementalScreenCapturer(MessagePreparerListener messagePreparerListener, WaitChecker waitChecker, int minFrameIntervalMilliseconds, int maxFrameIntervalMilliseconds, int frameDelayMultiple)
	{
		super(messagePreparerListener, waitChecker);

		this.minFrameIntervalMilliseconds = minFrameIntervalMilliseconds;
		this.maxFrameIntervalMilliseconds = maxFrameIntervalMilliseconds;
		this.frameDelayMultiple = frameDelayMultiple;
	}
	
	/**
	 * These bound the pause between frames in milliseconds; frameDelayMultiple scales the measured
	 * work time of a frame before it is bounded.
	 */
	int minFrameIntervalMilliseconds;
	int maxFrameIntervalMilliseconds;
	int frameDelayMultiple;
	
	/**
	 * This is called once at the start of run, and every manager it returns is closed when run
	 * ends, also on an exception.
	 */
	protected abstract ScreenManager[] createScreenManagers() throws Throwable;
	
	protected void run(HashMap<Integer, ScreenCodec> screenCodecs) throws Throwable
	{
		// A null monitors means the layout must be measured again; the loop sets it back to null
		// when a monitor's bounds change.
		CoreRect[] monitors = null;
		int[][][] tileHashes = null;
		int[][][] cleanTileHashes = null;
		CoreRect desktopBounds = null;
		
		ScreenManager[] screenManagers = this.createScreenManagers();

		try
		{
			frameLoop:
			while (!this.isStopping())
			{
				// This is true only on the frame that has just measured the layout, and then the
				// bounds-change check below is skipped.
				boolean fullScreen = false;

				if (monitors == null)
				{
					monitors = new CoreRect[screenManagers.length];
					CoreRect[] wholeMonitorTiles = new CoreRect[screenManagers.length];
					tileHashes = new int[screenManagers.length][][];
					cleanTileHashes = new int[screenManagers.length][][];
					desktopBounds = new CoreRect();

					Messages.DesktopSizeMessage2 desktopSizeMessage = new Messages.DesktopSizeMessage2();
					desktopSizeMessage.monitorBounds = new CoreRect[screenManagers.length];

					// The rectangle returned by captureScreen(null) is taken as the monitor's
					// bounds, and the tile grids are sized to cover the whole monitor, with a
					// partial tile at the edge counted as a full one.
					for (int screenIndex = 0; screenIndex < screenManagers.length; screenIndex++)
					{
						monitors[screenIndex] = screenManagers[screenIndex].captureScreen(null);
						wholeMonitorTiles[screenIndex] = getTilesFromBounds(new CoreRect(0, 0, monitors[screenIndex].width, monitors[screenIndex].height), Constants.TileSize);
						tileHashes[screenIndex] = new int[wholeMonitorTiles[screenIndex].height][wholeMonitorTiles[screenIndex].width];
						cleanTileHashes[screenIndex] = new int[wholeMonitorTiles[screenIndex].height][wholeMonitorTiles[screenIndex].width];
						desktopBounds = desktopBounds.union(monitors[screenIndex]);
						desktopSizeMessage.monitorBounds[screenIndex] = new CoreRect(monitors[screenIndex]);
					}

					// Monitor bounds are sent relative to the desktop's top-left corner; for
					// example, monitors at x -1920 and 0 give desktopBounds.x -1920, so the
					// monitors are sent at 0 and 1920.
					for (int screenIndex = 0; screenIndex < screenManagers.length; screenIndex++)
					{
						desktopSizeMessage.monitorBounds[screenIndex].x -= desktopBounds.x;
						desktopSizeMessage.monitorBounds[screenIndex].y -= desktopBounds.y;
					}

					desktopSizeMessage.size = desktopBounds.getSize();

					this.messageReady(desktopSizeMessage);

					// With fast screen start the viewport becomes the whole desktop at once;
					// otherwise it stays null and the loop below waits until a viewport is set.
					this.setViewport(this.getUseFastScreenStart() ? new CoreRect(0, 0, desktopSizeMessage.size.width, desktopSizeMessage.size.height) : null);

					fullScreen = true;
				}

				// The codec ID is also the hash seed, so after a codec change the tile hashes
				// normally differ from the clean ones and the tiles are sent again.
				int codecID = this.getCodecID();

				CoreRect currentViewport = this.getViewport();

				// The loop polls every 10 ms until a viewport exists and shouldWait returns false.
				if ((currentViewport == null) || this.shouldWait())
				{
					this.waitUnlessSignaled(10);
					continue;
				}
				else
				{
					long startTicks = System.currentTimeMillis();
					// The viewport is relative to the desktop, and adding the desktopBounds origin
					// moves it back into the coordinates the monitors use.
					CoreRect grabRect = new CoreRect(currentViewport.x + desktopBounds.x, currentViewport.y + desktopBounds.y, currentViewport.width, currentViewport.height);

					for (int screenIndex = 0; screenIndex < screenManagers.length; screenIndex++)
					{
						CoreRect screenGrab = grabRect.intersection(monitors[screenIndex]);

						if (!screenGrab.isEmpty())
						{
							// This is the grabbed area as a tile range in this monitor's own grid.
							CoreRect monitorTiles = getTilesFromBounds(new CoreRect(screenGrab.x - monitors[screenIndex].x, screenGrab.y - monitors[screenIndex].y, screenGrab.width, screenGrab.height), Constants.TileSize);

							// These are the pixel bounds of those whole tiles, clipped to the
							// monitor, so all capture and hashing stays tile-aligned.
							CoreRect tileBounds = getBoundsFromTiles(monitorTiles, Constants.TileSize, monitors[screenIndex].getSize());

							// the monitor layout changed, so start over with a new desktop size
							if (!fullScreen && !screenManagers[screenIndex].captureScreen(tileBounds).equals(monitors[screenIndex]))
							{
								monitors = null;
								continue frameLoop;
							}

							// The bitmap is released in finally so that a failure in hashing does
							// not leave it acquired.
							BitmapData monitorData = screenManagers[screenIndex].acquireBitmapData(tileBounds);

							try
							{
								hashTiles(tileHashes[screenIndex], monitorData, monitorTiles, Constants.TileSize, codecID);
							}
							finally
							{
								screenManagers[screenIndex].releaseBitmapData(monitorData);
							}

							// Each pass cleans and emits one rectangle of dirty tiles, until none
							// are left in this monitor's tile range.
							while (true)
							{
								CoreRect dirtyRect = cleanDirtyScreenTiles(tileHashes[screenIndex], cleanTileHashes[screenIndex], monitorTiles.x, monitorTiles.y, monitorTiles.width, monitorTiles.height);

								if (dirtyRect == null)
								{
									break;
								}

								CoreRect dirtyMonitorBounds = getBoundsFromTiles(dirtyRect, Constants.TileSize, monitors[screenIndex].getSize());

								// This converts monitor pixels into desktop-relative pixels, the
								// same frame used by the viewport and by DesktopSizeMessage2.
								CoreRect dirtyScreenBounds = new CoreRect(dirtyMonitorBounds.x + monitors[screenIndex].x - desktopBounds.x, dirtyMonitorBounds.y + monitors[screenIndex].y - desktopBounds.y, dirtyMonitorBounds.width, dirtyMonitorBounds.height);

								Messages.ScreenStartMessage screenStart = new Messages.ScreenStartMessage();
								screenStart.bounds = dirtyScreenBounds;
								screenStart.codecID = codecID;

								// The start message is sent before encoding, so the encoded data
								// follows the bounds and codec it belongs to.
								this.messageReady(screenStart);

								// Only the pixels of the dirty rectangle are acquired, not the
								// whole grab.
								BitmapData dirtyMonitorData = screenManagers[screenIndex].acquireBitmapData(dirtyMonitorBounds);

								try
								{
									encode(screenCodecs, codecID, dirtyMonitorData);
								}
								finally
								{
									screenManagers[screenIndex].releaseBitmapData(dirtyMonitorData);
								}
							}
						}
					}

					long endTicks = System.currentTimeMillis();
					long delay = Extensions.getBoundedValue(this.minFrameIntervalMilliseconds, frameDelayMultiple * (endTicks - startTicks), this.maxFrameIntervalMilliseconds);
					// The time already spent is subtracted; for example, a bounded interval of 120
					// ms after 30 ms of work leaves a wait of 90 ms, and a frame slower than its
					// interval gets no wait.
					delay += startTicks - endTicks;

					if (delay > 0)
					{
						this.waitUnlessSignaled(delay);
					}
				}
			}
		}
		finally
		{
			// Closing the managers in finally covers both a normal stop and an exception from
			// capturing or encoding.
			for (ScreenManager screenManager : screenManagers)
			{
				screenManager.close();
			}
		}
	}
	
	/**
	 * This maps a pixel rectangle to the tiles it touches, with the left and top edges rounded
	 * down and the right and bottom edges rounded up. For example, with tile size 64, x 70 and
	 * width 100, the left edge gives tile 1 and the right edge 170 gives tile 3, so the result is
	 * x 1 and width 2.
	 */
	private static CoreRect getTilesFromBounds(CoreRect bounds, int tileSize)
    {
        int screenTileX = (bounds.x >= 0) ? (bounds.x / tileSize) : -Extensions.divUp(-bounds.x, tileSize);
        int screenTileY = (bounds.y >= 0) ? (bounds.y / tileSize) : -Extensions.divUp(-bounds.y, tileSize);
        int screenTileRight = (bounds.x + bounds.width >= 0) ? Extensions.divUp(bounds.x + bounds.width, tileSize) : bounds.x + bounds.width / tileSize;
        int screenTileBottom = (bounds.y + bounds.height >= 0) ? Extensions.divUp(bounds.y + bounds.height, tileSize) : bounds.y + bounds.height / tileSize;

        return new CoreRect(screenTileX, screenTileY, screenTileRight - screenTileX, screenTileBottom - screenTileY);
    }

    /**
     * This reverses getTilesFromBounds, clipping the right and bottom edges to the screen size so
     * that edge tiles shrink. For example, tile x 29, width 1 and size 64 on a 1900-pixel-wide
     * screen give 1856 to min(1920, 1900), which is width 44.
     */
    private static CoreRect getBoundsFromTiles(CoreRect tiles, int tileSize, CoreSize screenSize)
    {
        int screenLeft = tiles.x * tileSize;
        int screenTop = tiles.y * tileSize;
        int screenRight = Math.min((tiles.x + tiles.width) * tileSize, screenSize.width);
        int screenBottom = Math.min((tiles.y + tiles.height) * tileSize, screenSize.height);

        return new CoreRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
    }

    /**
     * This returns true only when every tile in the range differs from its clean hash; one
     * unchanged tile makes it false, and an empty range gives true.
     */
    private static boolean areScreenTilesDirty(int[][] hashes, int[][] cleanHashes, int x, int y, int width, int height)
    {
        int bottom = y + height;
        int right = x + width;

        for (int tileY = y; tileY < bottom; tileY++)
        {
            for (int tileX = x; tileX < right; tileX++)
            {
                if (hashes[tileY][tileX] == cleanHashes[tileY][tileX])
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * This marks one tile as sent by copying its hash and returns whether the tile was dirty
     * before.
     */
    private static boolean cleanScreenTile(int[][] hashes, int[][] cleanHashes, int x, int y)
    {
        if (hashes[y][x] == cleanHashes[y][x])
        {
            return false;
        }

        cleanHashes[y][x] = hashes[y][x];

        return true;
    }

    /**
     * This copies the hashes without any check, so the caller must already know that the tiles are
     * dirty.
     */
    private static void cleanScreenTiles(int[][] hashes, int[][] cleanHashes, int x, int y, int width, int height)
    {
        int bottom = y + height;
        int right = x + width;

        for (int tileY = y; tileY < bottom; tileY++)
        {
            for (int tileX = x; tileX < right; tileX++)
            {
                cleanHashes[tileY][tileX] = hashes[tileY][tileX];
            }
        }
    }

    /**
     * This scans row by row from the left, then cleans and returns the first dirty tile, or null
     * if there is none.
     */
    private static CorePoint cleanFirstDirtyScreenTile(int[][] hashes, int[][] cleanHashes, int x, int y, int width, int height)
    {
        int bottom = y + height;
        int right = x + width;

    	for (int tileY = y; tileY < bottom; tileY++)
        {
            for (int tileX = x; tileX < right; tileX++)
            {
            	if (cleanScreenTile(hashes, cleanHashes, tileX, tileY))
            	{
            		return new CorePoint(tileX, tileY);
            	}
            }
        }
        
        return null;
    }
    
    /**
     * A null result means the range has no dirty tiles left, which ends the emit loop in run.
     */
    private static CoreRect cleanDirtyScreenTiles(int[][] hashes, int[][] cleanHashes, int x, int y, int width, int height)
    {
    	CorePoint startPoint = cleanFirstDirtyScreenTile(hashes, cleanHashes, x, y, width, height);
    	
    	if (startPoint == null)
    	{
    		return null;
    	}
    	
        return cleanDirtyScreenTiles(hashes, cleanHashes, x, y, width, height, startPoint.x, startPoint.y);
    }

    /**
     * The start tile is already cleaned. The rectangle grows rightward while the tiles stay dirty,
     * within MaxTilesWidth, MaxTilesPerCapture and the range. It then grows down one row at a
     * time, but only when the whole row segment below is dirty and the area stays within
     * MaxTilesPerCapture; tiles it leaves out are picked up by later passes. For example, with a
     * cap of 8 and a dirty run 3 wide, a second row gives 6 tiles, while a third would give 9, so
     * the height stops at 2.
     */
    private static CoreRect cleanDirtyScreenTiles(int[][] hashes, int[][] cleanHashes, int x, int y, int width, int height, int tileX, int tileY)
    {
        int subWidth = 1;
        int subHeight = 1;

        // clean the current row
        while ((subWidth < Constants.MaxTilesWidth)
                && (subWidth < Constants.MaxTilesPerCapture)
                && (tileX + subWidth < x + width)
                && cleanScreenTile(hashes, cleanHashes, tileX + subWidth, tileY))
        {
            subWidth++;
        }

        // clean rows after the current row where they are all new and entirely within the bounds
        while (((subWidth * (subHeight + 1)) <= Constants.MaxTilesPerCapture)
                && (tileY + subHeight < y + height)
                && areScreenTilesDirty(hashes, cleanHashes, tileX, tileY + subHeight, subWidth, 1))
        {
            cleanScreenTiles(hashes, cleanHashes, tileX, tileY + subHeight, subWidth, 1);
            subHeight++;
        }

        return new CoreRect(tileX, tileY, subWidth, subHeight);
    }

    // seeds each tile hash with hashSeed, then mixes in every pixel of the tile
    private static void hashTiles(int[][] hashes, BitmapData data, CoreRect tiles, int tileSize, int hashSeed)
    {
        int tileRight = tiles.x + tiles.width;
        int tileBottom = tiles.y + tiles.height;

        // These are the pixel widths of the tile columns; only the last column is narrower when
        // the bitmap width is not a multiple of tileSize. For example, width 1900 with size 64
        // leaves 44 for the last column, and the tile-aligned bounds from run make the bitmap
        // start on a tile boundary.
        int[] tileDataWidths = new int[tiles.width];
        int height = data.getHeight();
       
        for (int x = 0; x < tiles.width; x++)
        {
            tileDataWidths[x] = tileSize;
            if (x == tiles.width - 1)
            {
                int rightSize = data.getWidth() % tileSize;
                if (rightSize != 0)
                {
                    tileDataWidths[x] = rightSize;
                }
            }
        }

        for (int tileY = tiles.y; tileY < tileBottom; tileY++)
        {
            for (int tileX = tiles.x; tileX < tileRight; tileX++)
            {
                hashes[tileY][tileX] = hashSeed;
            }
        }

        // tileY moves on after every tileSize pixel rows, so each row is folded into the tile row
        // that contains it.
        int tileY = tiles.y;
        for (int y = 0; y < height; y++)
        {
            IntArraySegment rgb = data.getRowRgbPixelData(y);

            int source = rgb.offset;
            int tileX = tiles.x;
            for (int tileColumn = 0; tileX < tileRight; tileX++, tileColumn++)
            {
                for (int x = 0; x < tileDataWidths[tileColumn]; x++)
                {
                    // This shift-add-xor mix depends on the order of the pixels, and source runs
                    // across the row with no gaps between tiles.
                    hashes[tileY][tileX] ^= (hashes[tileY][tileX] << 5) + rgb.array[source++] + (hashes[tileY][tileX] >> 2);
                }
            }

            if ((y + 1) % tileSize == 0)
            {
                tileY++;
            }
        }
    }

}
