/*
 * Stand-in for a sound card, which the machines this runs on lack: a Java Sound MixerProvider,
 * registered in the stubs jar's META-INF/services, so it is there only when a client is started
 * with the stubs jar on its class path.
 * <ul>
 * <li>Each WAV file named by the system property {@code stubs.sound.captureFiles} (a list
 * separated by the path separator) is one capture device, named after the file; its line reads the
 * file's PCM, converted by Java Sound to the format the line is opened in, at the pace of that
 * format, and silence once the file has been read.</li>
 * <li>Where the system property {@code stubs.sound.playbackFile} names a file, one playback device
 * plays what its line is given at the pace of the line's format, writing each played byte to that
 * WAV file: the first line opened in the process starts it anew, later ones add to it.</li>
 * </ul>
 */
package com.ixvara.screenconnect.stubs;

import com.ixvara.screenconnect.Extensions;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SoundDeviceStub extends MixerProvider {
    public static final String CAPTURE_FILES_PROPERTY = "stubs.sound.captureFiles";
    public static final String PLAYBACK_FILE_PROPERTY = "stubs.sound.playbackFile";

    private static final AudioFormat.Encoding[] ENCODINGS = { AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED };

    // Java Sound compares mixer infos by identity and makes a new provider on every call, so each
    // device is made once per process; the settings are read on every call.
    private static final Map<String, StubMixer> mixers = new HashMap<String, StubMixer>();

    private static synchronized List<StubMixer> getMixers() {
        List<StubMixer> current = new ArrayList<StubMixer>();
        for (String path : System.getProperty(CAPTURE_FILES_PROPERTY, "").split(File.pathSeparator)) {
            if (!path.isEmpty()) {
                File file = new File(path);
                current.add(mixers.computeIfAbsent("capture " + file,
                    key -> new StubMixer(file.getName(), "Capture from " + file, TargetDataLine.class, file)));
            }
        }
        String playbackFile = System.getProperty(PLAYBACK_FILE_PROPERTY, "");
        if (!playbackFile.isEmpty()) {
            File file = new File(playbackFile);
            current.add(mixers.computeIfAbsent("playback " + file,
                key -> new StubMixer("Playback", "Playback to " + file, SourceDataLine.class, file)));
        }
        return current;
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        List<Mixer.Info> infos = new ArrayList<Mixer.Info>();
        for (StubMixer mixer : getMixers()) {
            infos.add(mixer.getMixerInfo());
        }
        return infos.toArray(new Mixer.Info[0]);
    }

    @Override
    public Mixer getMixer(final Mixer.Info info) {
        // The default mixer (info null) is the first one, as with the platform's devices.
        for (StubMixer mixer : getMixers()) {
            if (info == null || mixer.getMixerInfo() == info) {
                return mixer;
            }
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    /**
     * What the devices and their lines share: no controls, no line events.
     */
    private abstract static class PlainLine implements Line {
        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(final Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(final Control.Type control) {
            throw new IllegalArgumentException("Control not supported: " + control);
        }

        @Override
        public void addLineListener(final LineListener listener) {
        }

        @Override
        public void removeLineListener(final LineListener listener) {
        }
    }

    /**
     * One device with one kind of data line (capture or playback) over one file.
     */
    private static class StubMixer extends PlainLine implements Mixer {
        private final Mixer.Info mixerInfo;
        private final DataLine.Info lineInfo;
        private final File file;
        // Set once a playback line has emptied the file; lines opened later in the process add to it.
        private boolean fileStarted;

        StubMixer(final String name, final String description, final Class<? extends DataLine> lineClass, final File file) {
            this.mixerInfo = new Mixer.Info(name, "stubs", description, "1.0") {
            };
            // Any PCM format: capture converts the file to it, playback writes it as it is.
            List<AudioFormat> formats = new ArrayList<AudioFormat>();
            for (AudioFormat.Encoding encoding : ENCODINGS) {
                formats.add(new AudioFormat(encoding, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));
            }
            this.lineInfo = new DataLine.Info(lineClass, formats.toArray(new AudioFormat[0]),
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
            this.file = file;
        }

        @Override
        public Mixer.Info getMixerInfo() {
            return mixerInfo;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return lineInfo.getLineClass() == SourceDataLine.class ? new Line.Info[] { lineInfo } : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return lineInfo.getLineClass() == TargetDataLine.class ? new Line.Info[] { lineInfo } : new Line.Info[0];
        }

        @Override
        public Line.Info[] getSourceLineInfo(final Line.Info info) {
            return info.matches(lineInfo) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(final Line.Info info) {
            return info.matches(lineInfo) ? getTargetLineInfo() : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(final Line.Info info) {
            return info.matches(lineInfo);
        }

        @Override
        public Line getLine(final Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Line not supported: " + info);
            }
            return lineInfo.getLineClass() == TargetDataLine.class ? new CaptureLine(lineInfo, file) : new PlaybackLine(lineInfo, this);
        }

        @Override
        public int getMaxLines(final Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(final Line[] lines, final boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        @Override
        public void unsynchronize(final Line[] lines) {
        }

        @Override
        public boolean isSynchronizationSupported(final Line[] lines, final boolean maintainSync) {
            return false;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isOpen() {
            return true;
        }
    }

    /**
     * What both lines share: the format, the buffer size, and a clock that runs while the line is
     * started and tells how many frames are due by now.
     */
    private abstract static class StubLine extends PlainLine implements DataLine {
        private final DataLine.Info info;
        protected final File file;
        protected AudioFormat format;
        protected int bufferSize;
        protected boolean open;
        private boolean running;
        private long startNanos;
        private long framesDueAtStart;

        StubLine(final DataLine.Info info, final File file) {
            this.info = info;
            this.file = file;
        }

        public void open(final AudioFormat format) throws LineUnavailableException {
            // Half a second, as the platform's lines have by default.
            open(format, format.getFrameSize() * Math.round(format.getFrameRate() / 2));
        }

        public synchronized void open(final AudioFormat format, final int bufferSize) throws LineUnavailableException {
            if (open) {
                return;
            }
            this.format = format;
            this.bufferSize = bufferSize - bufferSize % format.getFrameSize();
            try {
                openFile();
            } catch (Exception e) {
                throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
            }
            open = true;
        }

        protected abstract void openFile() throws Exception;

        protected abstract void closeFile() throws IOException;

        @Override
        public void open() {
            throw new UnsupportedOperationException("A data line is opened with a format");
        }

        @Override
        public synchronized void close() {
            if (open) {
                stop();
                open = false;
                try {
                    closeFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                notifyAll();
            }
        }

        @Override
        public synchronized void start() {
            if (open && !running) {
                running = true;
                startNanos = System.nanoTime();
                notifyAll();
            }
        }

        @Override
        public synchronized void stop() {
            if (running) {
                framesDueAtStart = framesDue();
                running = false;
                notifyAll();
            }
        }

        /**
         * Frames the clock has counted while the line was started.
         */
        protected synchronized long framesDue() {
            if (!running) {
                return framesDueAtStart;
            }
            return framesDueAtStart + (long) ((System.nanoTime() - startNanos) * (double) format.getFrameRate() / 1e9);
        }

        /**
         * Restarts the clock's count at the given frame, where the line had nothing to give or play.
         */
        protected synchronized void resetFramesDue(final long frames) {
            framesDueAtStart = frames;
            startNanos = System.nanoTime();
        }

        @Override
        public synchronized boolean isRunning() {
            return running;
        }

        @Override
        public boolean isActive() {
            return isRunning();
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public int getBufferSize() {
            return bufferSize;
        }

        @Override
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        @Override
        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        @Override
        public synchronized boolean isOpen() {
            return open;
        }

        @Override
        public Line.Info getLineInfo() {
            return info;
        }
    }

    /**
     * Capture: the frames due by the clock are the frames captured, the file's and then silence,
     * as a microphone in a quiet room gives; what is not read within the buffer's length is lost.
     */
    private static class CaptureLine extends StubLine implements TargetDataLine {
        private AudioInputStream stream;
        private long framesRead;
        private boolean endOfFile;

        CaptureLine(final DataLine.Info info, final File file) {
            super(info, file);
        }

        @Override
        protected void openFile() throws Exception {
            AudioInputStream fileStream = AudioSystem.getAudioInputStream(file);
            stream = AudioSystem.getAudioInputStream(format, fileStream);
        }

        @Override
        protected void closeFile() throws IOException {
            stream.close();
        }

        @Override
        public synchronized int available() {
            if (!open) {
                return 0;
            }
            long bufferFrames = bufferSize / format.getFrameSize();
            long frames = framesDue() - framesRead;
            if (frames > bufferFrames) {
                // Overrun: the oldest frames are dropped.
                byte[] lost = new byte[(int) (frames - bufferFrames) * format.getFrameSize()];
                take(lost, 0, lost.length);
                frames = bufferFrames;
            }
            return (int) frames * format.getFrameSize();
        }

        @Override
        public synchronized int read(final byte[] b, final int off, final int len) {
            int count = len - len % format.getFrameSize();
            int done = 0;
            // Blocks until the clock has counted the frames asked for, as a platform line does.
            while (done < count && open) {
                int ready = Math.min(available(), count - done);
                if (ready == 0) {
                    if (!isRunning()) {
                        break;
                    }
                    Extensions.waitQuietly(this, 5);
                    continue;
                }
                take(b, off + done, ready);
                done += ready;
            }
            return done;
        }

        /**
         * The next frames of the file, or silence after its end.
         */
        private void take(final byte[] b, final int off, final int len) {
            int done = 0;
            while (!endOfFile && done < len) {
                try {
                    int n = stream.read(b, off + done, len - done);
                    if (n < 0) {
                        endOfFile = true;
                    } else {
                        done += n;
                    }
                } catch (IOException e) {
                    endOfFile = true;
                }
            }
            Arrays.fill(b, off + done, off + len, (byte) 0);
            if (format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED) {
                // Unsigned silence is the middle value: the high byte of each sample is 0x80.
                int sampleBytes = format.getSampleSizeInBits() / 8;
                for (int i = off + done + (format.isBigEndian() ? 0 : sampleBytes - 1); i < off + len; i += sampleBytes) {
                    b[i] = (byte) 0x80;
                }
            }
            framesRead += len / format.getFrameSize();
        }

        @Override
        public synchronized long getLongFramePosition() {
            return framesRead;
        }

        @Override
        public void drain() {
        }

        @Override
        public void flush() {
        }
    }

    /**
     * Playback: a thread takes from the buffer what the clock says has been played and appends it
     * to the WAV file, whose header tells the length so far.
     */
    private static class PlaybackLine extends StubLine implements SourceDataLine {
        private RandomAccessFile output;
        private byte[] buffer;
        private int bufferStart;
        private int bufferCount;
        private long framesPlayed;
        private long dataLength;

        private final StubMixer mixer;

        PlaybackLine(final DataLine.Info info, final StubMixer mixer) {
            super(info, mixer.file);
            this.mixer = mixer;
        }

        @Override
        protected void openFile() throws IOException {
            buffer = new byte[bufferSize];
            output = new RandomAccessFile(file, "rw");
            synchronized (mixer) {
                if (mixer.fileStarted) {
                    dataLength = Math.max(0, output.length() - 44);
                } else {
                    output.setLength(0);
                    mixer.fileStarted = true;
                }
            }
            writeHeader();
            Thread player = new Thread(this::play, "SoundDeviceStubPlayback");
            player.setDaemon(true);
            player.start();
        }

        @Override
        protected void closeFile() throws IOException {
            output.close();
        }

        private void writeHeader() throws IOException {
            int channels = format.getChannels();
            int sampleRate = Math.round(format.getSampleRate());
            int bytesPerSample = format.getSampleSizeInBits() / 8;
            output.seek(0);
            output.writeBytes("RIFF");
            output.writeInt(Integer.reverseBytes((int) (36 + dataLength)));
            output.writeBytes("WAVEfmt ");
            output.writeInt(Integer.reverseBytes(16));
            output.writeShort(Short.reverseBytes((short) 1));
            output.writeShort(Short.reverseBytes((short) channels));
            output.writeInt(Integer.reverseBytes(sampleRate));
            output.writeInt(Integer.reverseBytes(sampleRate * channels * bytesPerSample));
            output.writeShort(Short.reverseBytes((short) (channels * bytesPerSample)));
            output.writeShort(Short.reverseBytes((short) format.getSampleSizeInBits()));
            output.writeBytes("data");
            output.writeInt(Integer.reverseBytes((int) dataLength));
        }

        private synchronized void play() {
            while (open) {
                int frameSize = format.getFrameSize();
                int frames = (int) Math.min(framesDue() - framesPlayed, bufferCount / frameSize);
                if (frames > 0) {
                    int count = frames * frameSize;
                    try {
                        for (int done = 0; done < count; ) {
                            int n = Math.min(count - done, buffer.length - bufferStart);
                            output.seek(44 + dataLength);
                            output.write(buffer, bufferStart, n);
                            dataLength += n;
                            bufferStart = (bufferStart + n) % buffer.length;
                            done += n;
                        }
                        writeHeader();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bufferCount -= count;
                    framesPlayed += frames;
                    notifyAll();
                } else if (bufferCount == 0 && isRunning()) {
                    // Underrun: the clock goes on from here once data comes again.
                    resetFramesDue(framesPlayed);
                }
                Extensions.waitQuietly(this, 10);
            }
        }

        @Override
        public synchronized int write(final byte[] b, final int off, final int len) {
            int count = len - len % format.getFrameSize();
            int done = 0;
            // Blocks while the buffer is full and the line plays; a stopped or closed line takes no
            // more than its buffer holds.
            while (done < count && open) {
                int free = buffer.length - bufferCount;
                if (free == 0) {
                    if (!isRunning()) {
                        break;
                    }
                    Extensions.waitQuietly(this, 10);
                    continue;
                }
                int n = Math.min(Math.min(free, count - done), buffer.length - (bufferStart + bufferCount) % buffer.length);
                System.arraycopy(b, off + done, buffer, (bufferStart + bufferCount) % buffer.length, n);
                bufferCount += n;
                done += n;
            }
            return done;
        }

        @Override
        public synchronized int available() {
            return open ? buffer.length - bufferCount : 0;
        }

        @Override
        public synchronized void drain() {
            while (open && bufferCount != 0) {
                Extensions.waitQuietly(this, 10);
            }
        }

        @Override
        public synchronized void flush() {
            bufferCount = 0;
            notifyAll();
        }

        @Override
        public synchronized long getLongFramePosition() {
            return framesPlayed;
        }
    }
}
