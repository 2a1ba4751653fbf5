/*
 * Captures every monitor repeatedly, hashes each 32-pixel tile of the visible part and hands only
 * changed rectangles of tiles to encoding. run asks the subclass for monitor managers, lays the
 * monitors out relative to the desktop origin, sends the layout, then loops over frames. Each
 * frame hashes tiles into an unprocessed grid, and cleanDirtyScreenTiles drains differences
 * against a processed grid by copying hashes across. The delay between frames scales with how long
 * capture took. An InvalidMonitorException rebuilds the whole layout after a short sleep.
 */
package com.ixvara.screenconnect;

import java.util.HashMap;

public abstract class IncrementalScreenCapturer extends ScreenCapturer {
	/**
	 * Called again on every pass of the outer loop in run, and each manager returned is closed
	 * when that pass ends.
	 */
	protected abstract MonitorManager[] createMonitorManagers() throws Throwable;

	private int minFrameIntervalMilliseconds;
	private int maxFrameIntervalMilliseconds;
	/**
	 * Frame delay is the capture time multiplied by this value, bounded by the min and max
	 * intervals above.
	 */
	private int frameDelayMultiple;

	public IncrementalScreenCapturer(
		Services.MessagePreparerListener messagePreparerListener,
		WaitChecker waitChecker,
		int minFrameIntervalMilliseconds,
		int maxFrameIntervalMilliseconds,
		int frameDelayMultiple) {
		super(messagePreparerListener, waitChecker);

		this.minFrameIntervalMilliseconds = minFrameIntervalMilliseconds;
		this.maxFrameIntervalMilliseconds = maxFrameIntervalMilliseconds;
		this.frameDelayMultiple = frameDelayMultiple;
	}

	@Override
	protected void run(int streamID, Delegates.Supplier<Boolean> shouldKeepCapturingSupplier, HashMap<Integer, ScreenCodec> encoders) throws Throwable {
		while (shouldKeepCapturingSupplier.get()) {
			MonitorManager[] monitorManagers = null;

			try {
				// Assigned inside the try so the finally block closes whatever was created; if
				// this call throws, the array stays null and nothing is closed.
				monitorManagers = createMonitorManagers();

				// Compute the desktop bounds and each monitor bounds, as well as each monitor tiles
				CoreRect[] monitorNativeBounds = new CoreRect[monitorManagers.length];
				CoreRect[] monitorVirtualBounds = new CoreRect[monitorManagers.length];
				CoreRect[] monitorTiles = new CoreRect[monitorManagers.length];
				// Unprocessed grids hold hashes of the latest capture, processed grids hold hashes
				// already handed to encoding; both start as zeros, so nearly every tile is dirty
				// on the first frame.
				int[][][] monitorUnprocessedTileHashes = new int[monitorManagers.length][][];
				int[][][] monitorProcessedTileHashes = new int[monitorManagers.length][][];

				CoreRect desktopNativeBounds = new CoreRect();

				for (int monitorIndex = 0; monitorIndex < monitorManagers.length; ++monitorIndex) {
					monitorNativeBounds[monitorIndex] = monitorManagers[monitorIndex].getMonitorNativeBounds();
					// The desktop bounds grow by union over every monitor, so the desktop origin
					// is the top-left of the combined layout.
					desktopNativeBounds = desktopNativeBounds.union(monitorNativeBounds[monitorIndex]);
				}

				for (int monitorIndex = 0; monitorIndex < monitorManagers.length; ++monitorIndex) {
					// Transform the monitor bounds, from native coordinates to coordinates relative to the desktop origin
					monitorVirtualBounds[monitorIndex] = monitorNativeBounds[monitorIndex].offset(
						-desktopNativeBounds.x,
						-desktopNativeBounds.y);

					// Create a 2D array to store the hashes of each tile
					monitorTiles[monitorIndex] = getTilesFromBounds(new CoreRect(0, 0, monitorVirtualBounds[monitorIndex].width, monitorVirtualBounds[monitorIndex].height), 32);
					// Grids are sized in tiles, rounding up: a 1920x1080 monitor gives 60 columns
					// and 34 rows, since 1080 / 32 is 33.75.
					monitorUnprocessedTileHashes[monitorIndex] = new int[monitorTiles[monitorIndex].height][monitorTiles[monitorIndex].width];
					monitorProcessedTileHashes[monitorIndex] = new int[monitorTiles[monitorIndex].height][monitorTiles[monitorIndex].width];
				}

				{
					// Update desktop size
					Messages.DesktopSizeMessage desktopSizeMessage = new Messages.DesktopSizeMessage();

					desktopSizeMessage.streamID = streamID;
					desktopSizeMessage.monitorVirtualBounds = monitorVirtualBounds;
					// The layout is sent before any frame so that encoded updates can be placed by
					// their virtual offsets.
					messageReady(desktopSizeMessage);
				}

				// Set default viewport
				setViewport(new CoreRect(0, 0, desktopNativeBounds.width, desktopNativeBounds.height));

				while (shouldKeepCapturingSupplier.get()) {
					// Codec and viewport are re-read every frame, so a change takes effect on the
					// next pass.
					int codecID = getCodecID();
					CoreRect virtualViewport = getViewport();

					if (virtualViewport == null ||
						virtualViewport.isEmpty() ||
						shouldWait()) {
						// This viewport is invalid or it is not visible yet, so jump into the interval
						waitUnlessSignaled(10);
						// Polls again after 10 ms instead of capturing while nothing useful can be
						// shown.
						continue;
					}

					// Capture the screen of each monitor
					long captureStartTickCount = System.currentTimeMillis();

					for (int monitorIndex = 0; monitorIndex < monitorManagers.length; ++monitorIndex) {
						// Compute what part of the monitor needs to be captured, based on the virtual viewport
						CoreRect captureVirtualBounds = virtualViewport.intersection(monitorVirtualBounds[monitorIndex]);
						// A monitor outside the viewport is neither captured nor hashed, so its
						// grids keep their old hashes.
						if (captureVirtualBounds.isEmpty()) {
							continue;
						}

						// Turn the virtual viewport related to the desktop into a screen relative bounds
						CoreRect captureScreenBounds = captureVirtualBounds.offset(
							-monitorVirtualBounds[monitorIndex].x,
							-monitorVirtualBounds[monitorIndex].y);

						// Enclose the screen relative bounds in screen tiles
						CoreRect captureScreenTiles = getTilesFromBounds(captureScreenBounds, 32);

						// Re-enclose the full-size screen tiles in screen relative bounds
						CoreRect tileBasedCaptureScreenBounds = getBoundsFromTiles(captureScreenTiles, 32, monitorNativeBounds[monitorIndex].getSize());

						// Capture the monitor
						Blittable monitorCapture = monitorManagers[monitorIndex].captureMonitor(tileBasedCaptureScreenBounds);
						// The captured region is widened to whole tiles and clipped to the monitor
						// at the right and bottom edges, which is what hashTiles expects.
						BitmapData captureData = monitorCapture.acquireBitmapData(tileBasedCaptureScreenBounds);

						try {
							// Hash the tiles in the captured monitor part
							hashTiles(monitorUnprocessedTileHashes[monitorIndex], captureData, captureScreenTiles, 32, codecID);
						} finally {
							// Released in a finally so the bitmap data is given back even if
							// hashing throws; monitorCapture itself is still passed to encode
							// below.
							monitorCapture.releaseBitmapData(captureData);
						}

						// Keep encoding until the cleaner function stops returning something
						while (true) {
							// Clean the first rectangle of dirty tiles
							CoreRect updateScreenTiles = cleanDirtyScreenTiles(
								monitorUnprocessedTileHashes[monitorIndex],
								monitorProcessedTileHashes[monitorIndex],
								captureScreenTiles.x,
								captureScreenTiles.y,
								captureScreenTiles.width,
								captureScreenTiles.height);
							// Null means no tile in the captured range still differs, so this
							// monitor is done for this frame.
							if (updateScreenTiles == null) {
								break;
							}

							CoreRect updateScreenBounds = getBoundsFromTiles(updateScreenTiles, 32, monitorNativeBounds[monitorIndex].getSize());

							// Hand off the captured monitor or monitor part for encoding
							encode(
								streamID,
								encoders,
								codecID,
								monitorCapture,
								updateScreenBounds,
								monitorVirtualBounds[monitorIndex].x,
								monitorVirtualBounds[monitorIndex].y);
						}
					}

					// Wait until the next frame
					long captureEndTickCount = System.currentTimeMillis();
					// Example: capture took 20 ms with a multiple of 3, giving 60 ms; if that is
					// within bounds the next frame starts 60 ms after this one began, so the wait
					// is 40 ms.
					long intervalMillis = Extensions.getBoundedValue(
						minFrameIntervalMilliseconds,
						(captureEndTickCount - captureStartTickCount) * frameDelayMultiple,
						maxFrameIntervalMilliseconds);
					long delayUntilTickCount = captureStartTickCount + intervalMillis;
					long waitMillis = delayUntilTickCount - captureEndTickCount;

					// When capture took longer than the interval, the next frame starts right
					// away.
					if (waitMillis > 0) {
						waitUnlessSignaled(waitMillis);
					}
				}
			} catch (InvalidMonitorException ex) {
				// The monitor layout is no longer usable; after this short sleep the finally
				// closes the managers and the outer loop builds a new layout.
				Extensions.sleepQuietly(10);
			} finally {
				if (monitorManagers != null) {
					for (MonitorManager monitorManager : monitorManagers) {
						monitorManager.close();
					}
				}
			}
		}
	}

	/**
	 * Returns the smallest tile rectangle covering the pixel bounds, flooring the left and top and
	 * rounding the right and bottom up. The sign branches are needed because Java division
	 * truncates toward zero. Example with 32: x = 40, width 30 gives left 1, right 3, width 2; x =
	 * -10 gives left -1.
	 */
	private static CoreRect getTilesFromBounds(CoreRect bounds, int tileSize) {
		int left = (bounds.x >= 0) ? (bounds.x / tileSize) : -Extensions.divUp(-bounds.x, tileSize);
		int top = (bounds.y >= 0) ? (bounds.y / tileSize) : -Extensions.divUp(-bounds.y, tileSize);
		int right = (bounds.x + bounds.width >= 0) ? Extensions.divUp(bounds.x + bounds.width, tileSize) : ((bounds.x + bounds.width) / tileSize);
		int bottom = (bounds.y + bounds.height >= 0) ? Extensions.divUp(bounds.y + bounds.height, tileSize) : ((bounds.y + bounds.height) / tileSize);
		return new CoreRect(left, top, right - left, bottom - top);
	}

	/**
	 * Turns tiles back into pixels, clipping the right and bottom to the screen: row 33 of a
	 * 1080-high screen spans 1056 to 1080, which is 24 pixels instead of 32.
	 */
	private static CoreRect getBoundsFromTiles(CoreRect tiles, int tileSize, CoreSize screenSize) {
		int left = tiles.x * tileSize;
		int top = tiles.y * tileSize;
		int right = Math.min((tiles.x + tiles.width) * tileSize, screenSize.width);
		int bottom = Math.min((tiles.y + tiles.height) * tileSize, screenSize.height);
		return new CoreRect(left, top, right - left, bottom - top);
	}

	/**
	 * True only when every tile in the range differs; it stops at the first matching tile, and an
	 * empty range counts as dirty.
	 */
	private static boolean areScreenTilesDirty(int[][] unprocessedTileHashes, int[][] processedTileHashes, int tileX, int tileY, int tileWidth, int tileHeight) {
		int tileBottom = tileY + tileHeight;
		int tileRight = tileX + tileWidth;

		for (int y = tileY; y < tileBottom; ++y) {
			for (int x = tileX; x < tileRight; ++x) {
				if (unprocessedTileHashes[y][x] == processedTileHashes[y][x]) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Marks one tile clean by copying its new hash, and reports whether it was dirty.
	 */
	private static boolean cleanScreenTile(int[][] unprocessedTileHashes, int[][] processedTileHashes, int tileX, int tileY) {
		if (unprocessedTileHashes[tileY][tileX] == processedTileHashes[tileY][tileX]) {
			return false;
		}

		processedTileHashes[tileY][tileX] = unprocessedTileHashes[tileY][tileX];
		return true;
	}

	/**
	 * Copies hashes without checking, so callers must already know the range is dirty.
	 */
	private static void cleanScreenTiles(int[][] unprocessedTileHashes, int[][] processedTileHashes, int tileX, int tileY, int tileWidth, int tileHeight) {
		int tileBottom = tileY + tileHeight;
		int tileRight = tileX + tileWidth;

		for (int y = tileY; y < tileBottom; ++y) {
			for (int x = tileX; x < tileRight; ++x) {
				processedTileHashes[y][x] = unprocessedTileHashes[y][x];
			}
		}
	}

	/**
	 * Scans row by row from the top-left and stops at the first dirty tile, which is already
	 * marked clean when it returns.
	 */
	private static CorePoint cleanFirstDirtyScreenTile(int[][] unprocessedTileHashes, int[][] processedTileHashes, int tileX, int tileY, int tileWidth, int tileHeight) {
		int tileBottom = tileY + tileHeight;
		int tileRight = tileX + tileWidth;

		for (int y = tileY; y < tileBottom; ++y) {
			for (int x = tileX; x < tileRight; ++x) {
				if (cleanScreenTile(unprocessedTileHashes, processedTileHashes, x, y)) {
					return new CorePoint(x, y);
				}
			}
		}

		return null;
	}

	/**
	 * Each call cleans the tiles it returns, so calling it until it returns null drains every
	 * dirty tile in the range.
	 */
	private static CoreRect cleanDirtyScreenTiles(int[][] unprocessedTileHashes, int[][] processedTileHashes, int tileX, int tileY, int tileWidth, int tileHeight) {
		CorePoint firstDirtyScreenTile = cleanFirstDirtyScreenTile(unprocessedTileHashes, processedTileHashes, tileX, tileY, tileWidth, tileHeight);
		if (firstDirtyScreenTile == null) {
			return null;
		}

		return cleanDirtyScreenTiles(
			unprocessedTileHashes,
			processedTileHashes,
			tileX,
			tileY,
			tileWidth,
			tileHeight,
			firstDirtyScreenTile.x,
			firstDirtyScreenTile.y);
	}

	/**
	 * Grows a rectangle from the first dirty tile, first rightward and then down by whole rows.
	 * Example: dirty tiles three wide in rows 0 and 1, but only two in row 2, give a 3x2
	 * rectangle; row 2's tiles wait for a later call.
	 */
	private static CoreRect cleanDirtyScreenTiles(int[][] unprocessedTileHashes, int[][] processedTileHashes, int tileX, int tileY, int tileWidth, int tileHeight, int firstTileX, int firstTileY) {
		int width = 1;
		int height = 1;

		int maxWidth = Constants.MaxTilesWidth;
		int maxTileCount = Constants.MaxTilesPerCapture;

		while (
			width < maxWidth &&
			width < maxTileCount &&
			(firstTileX + width < tileX + tileWidth) &&
			cleanScreenTile(unprocessedTileHashes, processedTileHashes, firstTileX + width, firstTileY)) {
			++width;
		}

		// A row is added only if all of its tiles under the current width are dirty and the total
		// stays within MaxTilesPerCapture.
		while (width * (height + 1) <= maxTileCount &&
			(firstTileY + height < tileY + tileHeight) &&
			areScreenTilesDirty(unprocessedTileHashes, processedTileHashes, firstTileX, firstTileY + height, width, 1)) {
			cleanScreenTiles(unprocessedTileHashes, processedTileHashes, firstTileX, firstTileY + height, width, 1);
			++height;
		}

		return new CoreRect(firstTileX, firstTileY, width, height);
	}

	/**
	 * Folds each pixel into its tile's hash as h ^= (h << 5) + pixel + (h >> 2), walking the
	 * bitmap row by row and tile by tile. Rows are read left to right, so the bitmap must start on
	 * a tile boundary.
	 */
	private static void hashTiles(int[][] tileHashes, BitmapData captureData, CoreRect captureTiles, int tileSize, int hashSeed) {
		int tilesRight = captureTiles.x + captureTiles.width;
		int tilesBottom = captureTiles.y + captureTiles.height;

		// Calculate the width of each tile column, to make sure the last one on the right has its true width
		int[] tileDataWidths = new int[captureTiles.width];

		int captureHeight = captureData.getHeight();

		for (int x = 0; x < captureTiles.width; ++x) {
			tileDataWidths[x] = tileSize;

			if (x == captureTiles.width - 1) {
				// Example: a capture 1000 pixels wide covers 32 columns, and the last one is 1000
				// % 32 = 8 pixels wide.
				int extra = captureData.getWidth() % tileSize;
				if (extra != 0) {
					tileDataWidths[x] = extra;
				}
			}
		}

		// Initialize the hash value with the hash seed
		for (int y = captureTiles.y; y < tilesBottom; ++y) {
			for (int x = captureTiles.x; x < tilesRight; ++x) {
				tileHashes[y][x] = hashSeed;
			}
		}

		int tileY = captureTiles.y;

		for (int y = 0; y < captureHeight; ++y) {
			IntArraySegment rowRgbPixelData = captureData.getRowRgbPixelData(y);
			int currentOffset = rowRgbPixelData.offset;

			int tileX = captureTiles.x;
			int i = 0;
			while (tileX < tilesRight) {
				// currentOffset is never reset between tiles, so each tile takes the next run of
				// pixels from the same row.
				for (int j = 0; j < tileDataWidths[i]; ++j) {
					tileHashes[tileY][tileX] ^= (tileHashes[tileY][tileX] << 5) + rowRgbPixelData.array[currentOffset++] + (tileHashes[tileY][tileX] >> 2);
				}

				++tileX;
				++i;
			}

			// Moves to the next tile row after every 32 pixel rows, for example after rows 31 and
			// 63.
			if ((y + 1) % tileSize == 0) {
				++tileY;
			}
		}
	}
}
