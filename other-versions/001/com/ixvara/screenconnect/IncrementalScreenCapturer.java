package com.ixvara.screenconnect;

import java.util.HashMap;

    public abstract class IncrementalScreenCapturer extends ScreenCapturer
    {
        int minFrameIntervalMilliseconds;
        int maxFrameIntervalMilliseconds;
        int frameDelayMultiple;
        
        public IncrementalScreenCapturer(MessagePreparerListener messagePreparerListener, WaitChecker waitChecker, int minFrameIntervalMilliseconds, int maxFrameIntervalMilliseconds, int frameDelayMultiple)
        {
            super(messagePreparerListener, waitChecker);
            this.minFrameIntervalMilliseconds = minFrameIntervalMilliseconds;
            this.maxFrameIntervalMilliseconds = maxFrameIntervalMilliseconds;
            this.frameDelayMultiple = frameDelayMultiple;
        }
        
        protected abstract MonitorManager[] createMonitorManagers() throws Throwable;

        @Override
        protected void run(HashMap<Integer, ScreenCodec> codecs) throws Throwable
        {
            MonitorManager[] monitorManagers = createMonitorManagers();
            try
            {
                while (!isStopping())
                {
                    CoreRect[] monitorNativeBounds = new CoreRect[monitorManagers.length];
                    CoreRect[] monitorBounds = new CoreRect[monitorManagers.length];
                    CoreRect[] monitorTiles = new CoreRect[monitorManagers.length];
                    int[][][] currentHashes = new int[monitorManagers.length][][];
                    // These are rebuilt on each layout pass with all-zero sent hashes, so the
                    // first frame after a monitor change sends the full viewport again.
                    int[][][] sentHashes = new int[monitorManagers.length][][];

                    CoreRect virtualBounds = new CoreRect();
                    for (int i = 0; i < monitorManagers.length; i++)
                    {
                        monitorNativeBounds[i] = monitorManagers[i].calculateMonitorNativeBounds();
                        virtualBounds = virtualBounds.union(monitorNativeBounds[i]);
                    }

                    for (int i = 0; i < monitorManagers.length; i++)
                    {
                        // Shifting by the virtual origin puts every monitor in non-negative
                        // coordinates relative to the desktop's top-left corner.
                        monitorBounds[i] = monitorNativeBounds[i].offset(-virtualBounds.x, -virtualBounds.y);
                        monitorTiles[i] = getTilesFromBounds(new CoreRect(0, 0, monitorBounds[i].width, monitorBounds[i].height), Constants.TileSize);
                        currentHashes[i] = new int[monitorTiles[i].height][monitorTiles[i].width];
                        sentHashes[i] = new int[monitorTiles[i].height][monitorTiles[i].width];
                    }

                    Messages.DesktopSizeMessage2 desktopSizeMessage = new Messages.DesktopSizeMessage2();
                    desktopSizeMessage.size = virtualBounds.getSize();
                    desktopSizeMessage.monitorVirtualBounds = monitorBounds;
                    messageReady(desktopSizeMessage);
                    // The viewport starts as the whole desktop. The loop below reads it fresh each
                    // frame, so it may later be narrowed.
                    setViewport(new CoreRect(0, 0, desktopSizeMessage.size.width, desktopSizeMessage.size.height));

                    try
                    {
                        while (!isStopping())
                        {
                            int codecID = getCodecID();
                            CoreRect viewport = getViewport();

                            // With nothing visible, or when told to wait, the loop polls in 10 ms
                            // steps and skips capture.
                            if (viewport == null || viewport.isEmpty() || shouldWait())
                                waitUnlessSignaled(10);
                            else
                            {
                                long frameStart = System.currentTimeMillis();

                                for (int i = 0; i < monitorManagers.length; i++)
                                {
                                    CoreRect monitorViewport = viewport.intersection(monitorBounds[i]);
                                    if (!monitorViewport.isEmpty())
                                    {
                                        CoreRect monitorViewportTiles = getTilesFromBounds(monitorViewport.offset(-monitorBounds[i].x, -monitorBounds[i].y), Constants.TileSize);
                                        CoreRect monitorViewportNativeBounds = getBoundsFromTiles(monitorViewportTiles, Constants.TileSize, monitorNativeBounds[i].getSize());

                                        Blittable blittable = monitorManagers[i].captureMonitor(monitorViewportNativeBounds);
                                        // The bitmap data is used only for hashing and released
                                        // before encoding. Encoding reads from the blittable
                                        // itself.
                                        BitmapData bitmapData = blittable.acquireBitmapData(monitorViewportNativeBounds);
                                        try
                                        {
                                            hashTiles(currentHashes[i], bitmapData, monitorViewportTiles, Constants.TileSize, codecID);
                                        }
                                        finally
                                        {
                                            blittable.releaseBitmapData(bitmapData);
                                        }

                                        while (true)
                                        {
                                            // Each pass marks one rectangle of dirty tiles as sent
                                            // and returns it. A null result means every tile in
                                            // the viewport matches its sent hash.
                                            CoreRect tiles = cleanDirtyScreenTiles(currentHashes[i], sentHashes[i], monitorViewportTiles.x, monitorViewportTiles.y, monitorViewportTiles.width, monitorViewportTiles.height);
                                            if (tiles == null)
                                                break;
                                            CoreRect bounds = getBoundsFromTiles(tiles, Constants.TileSize, monitorNativeBounds[i].getSize());
                                            // Bounds are in monitor-native space, and the
                                            // monitor's desktop offset is passed so the encoder
                                            // can place them.
                                            encode(codecs, codecID, blittable, bounds, monitorBounds[i].x, monitorBounds[i].y);
                                        }
                                    }
                                }

                                long frameFinish = System.currentTimeMillis();
                                // The frame interval is the capture time times frameDelayMultiple,
                                // bounded by the min and max intervals. The wait is whatever
                                // remains of that interval after the work. For example, 20 ms of
                                // work with a multiple of 3 and bounds of 50 and 1000 gives an
                                // interval of 60, so the wait is 40 ms.
                                long waitingTime = frameStart + Extensions.getBoundedValue(minFrameIntervalMilliseconds, (frameFinish - frameStart) * frameDelayMultiple, maxFrameIntervalMilliseconds) - frameFinish;
                                if (waitingTime > 0)
                                    waitUnlessSignaled(waitingTime);
                            }
                        }
                    }
                    catch (MonitorInvalidatedException ex)
                    {
                        // monitor layout changed; recalculate bounds and start over
                    }
                }
            }
            finally
            {
                // Managers are closed only when the capturer stops or throws. A layout change
                // reuses the same managers.
                for (MonitorManager monitorManager : monitorManagers)
                    monitorManager.close();
            }
        }

        private static CoreRect getTilesFromBounds(CoreRect bounds, int tileSide)
        {
            // Left and top round toward negative infinity, and right and bottom round toward
            // positive infinity, so the tiles fully cover the bounds. For example, x=-10 with
            // width 50 and tile side 32 gives left -1 and right 2, which is 3 tiles.
            int left = bounds.x >= 0 ? bounds.x / tileSide : -Extensions.divUp(-bounds.x, tileSide);
            int top = bounds.y >= 0 ? bounds.y / tileSide : -Extensions.divUp(-bounds.y, tileSide);
            int right = bounds.x + bounds.width >= 0 ? Extensions.divUp(bounds.x + bounds.width, tileSide) : (bounds.x + bounds.width) / tileSide;
            int bottom = bounds.y + bounds.height >= 0 ? Extensions.divUp(bounds.y + bounds.height, tileSide) : (bounds.y + bounds.height) / tileSide;
            return new CoreRect(left, top, right - left, bottom - top);
        }
        
        private static CoreRect getBoundsFromTiles(CoreRect tiles, int tileSide, CoreSize dimensions)
        {
            int left = tiles.x * tileSide;
            int top = tiles.y * tileSide;
            // The far edges are clamped to the monitor size, so edge tiles may be narrower or
            // shorter than tileSide.
            int right = Math.min(((tiles.x + tiles.width) * tileSide), dimensions.width);
            int bottom = Math.min(((tiles.y + tiles.height) * tileSide), dimensions.height);
            return new CoreRect(left, top, right - left, bottom - top);
        }

        private static boolean areScreenTilesDirty(int[][] currentHashes, int[][] sentHashes, int startX, int startY, int width, int height)
        {
            int finishY = startY + height;
            int finishX = startX + width;
            for (int y = startY; y < finishY; y++)
                for (int x = startX; x < finishX; x++)
                    if (currentHashes[y][x] == sentHashes[y][x])
                        return false;
            return true;
        }

        private static boolean cleanScreenTile(int[][] currentHashes, int[][] sentHashes, int x, int y)
        {
            if (currentHashes[y][x] == sentHashes[y][x])
                return false;
            else
            {
                sentHashes[y][x] = currentHashes[y][x];
                return true;
            }
        }

        /**
         * Copies hashes unconditionally. Callers must already know that these tiles are dirty.
         */
        private static void cleanScreenTiles(int[][] currentHashes, int[][] sentHashes, int startX, int startY, int width, int height)
        {
            int finishY = startY + height;
            int finishX = startX + width;

            for (int y = startY; y < finishY; y++)
                for (int x = startX; x < finishX; x++)
                    sentHashes[y][x] = currentHashes[y][x];
        }

        /**
         * Scans row by row and marks the first dirty tile found as sent, giving the top-left
         * corner for a new rectangle.
         */
        private static CorePoint cleanFirstDirtyScreenTile(int[][] currentHashes, int[][] sentHashes, int startX, int startY, int width, int height)
        {
            int finishY = startY + height;
            int finishX = startX + width;
            for (int y = startY; y < finishY; y++)
                for (int x = startX; x < finishX; x++)
                    if (cleanScreenTile(currentHashes, sentHashes, x, y))
                        return new CorePoint(x, y);
            return null;
        }

        private static CoreRect cleanDirtyScreenTiles(int[][] currentHashes, int[][] sentHashes, int startX, int startY, int width, int height)
        {
            CorePoint firstDirtyTile = cleanFirstDirtyScreenTile(currentHashes, sentHashes, startX, startY, width, height);
            if (firstDirtyTile == null)
                return null;
            else
                return cleanDirtyScreenTiles(currentHashes, sentHashes, startX, startY, width, height, firstDirtyTile.x, firstDirtyTile.y);
        }

        private static CoreRect cleanDirtyScreenTiles(int[][] currentHashes, int[][] sentHashes, int startX, int startY, int width, int height, int x, int y)
        {
            int rectWidth = 1;
            int rectHeight = 1;
            // A run grows rightward only while the neighbouring tiles are dirty, and it is capped
            // at 40 tiles. Each tile is marked sent as soon as it joins the run.
            while (rectWidth < Constants.MaxTilesWidth && rectWidth < Constants.MaxTilesPerCapture && x + rectWidth < startX + width && cleanScreenTile(currentHashes, sentHashes, x + rectWidth, y))
                rectWidth++;
            // Rows are added only when every tile under the run's width is dirty, keeping the
            // total at or below 300 tiles. A 40-wide run can therefore reach 7 rows (280 tiles).
            while (rectWidth * (rectHeight + 1) <= Constants.MaxTilesPerCapture && y + rectHeight < startY + height && areScreenTilesDirty(currentHashes, sentHashes, x, y + rectHeight, rectWidth, 1))
            {
                cleanScreenTiles(currentHashes, sentHashes, x, y + rectHeight, rectWidth, 1);
                rectHeight++;
            }
            return new CoreRect(x, y, rectWidth, rectHeight);
        }

        private static void hashTiles(int[][] hashes, BitmapData bitmapData, CoreRect tiles, int tileSide, int codecID)
        {
            int startX = tiles.x;
            int startY = tiles.y;
            int finishY = tiles.y + tiles.height;
            int finishX = tiles.x + tiles.width;

            // Every tile is tileSide pixels wide except the last column, which takes the remainder
            // of the bitmap width. This relies on the bitmap starting on a tile boundary, as
            // getBoundsFromTiles guarantees.
            int[] widths = new int[tiles.width];
            int height = bitmapData.getHeight();
            for (int i = 0; i < tiles.width; i++)
            {
                widths[i] = tileSide;
                if (i == tiles.width - 1)
                {
                    int extra = bitmapData.getWidth() % tileSide;
                    if (extra != 0)
                        widths[i] = extra;
                }
            }

            // Each hash is seeded with the codec ID, so switching codecs makes every tile differ
            // from its sent hash and resends the whole viewport.
            for (int y = startY; y < finishY; y++)
                for (int x = startX; x < finishX; x++)
                    hashes[y][x] = codecID;

            int y = startY;

            for (int i = 0; i < height; i++)
            {
                IntArraySegment rowSegment = bitmapData.getRowRgbPixelData(i);
                int pixelIndex = rowSegment.offset;
                for (int x = startX, j = 0; x < finishX; x++, j++)
                {
                    for (int column = 0; column < widths[j]; column++)
                        hashes[y][x] ^= (hashes[y][x] << 5) + rowSegment.array[pixelIndex++] + (hashes[y][x] >> 2);
                }

                // After each tileSide pixel rows, hashing moves down one tile row. A short final
                // tile row just ends early.
                if ((i + 1) % tileSide == 0)
                    y++;
            }
        }
    }
