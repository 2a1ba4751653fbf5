/*
 * Maps between codec IDs and quality levels, and builds encoder or decoder instances for an ID.
 * getCodecID picks an ID from a quality level and three capability flags. createEncoder and
 * createDecoder build objects only for IDs 0, 1, 3 and 4. Each pairs a grayscale, true-color or
 * web-color screen codec with a deflate stage whose boolean is true for IDs 0 and 1 and false for
 * IDs 3 and 4. Any other ID throws IllegalArgumentException.
 */
package com.ixvara.screenconnect;

import java.util.zip.Deflater;

public class ScreenCodecExtensions
{
    public static ScreenQualityLevel getScreenQualityLevel(int codecID)
    {
        switch (codecID)
        {
            // Unknown IDs fall through to default and read as Low, the same as 0, 4 and 7.
            case 0:
            case 4:
            case 7:
            default:
                return ScreenQualityLevel.Low;

            case 1:
            case 2:
            case 5:
                return ScreenQualityLevel.High;

            case 3:
            case 6:
                return ScreenQualityLevel.Medium;
        }
    }

    /**
     * The cases are tested in order and the first match wins. For example, Medium with fast start
     * off gives 0 whatever the other flags are, while Medium with fast start and differential
     * capture gives 6.
     */
    public static int getCodecID(ScreenQualityLevel qualityLevel, boolean fastScreenStartSupported, boolean trueColorSupported, boolean differentialScreenCaptureSupported)
    {
        // Without fast start, Low and Medium both give ID 0 before the true-color and differential
        // flags are looked at.
        if (!fastScreenStartSupported && (qualityLevel == ScreenQualityLevel.Low || qualityLevel == ScreenQualityLevel.Medium))
        {
            return 0;
        }
        else if (!trueColorSupported && qualityLevel == ScreenQualityLevel.High)
        {
            // High without true color gives 1 regardless of the fast-start and differential flags.
            return 1;
        }
        else if (trueColorSupported && !differentialScreenCaptureSupported && qualityLevel == ScreenQualityLevel.High)
        {
            return 2;
        }
        else if (fastScreenStartSupported && !differentialScreenCaptureSupported && qualityLevel == ScreenQualityLevel.Medium)
        {
            return 3;
        }
        else if (fastScreenStartSupported && !differentialScreenCaptureSupported && qualityLevel == ScreenQualityLevel.Low)
        {
            return 4;
        }
        else if (trueColorSupported && differentialScreenCaptureSupported && qualityLevel == ScreenQualityLevel.High)
        {
            return 5;
        }
        else if (fastScreenStartSupported && differentialScreenCaptureSupported && qualityLevel == ScreenQualityLevel.Medium)
        {
            return 6;
        }
        else if (fastScreenStartSupported && differentialScreenCaptureSupported && qualityLevel == ScreenQualityLevel.Low)
        {
            return 7;
        }
        else
        {
            // Every flag combination for Low, Medium and High returns earlier, so this is reached
            // only for another quality value, such as null.
            throw new IllegalArgumentException();
        }
    }

    public static ScreenCodec createEncoder(BufferStream.Listener listener, int codecID)
    {
        switch (codecID)
        {
            case 0:
                // IDs 0 and 4 both use the grayscale encoder and differ only in the deflate
                // stage's third argument, which is true here and false for 4.
                return new GrayscaleScreenEncoder(listener, new DeflateEncoder(Deflater.DEFAULT_COMPRESSION, Deflater.DEFAULT_STRATEGY, true));

            case 1:
                return new TrueColorScreenEncoder(listener, new DeflateEncoder(Deflater.DEFAULT_COMPRESSION, Deflater.DEFAULT_STRATEGY, true));

            case 2:
                throw new IllegalArgumentException();

            case 3:
                return new WebColorScreenEncoder(listener, new DeflateEncoder(Deflater.DEFAULT_COMPRESSION, Deflater.DEFAULT_STRATEGY, false));

            case 4:
                return new GrayscaleScreenEncoder(listener, new DeflateEncoder(Deflater.DEFAULT_COMPRESSION, Deflater.DEFAULT_STRATEGY, false));

            case 5:
                throw new IllegalArgumentException();

            case 6:
                throw new IllegalArgumentException();

            case 7:
                throw new IllegalArgumentException();

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Mirrors createEncoder case by case, so an ID yields the matching screen decoder and the same
     * deflate boolean as its encoder.
     */
    public static ScreenCodec createDecoder(BufferStream.Listener bufferStreamListener, int codecID)
    {
        switch (codecID)
        {
            case 0:
                return new GrayscaleScreenDecoder(bufferStreamListener, new DeflateDecoder(true));

            case 1:
                return new TrueColorScreenDecoder(bufferStreamListener, new DeflateDecoder(true));

            case 2:
                throw new IllegalArgumentException();

            case 3:
                return new WebColorScreenDecoder(bufferStreamListener, new DeflateDecoder(false));

            case 4:
                return new GrayscaleScreenDecoder(bufferStreamListener, new DeflateDecoder(false));

            case 5:
                throw new IllegalArgumentException();

            case 6:
                throw new IllegalArgumentException();

            case 7:
                throw new IllegalArgumentException();

            default:
                throw new IllegalArgumentException();
        }
    }
}
