package com.ixvara.screenconnect;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

@CaptureStateDependent
public abstract class SoundRenderer extends ThreadQueue<Messages.SoundMessage> {

    Inflater inflater;
    long frameWrittenCount;

    public SoundRenderer() {
        super(Thread.NORM_PRIORITY, false);
    }

    @Override
    protected void onStarting() {
        super.onStarting();

        // The last run's inflater is ended before the new run's is made.
        if (inflater != null)
            inflater.end();
        inflater = new Inflater();
        frameWrittenCount = 0;
    }

    @Override
    protected void processItem(Messages.SoundMessage item) throws Exception {
        if (item.segmentPosition != 0) {
            writeItem(item);
        } else {
            long millisLeftToPlay = getMillisLeftToPlay();
            if (millisLeftToPlay > Constants.AudioBufferMinimumMilliseconds) {
                // We have more data than would be in a new buffer, so write the message.
                writeItem(item);
            } else {
                if (millisLeftToPlay > 0) {
                    // We don't have a full buffer of data left to play.  Have one buffer
                    // cycle; with luck, no data will be lost.  Data may be lost if we've
                    // been far behind and the client surprisingly sent a lot of data all at
                    // once, or, less likely, if the message pump has completely stalled for
                    // the entire buffer duration.
                    drain(frameWrittenCount);
                }

                long holdItemTimeLimit = System.currentTimeMillis() + Constants.AudioBufferWaitMilliseconds;
                stop();
                do {
                    writeItem(item);
                } while (getMillisLeftToPlay() <= Constants.AudioBufferMinimumMilliseconds
                        && (item = dequeueItem(holdItemTimeLimit)) != null);

                start();
            }
        }
    }

    private long getMillisLeftToPlay() {
        return (frameWrittenCount - getFramePosition()) * Constants.MillisecondsPerSecond / Constants.AudioSampleRate;
    }

    private void writeItem(Messages.SoundMessage item) throws DataFormatException {
        byte[] soundData;
        if (item.frameCount != 0) {
            soundData = new byte[item.frameCount * Constants.AudioFrameSizeBytes];
            inflater.setInput(item.frameData.buffer, item.frameData.offset, item.frameData.count);
            if (inflater.inflate(soundData, 0, soundData.length) != soundData.length) {
                throw new IllegalStateException();
            }
        } else {
            soundData = new byte[0];
        }

        write(soundData, 0, soundData.length);
        frameWrittenCount += item.frameCount;
    }

    protected abstract void start();

    protected abstract void stop();

    protected abstract void drain(long frameWrittenCount);

    protected abstract void write(byte[] buffer, int offset, int length);

    protected abstract long getFramePosition();

}
