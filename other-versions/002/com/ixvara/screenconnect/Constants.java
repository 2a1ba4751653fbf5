/*
 * Holds fixed values shared across the client: timings, retry limits, capture tile sizes, cipher
 * names and lengths, audio format and silence-detection tuning, and UI defaults. Most are built
 * from a few base values such as ByteSizeBits, MillisecondsPerSecond and
 * ClientTimerIntervalMilliseconds, so changing a base shifts everything derived from it. Several
 * fields run code during class initialization (trace sources, charset and enum lookups, a date
 * format), so a failure there breaks initialization of the whole class.
 */
package com.ixvara.screenconnect;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class Constants
{
	public static final int ByteSizeBits = 8;
	public static final int IntSizeBytes = 32 / ByteSizeBits;

	public static final int MillisecondsPerSecond = 1000;

	public static final int GeneralRetrySleepMilliseconds = 30 * MillisecondsPerSecond;
	public static final int MinRetrySleepMilliseconds = 2 * MillisecondsPerSecond;
	public static final int MaxRetrySleepMilliseconds = 30 * 60 * MillisecondsPerSecond;
	public static final float SuccessiveRetryTimeMultiplier = 1.5F;
	public static final int SuccessfulConnectionThresholdMilliseconds = GeneralRetrySleepMilliseconds;

	public static final int ClientTimerIntervalMilliseconds = 10;

	public static final int ScreenCapturerTileSize = 32;
	public static final int MaxTilesWidth = 40;
	/**
	 * 40 * 3 / 2 = 60 tiles normally, and the maximum below is 60 * 5 = 300. At 32 pixels per
	 * tile, a width of 40 tiles is 1280 pixels.
	 */
	public static final int NormalTilesPerCapture = MaxTilesWidth * 3 / 2;
	public static final int MaxTilesPerCapture = NormalTilesPerCapture * 5;
	public static final int CaptureMaxQueueDepth = 20;

	/**
	 * Five client timer ticks, 50 ms.
	 */
	public static final int CursorIntervalMilliseconds = 5 * ClientTimerIntervalMilliseconds;

	/**
	 * With NoPadding the cipher accepts only input whose length is a whole number of 16-byte AES
	 * blocks, so callers must pad it themselves.
	 */
	public static final String EncryptionAlgorithm = "AES/CBC/NoPadding";
	public static final String HMACAlgorithm = "HmacSHA256";
	/**
	 * Key limits work out to 32 and 16 bytes. The IV below is 16 bytes, one AES block, and
	 * EncryptionRandomLength is 32.
	 */
	public static final int MaxDefinableEncryptionKeyByteLength = 256 / ByteSizeBits;
	public static final int MaxUsableEncryptionKeyByteLength = 128 / ByteSizeBits;

	public static final int MinExplorerWindowRefreshIntervalMilliseconds = 1 * MillisecondsPerSecond;
	public static final int MaxExplorerWindowRefreshIntervalMilliseconds = 2 * MillisecondsPerSecond;

	public static final int DeriveBytesIterations = 100;

	public static final int EncryptionInitializationVectorByteLength = 128 / ByteSizeBits;
	public static final int EncryptionRandomLength = 256 / ByteSizeBits;

	public static final byte[] EmptyByteArray = new byte[] { };

	public static final int StreamBufferSize = 2912;

	public static final int DataMessagePayloadSize = 2896;

	public static final int ClientFlushDelayMilliseconds = ClientTimerIntervalMilliseconds;
	public static final int ClientFlushDelayThresholdMilliseconds = 2;

	public static final int ColorBandCount = 3;

	/**
	 * Red, green and blue weights in that order. They sum to 1, so a weighted sum of 8-bit
	 * channels stays within 0..255.
	 */
	public static final double[] ColorMultipliersRgb = new double[] { 0.30, 0.59, 0.11 };

	/**
	 * Covers bits 20 to 22, exactly the three button flags below; middle uses bit 22 and right
	 * uses bit 21.
	 */
	public static final int MouseButtonMask = 7 << 20;
	public static final int WindowsMouseButtonLeft = 1 << 20;
	public static final int WindowsMouseButtonMiddle = 1 << 22;
	public static final int WindowsMouseButtonRight = 1 << 21;

	/**
	 * 4 * 8 / 2 = 16, so shifting by it moves a value into the upper 16 bits of an int.
	 */
	public static final int KeyLockModifierShiftAmount = IntSizeBytes * ByteSizeBits / 2;

	public static final int NetworkAddressMaxByteLength = 128 / ByteSizeBits;

	public static final boolean AudioCapturerSigned = true;
	/**
	 * The renderer takes unsigned samples while capture produces signed ones. Renderer silence is
	 * therefore Byte.MIN_VALUE, whose bits 0x80 read as 128, the midpoint of unsigned 8-bit audio.
	 */
	public static final boolean AudioRendererSigned = !AudioCapturerSigned;
	public static final byte AudioRendererSilentValue = Byte.MIN_VALUE;

	public static final boolean AudioIsBigEndian = false;

	public static final int AudioChannels = 1;
	public static final int AudioSampleRate = 11025;
	public static final int AudioBytesPerSample = 1;
	public static final int AudioBitsPerSample = AudioBytesPerSample * ByteSizeBits;
	public static final int AudioFrameSizeBytes = AudioChannels * AudioBytesPerSample;
	/**
	 * 11025 * 1 / 1000 truncates to 11, not 11.025, in integer arithmetic.
	 */
	public static final int AudioBytesPerMillisecond = AudioSampleRate * AudioFrameSizeBytes / MillisecondsPerSecond;
	public static final int AudioRenderLineBufferSize = 22000;
	/**
	 * 1 << 7 = 128, the magnitude of the most negative signed 8-bit sample.
	 */
	public static final float AudioMaxSampleAmplitude = 1 << (AudioBitsPerSample - 1);
	public static final int AudioLineBufferLengthMilliseconds = 2 * MillisecondsPerSecond;
	public static final int AudioDeviceCheckIntervalMilliseconds = 4 * MillisecondsPerSecond;
	public static final int AudioLineRendererInactiveMilliseconds = 30 * MillisecondsPerSecond;
	public static final int AudioSegmentMaxLengthMilliseconds = 45;
	/**
	 * 45 * 7 / 9 = 35 ms; the block length below is 35 / 5 = 7 ms.
	 */
	public static final int AudioSegmentMinLengthMilliseconds = AudioSegmentMaxLengthMilliseconds * 7 / 9;
	public static final int AudioSegmentSoundLevelMinBlockLengthMilliseconds = AudioSegmentMinLengthMilliseconds / 5;
	public static final int AudioJitterBufferMilliseconds = 100;
	public static final int AudioDiscontinuitySeparatorMilliseconds = AudioJitterBufferMilliseconds;
	public static final int AudioSilenceLengthThresholdMilliseconds = AudioDiscontinuitySeparatorMilliseconds * 6;
	public static final float AudioDefaultNoiseFloor = 0.15F;
	public static final float AudioNoiseFloorIncreaseProportion = 0.01F;
	public static final float AudioNoiseFloorDecreaseProportion = 0.2F;
	public static final float AudioDefaultNoiseLevelStandardDeviation = AudioDefaultNoiseFloor * 2;
	public static final double AudioSilenceOpenThresholdStandardDeviationMultiplier = 2;
	/**
	 * 2 * 7 / 8 = 1.75 in double arithmetic, below the opening multiplier of 2.
	 */
	public static final double AudioSilenceCloseThresholdStandardDeviationMultiplier = AudioSilenceOpenThresholdStandardDeviationMultiplier * 7 / 8;
	public static final float AudioMinEffectiveNoiseLevelStandardDeviation = 0.03F;
	public static final int AudioSoundLevelSpanMilliseconds = 500;

	public static final float AudioDefaultVolume = 1F;

	public static final UUID EmptyUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

	public static final long VirtualStreamReadTimeoutMilliseconds = 30 * MillisecondsPerSecond;
	public static final int VirtualStreamMinBytesAhead = 1 << 18;
	/**
	 * 1 << 18 is 262,144 bytes; the request amount doubles it to 524,288, shifted as int and then
	 * widened to long.
	 */
	public static final long VirtualStreamRequestBytesAhead = VirtualStreamMinBytesAhead << 1;

	public static final char VirtualFileDirectorySeparator = '/';

	public static final int RequestToolboxTimeoutMilliseconds = 5 * MillisecondsPerSecond;
	public static final int SocketConnectTimeoutMilliseconds = 5 * MillisecondsPerSecond;

	public static final int ClientFlushByteSizeThreshold = 1000;

	public static final String DefaultVersion = "10.0.0.0";

	public static final String WindowsClientFileName = "Elsinore.ScreenConnect.WindowsClient.exe";

	public static final String ProductName = "ScreenConnect";
	public static final String LogSourceName = "SC";

	/**
	 * Ascending from 0.25 to 3, with 1 at index 4. 0.33F widens to a double slightly above 0.33,
	 * and 3F / 2 is exactly 1.5.
	 */
	public static final double[] StandardZoomScales = new double[] { 1D / 4, 0.33F, 1D / 2, 3D / 4, 1D, 3F / 2, 2D, 3D };

	/**
	 * Eleven steps from 0 to 1 in tenths; the float steps widen to double, like 0.33F above.
	 */
	public static final double[] StandardSpeakerVolumes = new double[] { 0D, 0.1F, 0.2F, 0.3F, 0.4F, 0.5F, 0.6F, 0.7F, 0.8F, 0.9F,
			1D };

	public static final CoreSize ScreenPanelDefaultSize = new CoreSize(720, 480);

	/**
	 * CursorMessageProcessor treats this ID as the default cursor, loading it once and reusing it.
	 */
	public static final int DefaultCursorID = 32512;

	public static final int NotifySystemActivityIntervalMillis = 60 * MillisecondsPerSecond;

	public static final String ScreencapContentType = "image/jpeg";
	public static final String ScreencapImageFormatName = "jpg";
	public static final String ScreencapMessageDigestAlgorithmName = "MD5";

	public static final byte[] LANBroadcastAddress = new byte[] { -1, -1, -1, -1 };

	/**
	 * 1000 * 2 / 5 = 400 ms; the wait interval below is 400 / 4 = 100 ms.
	 */
	public static final long ClipboardPollIntervalMillis = MillisecondsPerSecond * 2 / 5;
	public static final long ClipboardGetContentsTimeoutMillis = 5000;
	public static final long ClipboardGetContentsWaitIntervalMillis = ClipboardPollIntervalMillis / 4;

	/**
	 * NORM_PRIORITY is 5, so this is 6.
	 */
	public static final int ThreadPriorityAboveNormal = Thread.NORM_PRIORITY + 1;

	public static final DateFormat TraceTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
	public static final TraceSource ExceptionTraceSource = Extensions.createTraceSource(Exception.class);
	public static final TraceSource DebugTraceSource = Extensions.createTraceSource("Debug");

	/**
	 * US-ASCII is a charset every Java platform must support, so this lookup cannot fail for lack
	 * of it.
	 */
	public static final Charset CharsetASCII = Charset.forName("US-ASCII");

	public static final String RelayUriScheme = "relay";

	public static final int ControlPanelPollMilliseconds = 200;
	
	public static final int PingIntervalMillis = 60 * MillisecondsPerSecond;
	
	/**
	 * The first declared enum constant, so reordering AnnotationTool changes the default.
	 */
	public static final Services.AnnotationTool DefaultAnnotationTool = Services.AnnotationTool.values()[0];
	
	public static final int DefaultAnnotationStrokeThickness = Services.AnnotationStrokeThickness.Medium.getNumPixels();
	
	public static final long FastUserSwitchingCheckIntervalMilliseconds = 5000L;
	
	public static final int LinuxMaxCapturePixels = 300000;
	
	public static final String MacWallpaperPicturePropertyName = "picture";
	
	public static final String MacWallpaperPictureRotationPropertyName = "picture rotation";
	
	public static final String MacBlankWallpaperPicturePath = "/Library/Desktop Pictures/Solid Colors/Solid Aqua Blue.png";
	
	public static final String MacBlankWallpaperPictureRotation = "0";
	
	public static final long MacSetWallpaperPropertyTimeoutMilliseconds = 2000L;
	
	public static final TraceSource MacWallpaperTraceSource = Extensions.createTraceSource("Wallpaper");

	public static final String MacLogFileName = "screenconnect.log";
}
