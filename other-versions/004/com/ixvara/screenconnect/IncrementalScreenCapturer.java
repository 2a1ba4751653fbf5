package com.ixvara.screenconnect;

import java.util.HashMap;

/**
 * Captures monitors in 32-pixel tiles, hashes each tile and encodes only rectangles of tiles whose
 * hash changed since they were last sent.
 */
public abstract class IncrementalScreenCapturer extends ScreenCapturer {
	private int minFrameIntervalMilliseconds;
	private int maxFrameIntervalMilliseconds;
	private int frameDelayMultiple;
	
	public IncrementalScreenCapturer(MessagePreparerListener messagePreparerListener, WaitChecker waitChecker, int minFrameIntervalMilliseconds, int maxFrameIntervalMilliseconds, int frameDelayMultiple) {			
		super(messagePreparerListener, waitChecker);
		this.minFrameIntervalMilliseconds = minFrameIntervalMilliseconds;
		this.maxFrameIntervalMilliseconds = maxFrameIntervalMilliseconds;
		this.frameDelayMultiple = frameDelayMultiple;		
	}
		
	protected abstract MonitorManager[] createMonitorManagers() throws Throwable;
		
	@Override
	protected void run(HashMap<Integer, ScreenCodec> encoders) throws Throwable {				
		// Outer loop rebuilds all monitor state whenever a monitor becomes invalid, so layout
		// changes restart from fresh managers and cleared hashes.
		while (!isStopping()){
			MonitorManager[] monitorManagers = null;
			try {
				monitorManagers = createMonitorManagers();
				CoreRect[] monitorNativeBounds = new CoreRect[monitorManagers.length];
				CoreRect[] monitorVirtualBounds = new CoreRect[monitorManagers.length];
				CoreRect[] monitorTiles = new CoreRect[monitorManagers.length]; 
				// Per-monitor tile hash grids indexed [tileRow][tileColumn]; "unprocessed" holds
				// the latest capture and "processed" holds what has already been encoded.
				int[][][] monitorUnprocessedTileHashes = new int[monitorManagers.length][][];
				int[][][] monitorProcessedTileHashes = new int[monitorManagers.length][][];								
				CoreRect desktopNativeBounds = new CoreRect();
				for (int i = 0; i < monitorManagers.length; i++){
					monitorNativeBounds[i] = monitorManagers[i].getMonitorNativeBounds();
					desktopNativeBounds = desktopNativeBounds.union(monitorNativeBounds[i]);
				}
				for (int i = 0; i < monitorManagers.length; i++){
					// Shifts monitors so the desktop's top-left is at 0,0; e.g. a monitor at
					// (-1920,0) on a desktop starting at x=-1920 becomes (0,0).
					monitorVirtualBounds[i] = monitorNativeBounds[i].offset(-desktopNativeBounds.x, -desktopNativeBounds.y);
					monitorTiles[i] = getTilesFromBounds(new CoreRect(0, 0, monitorVirtualBounds[i].width, monitorVirtualBounds[i].height), Constants.TileSize);
					monitorUnprocessedTileHashes[i] = new int[monitorTiles[i].height][monitorTiles[i].width];
					monitorProcessedTileHashes[i] = new int[monitorTiles[i].height][monitorTiles[i].width];										
				}
				Messages.DesktopSizeMessage2 desktopSizeMessage = new Messages.DesktopSizeMessage2();
				desktopSizeMessage.size = desktopNativeBounds.getSize();
				desktopSizeMessage.monitorVirtualBounds = monitorVirtualBounds;
				// The desktop size is sent before any frame so the receiver can lay out monitors
				// first.
				messageReady(desktopSizeMessage);
				setViewport(new CoreRect(0, 0, desktopSizeMessage.size.width, desktopSizeMessage.size.height));			
				while (!isStopping()){											
					int codecID = getCodecID();
					CoreRect virtualViewport = getViewport();
					if (virtualViewport == null || virtualViewport.isEmpty() || shouldWait()){
						waitUnlessSignaled(10);
					} else {
						long captureStartTickCount = System.currentTimeMillis();
						for (int i = 0; i < monitorManagers.length; i++){							
							CoreRect captureVirtualBounds = virtualViewport.intersection(monitorVirtualBounds[i]);													
							if (!captureVirtualBounds.isEmpty()){
								CoreRect captureScreenBounds = captureVirtualBounds.offset(-monitorVirtualBounds[i].x, -monitorVirtualBounds[i].y);
								// Rounds the capture area outward to whole tiles, so the hashed
								// region always covers complete tiles.
								CoreRect captureScreenTiles = getTilesFromBounds(captureScreenBounds, Constants.TileSize); // TODO: hard coded value disallows variable encoder tile sizes
								// Clamps to the monitor size, so the last tile column or row can
								// be narrower than 32 pixels.
								CoreRect tileBasedCaptureScreenBounds = getBoundsFromTiles(captureScreenTiles, Constants.TileSize, monitorNativeBounds[i].getSize());
								Blittable monitorCapture = monitorManagers[i].captureMonitor(tileBasedCaptureScreenBounds);
								BitmapData captureData = monitorCapture.acquireBitmapData(tileBasedCaptureScreenBounds);
								try {
									hashTiles(monitorUnprocessedTileHashes[i], captureData, captureScreenTiles, Constants.TileSize, codecID); 
								} finally {
									// Bitmap data is released even when hashing throws, but the
									// capture stays open for the encode calls below.
									monitorCapture.releaseBitmapData(captureData);
								}								
								// Each pass marks one rectangle of changed tiles as processed; the
								// loop ends once no tile in the captured range differs.
								while (true){
									CoreRect updateScreenTiles = cleanDirtyScreenTiles(monitorUnprocessedTileHashes[i], monitorProcessedTileHashes[i], captureScreenTiles.x, captureScreenTiles.y, captureScreenTiles.width, captureScreenTiles.height);
									if (updateScreenTiles == null){
										break;
									} else {
										CoreRect updateScreenBounds = getBoundsFromTiles(updateScreenTiles, Constants.TileSize, monitorNativeBounds[i].getSize());
										encode(encoders, codecID, monitorCapture, updateScreenBounds, monitorVirtualBounds[i].x, monitorVirtualBounds[i].y);
									}
								}
							}
						}											
						long captureEndTickCount = System.currentTimeMillis();
						// Frame interval is the capture time multiplied by frameDelayMultiple,
						// clamped to the min and max; e.g. 20 ms × 3 = 60 ms.
						long intervalMillis = Extensions.getBoundedValue(minFrameIntervalMilliseconds, ((captureEndTickCount - captureStartTickCount) * frameDelayMultiple), maxFrameIntervalMilliseconds);
						long delayUntilTickCount = captureStartTickCount + intervalMillis;
						// Time spent capturing counts toward the interval, so a slow capture
						// leaves no wait.
						long waitMillis = delayUntilTickCount - captureEndTickCount;
						if (waitMillis > 0){
							waitUnlessSignaled(waitMillis);
						}
					}
				}
			} catch (InvalidMonitorException ex){
				// A brief pause before the outer loop recreates the monitor managers.
				Extensions.sleepQuietly(10);
			} finally {
				if (monitorManagers != null){
					for (MonitorManager monitorManager : monitorManagers){
						monitorManager.close();
					}
				}
			}
		}
	}	
	
	/**
	 * Negative coordinates round away from zero, so the tile range always covers the full bounds;
	 * e.g. x=-10 gives tile -1, and a right edge at 33 gives tile 2.
	 */
	private static CoreRect getTilesFromBounds(CoreRect bounds, int tileSize){
		int left = (bounds.x >= 0 ? bounds.x / tileSize : -Extensions.divUp(-bounds.x, tileSize));
		int top = (bounds.y >= 0 ? bounds.y / tileSize : -Extensions.divUp(-bounds.y, tileSize));
		int right = (bounds.x + bounds.width >= 0 ? Extensions.divUp(bounds.x + bounds.width, tileSize) : (bounds.x + bounds.width) / tileSize);
		int bottom = (bounds.y + bounds.height >= 0 ? Extensions.divUp(bounds.y + bounds.height, tileSize) : (bounds.y + bounds.height) / tileSize );
		return new CoreRect(left, top, right - left, bottom - top);					
	}
		
	private static CoreRect getBoundsFromTiles(CoreRect tiles, int tileSize, CoreSize screenSize){
		int left = tiles.x * tileSize;
		int top = tiles.y * tileSize;
		int right = Math.min((tiles.x + tiles.width) * tileSize, screenSize.width);
		int bottom = Math.min((tiles.y + tiles.height) * tileSize, screenSize.height);
		return new CoreRect(left, top, right - left, bottom - top);
	}
	
	private static boolean areScreenTilesDirty(int[][] unprocessedTileHashes, int[][] processedTileHashes, int tileX, int tileY, int tileWidth, int tileHeight){
		int tileBottom = tileY + tileHeight;
		int tileRight = tileX + tileWidth;	
		for (int y = tileY; y < tileBottom; y++){
			for (int x = tileX; x < tileRight; x++){
				// Returns false as soon as any tile in the range is unchanged, so a row grows the
				// rectangle only if every tile in it is dirty.
				if (unprocessedTileHashes[y][x] == processedTileHashes[y][x]){
					return false;
				}
			}
		}
		return true;
	}
	
	private static boolean cleanScreenTile(int[][] unprocessedTileHashes, int[][] processedTileHashes, int tileX, int tileY){
		if (unprocessedTileHashes[tileY][tileX] == processedTileHashes[tileY][tileX]){
			return false;
		} else {
			processedTileHashes[tileY][tileX] = unprocessedTileHashes[tileY][tileX];
			return true;
		}	
	}		
	
	private static void cleanScreenTiles(int[][] unprocessedTileHashes, int[][] processedTileHashes, int tileX, int tileY, int tileWidth, int tileHeight){
		int tileBottom = tileY + tileHeight;
		int tileRight = tileX + tileWidth;	
		for (int y = tileY; y < tileBottom; y++){
			for (int x = tileX; x < tileRight; x++){
				processedTileHashes[y][x] = unprocessedTileHashes[y][x];
			}
		}
	}	
	
	private static CorePoint cleanFirstDirtyScreenTile(int[][] unprocessedTileHashes, int[][] processedTileHashes, int tileX, int tileY, int tileWidth, int tileHeight){
		int tileBottom = tileY + tileHeight;
		int tileRight = tileX + tileWidth;	
		for (int y = tileY; y < tileBottom; y++){
			for (int x = tileX; x < tileRight; x++){
				if (cleanScreenTile(unprocessedTileHashes, processedTileHashes, x, y)){
					return new CorePoint(x, y);
				}
			}
		}
		return null;
	}	
	
	private static CoreRect cleanDirtyScreenTiles(int[][] unprocessedTileHashes, int[][] processedTileHashes, int tileX, int tileY, int tileWidth, int tileHeight){
		CorePoint firstDirtyScreenTile = cleanFirstDirtyScreenTile(unprocessedTileHashes, processedTileHashes, tileX, tileY, tileWidth, tileHeight);
		if (firstDirtyScreenTile == null){
			return null;
		} else {
			return cleanDirtyScreenTiles(unprocessedTileHashes, processedTileHashes, tileX, tileY, tileWidth, tileHeight, firstDirtyScreenTile.x, firstDirtyScreenTile.y);
		}
	}
	
	/**
	 * Grows a rectangle from the first dirty tile: to the right up to 40 tiles while tiles are
	 * dirty, then downward while whole rows of that width are dirty, keeping the area at most 300
	 * tiles.
	 */
	private static CoreRect cleanDirtyScreenTiles(int[][] unprocessedTileHashes, int[][] processedTileHashes, int tileX, int tileY, int tileWidth, int tileHeight, int firstTileX, int firstTileY){
		int width = 1;
		int height = 1;
		// The right scan marks each tile it passes as processed as a side effect.
		while (width < Constants.MaxTilesWidth && width < Constants.MaxTilesPerCapture && firstTileX + width < tileX + tileWidth && cleanScreenTile(unprocessedTileHashes, processedTileHashes, firstTileX + width, firstTileY)){
			width++;
		}
		while (width * (height + 1) <= Constants.MaxTilesPerCapture && firstTileY + height < tileY + tileHeight && areScreenTilesDirty(unprocessedTileHashes, processedTileHashes, firstTileX, firstTileY + height, width, 1)){
			cleanScreenTiles(unprocessedTileHashes, processedTileHashes, firstTileX, firstTileY + height, width, 1);
			height++;
		}		
		return new CoreRect(firstTileX, firstTileY, width, height);
	}
	
	private static void hashTiles(int[][] tileHashes, BitmapData captureData, CoreRect captureTiles, int tileSize, int hashSeed){				
		int tilesRight = captureTiles.x + captureTiles.width;
		int tilesBottom = captureTiles.y + captureTiles.height;
		// Only the last tile column can be narrower, by the capture width modulo the tile size;
		// e.g. a 70-pixel width gives 32, 32, 6.
		int[] tileDataWidths = new int[captureTiles.width];		
		int captureHeight = captureData.getHeight();				
		for (int x = 0; x < captureTiles.width; x++){
			tileDataWidths[x] = tileSize;
			if (x == captureTiles.width - 1){
				int extra = captureData.getWidth() % tileSize; 
				if (extra != 0){
					tileDataWidths[x] = extra;
				}
			}
		}
		for (int y = captureTiles.y; y < tilesBottom; y++){
			for (int x = captureTiles.x; x < tilesRight; x++){
				// Tiles are seeded with the codec ID, so a codec change alters every hash and
				// forces a full resend.
				tileHashes[y][x] = hashSeed;
			}
		}						
		int tileY = captureTiles.y; 
		// Pixel rows are streamed left to right across all tiles; tileY moves to the next tile row
		// after every 32 pixel rows.
		for (int y = 0; y < captureHeight; y++){
			IntArraySegment rowRgbPixelData = captureData.getRowRgbPixelData(y);
			int currentOffset = rowRgbPixelData.offset;
			for (int tileX = captureTiles.x, i=0; tileX < tilesRight; tileX++, i++){
				for (int j = 0; j < tileDataWidths[i]; j++){
					tileHashes[tileY][tileX] ^= (tileHashes[tileY][tileX] << 5) + rowRgbPixelData.array[currentOffset++] + (tileHashes[tileY][tileX] >> 2);
				}												
			}
			if ((y+1) % tileSize == 0){
				tileY++;
			}
		}		
	}	
}
