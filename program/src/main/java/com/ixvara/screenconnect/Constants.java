/*
 * Fixed values shared across the program: timing intervals, tile and capture limits, cipher and
 * key sizes, stream and audio buffer sizes, the virtual file transfer window, zoom scales, mouse
 * button masks and the shared exception trace source.
 */
package com.ixvara.screenconnect;

import java.util.UUID;

public class Constants
    {
    public static final int ByteSizeBits = 8;
    public static final int IntSizeBytes = 4;
    public static final int GeneralRetrySleepMilliseconds = 30000;
    public static final int MinRetrySleepMilliseconds = 2000;
    /**
     * Retry sleeps range from 2000 ms up to 1800000 ms, which is 30 minutes.
     */
    public static final int MaxRetrySleepMilliseconds = 1800000;
    public static final float SuccessiveRetryTimeMultiplier = 1.5f;
    public static final int SuccessfulConnectionThresholdMilliseconds = 30000;
    public static final int ClientTimerIntervalMilliseconds = 10;
    public static final int TileSize = 32;
    /**
     * 40 tiles of size 32 span 1280.
     */
    public static final int MaxTilesWidth = 40;
    public static final int NormalTilesPerCapture = 60;
    public static final int MaxTilesPerCapture = 300;

    public static final int CaptureMaxQueueDepth = 20;
    public static final int CursorIntervalMilliseconds = 50;
    /**
     * NoPadding is why the block streams pad the final block with zeros themselves.
     */
    public static final String EncryptionAlgorithm = "AES/CBC/NoPadding";
    public static final String HMACAlgorithm = "HmacSHA256";
    /**
     * createCipher keeps only the first MaxUsableEncryptionKeyByteLength bytes of a key up to this
     * length, and deriveKeys produces keys of the usable length.
     */
    public static final int MaxDefinableEncryptionKeyByteLength = 32;
    /**
     * Only this many key bytes are used, although up to 32 may be supplied.
     */
    public static final int MaxUsableEncryptionKeyByteLength = 16;
    public static final int MinExplorerWindowRefreshIntervalMilliseconds = 1000;
    public static final int MaxExplorerWindowRefreshIntervalMilliseconds = 2000;
    /**
     * deriveKeys runs this many HMAC rounds for each derived block.
     */
    public static final int DeriveBytesIterations = 100;
    /**
     * 16 bytes is one AES block, as CBC requires of its initialization vector.
     */
    public static final int EncryptionInitializationVectorByteLength = 16;
    public static final int EncryptionRandomLength = 32;
    public static final int FileActionTransfer = 0;
    public static final int FileActionRun = 1;
    public static final int FileActionRunSilentElevated = 2;

    /**
     * A shared zero-length array; having no elements, it cannot be altered.
     */
    public static final byte[] EmptyByteArray = new byte[0];
    public static final int StreamBufferSize = 1456;
    /**
     * The 3 bytes taken from StreamBufferSize leave room for a message header, giving 1453 bytes.
     */
    public static final int DataMessagePayloadSize = StreamBufferSize - 3;

    public static final int ClientFlushDelayMilliseconds = 10;

    public static final int ColorBandCount = 3;
    /**
     * Weights for red, green and blue that sum to 1.00, so a weighted sum of three equal channel
     * values keeps that value.
     */
    public static final double[] ColorMultipliersRgb = new double[] { .30d, .59d, .11d };

    /**
     * 0x700000 is the three button values 0x100000, 0x200000 and 0x400000 combined, so masking
     * keeps only button bits.
     */
    public static final int MouseButtonMask = 0x700000;
    public static final int WindowsMouseButtonLeft = 0x100000;
    public static final int WindowsMouseButtonMiddle = 0x400000;
    public static final int WindowsMouseButtonRight = 0x200000;

    /**
     * At 11025 one-byte frames a second, 750 ms is about 8269 bytes and 200 ms is 2205.
     */
    public static final int AudioBufferWaitMilliseconds = 500;
    public static final int AudioBufferMinimumMilliseconds = 750;
    public static final int AudioBufferLengthMilliseconds = 8000;
    public static final int AudioContiguousMilliseconds = 200;
    public static final int AudioChannels = 1;
    public static final int AudioSampleRate = 11025;
    public static final int AudioBitsPerSample = 8;
    /**
     * 1 channel at 8 bits a sample gives 1 byte a frame.
     */
    public static final int AudioFrameSizeBytes = AudioChannels * AudioBitsPerSample / ByteSizeBits;
    /**
     * This gives 11025 * 1 * 8000 / 1000 = 88200 bytes. It uses MillisecondsPerSecond before that
     * constant's declaration; this works because it is a compile-time constant.
     */
    public static final int AudioBufferSize = AudioSampleRate * AudioFrameSizeBytes * AudioBufferLengthMilliseconds / Constants.MillisecondsPerSecond;
    public static final int MillisecondsPerSecond = 1000;

    public static final UUID EmptyUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
    public static final int VirtualFileBlockSize = 50000;
    public static final long VirtualFileReadTimeoutMilliseconds = 10000;
    /**
     * Two blocks of 50000 bytes, 100000 in all.
     */
    public static final int VirtualFileMinBytesAhead = VirtualFileBlockSize * 2;
    /**
     * This gives 200000 bytes, which is four blocks.
     */
    public static final long VirtualFileRequestBytesAhead = VirtualFileMinBytesAhead * 2;
    public static final char VirtualFileDirectorySeparator = '/';
    public static final int RequestToolboxTimeoutMilliseconds = 5000;
    /**
     * Extensions.connect uses this as the connect timeout for both direct and proxy connections.
     */
    public static final int SocketConnectTimeoutMilliseconds = 5000;
    public static final int ClientFlushByteSizeThreshold = 1000;
    public static final String DefaultVersion = "10.0.0.0";
    public static final String WindowsClientFileName = "Elsinore.ScreenConnect.WindowsClient.exe";

    public static final String ProductName = "ScreenConnect";
    public static final String LogSourceName = "SC";

    /**
     * Eight zoom factors in rising order, from a quarter up to three times.
     */
    public static final double[] StandardZoomScales = new double[]{
        0.25, 0.33f, 0.5, 0.75, 1, 1.5, 2, 3
    };

    public static final CoreSize ScreenPanelDefaultSize = new CoreSize(720, 480);

    public static final int DefaultCursorID = 32512;

    public static final int NotifySystemActivityIntervalMillis = 60000;

    public static final String ScreencapContentType = "image/jpeg";
    public static final String ScreencapImageFormatName = "jpg";
    public static final String ScreencapMessageDigestAlgorithmName = "MD5";

    public static final byte[] LANBroadcastAddress = new byte[] {
        (byte)255,
        (byte)255,
        (byte)255,
        (byte)255
        };

    /**
     * A 5000 ms limit in 100 ms steps allows 50 steps.
     */
    public static final long ClipboardPollIntervalMillis = 400;
    public static final long ClipboardGetContentsTimeoutMillis = 5000;
    public static final long ClipboardGetContentsWaitIntervalMillis = 100;

    /**
     * Built by Extensions.createTraceSource from Exception.class, so its name is
     * java.lang.Exception; ThreadRunner and Extensions.closeQuietly trace swallowed exceptions
     * through it.
     */
    public static final TraceSource ExceptionTraceSource = Extensions.createTraceSource(Exception.class);
    }
