package com.ixvara.screenconnect.stubs;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

/**
 * Test helper: the relay stand-in, and a guest and a host started as their own java processes
 * through the program's start class, each on its own Xvfb display.
 */
public class TwoDisplays implements AutoCloseable {

    public final RelayStub relay;
    public final String guestDisplay;
    public final String hostDisplay;
    private final List<Process> processes = new ArrayList<Process>();
    private final String session = UUID.randomUUID().toString();

    public TwoDisplays(String guestScreenSize, String hostScreenSize) throws Exception {
        this.relay = new RelayStub(RelayStub.makeKeyPair());
        this.relay.start(0);
        this.guestDisplay = this.startXvfb(guestScreenSize);
        this.hostDisplay = this.startXvfb(hostScreenSize);
    }

    private String startXvfb(String size) throws IOException {
        Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", size + "x24", "-nolisten", "tcp").start();
        this.processes.add(xvfb);
        return ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
    }

    /**
     * Starts the guest and then the host (an access token makes the host) and waits until the
     * host is connected.
     */
    public void startClients() throws Exception {
        String address = "relay://127.0.0.1:" + this.relay.getPort() + "/" + this.session + "/" + this.relay.getKeyParameter() + "/";
        this.java(this.guestDisplay, "com.ixvara.screenconnect.client.ClientLauncher", address + "/Guest");
        Lines host = this.java(this.hostDisplay, "com.ixvara.screenconnect.client.ClientLauncher", address + "dG9rZW4x/Host");
        host.await("Status: Connected", 20);
    }

    public Lines java(String display, String... mainAndArguments) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String argument : mainAndArguments)
            command.add(argument);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("DISPLAY", display);
        Process process = builder.start();
        this.processes.add(process);
        return new Lines(process);
    }

    /**
     * The display's screen, taken by a ScreenProbe process.
     */
    public BufferedImage shot(String display) throws Exception {
        File file = File.createTempFile("shot", ".png");
        try {
            this.java(display, ScreenProbe.class.getName(), "shot", file.getPath()).process.waitFor(20, TimeUnit.SECONDS);
            return ImageIO.read(file);
        } finally {
            file.delete();
        }
    }

    public void probe(String display, String... arguments) throws Exception {
        String[] mainAndArguments = new String[arguments.length + 1];
        mainAndArguments[0] = ScreenProbe.class.getName();
        System.arraycopy(arguments, 0, mainAndArguments, 1, arguments.length);
        this.java(display, mainAndArguments).process.waitFor(20, TimeUnit.SECONDS);
    }

    /**
     * Where the shot shows a width x height picture whose pixels the function gives, searched near
     * the top left (where the host's window shows the guest's screen); null if nowhere.
     */
    public static Point find(BufferedImage shot, int width, int height, IntBinaryOperator pixel) {
        for (int y = 0; y < 100; y++)
            search: for (int x = 0; x < 20; x++) {
                for (int py = 0; py < height; py++)
                    for (int px = 0; px < width; px++)
                        if ((shot.getRGB(x + px, y + py) & 0xffffff) != (pixel.applyAsInt(px, py) & 0xffffff))
                            continue search;
                return new Point(x, y);
            }
        return null;
    }

    /**
     * Waits until the host's display shows the picture; gives where.
     */
    public Point awaitOnHost(int width, int height, IntBinaryOperator pixel) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Point at = find(this.shot(this.hostDisplay), width, height, pixel);
            if (at != null)
                return at;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the host's window does not show the guest's screen");
        }
    }

    @Override
    public void close() {
        for (int i = this.processes.size() - 1; i >= 0; i--)
            this.processes.get(i).destroy();
        this.relay.close();
    }

    /**
     * A process's output lines, its input for commands.
     */
    public static class Lines {
        public final Process process;
        public final PrintStream input;
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

        Lines(Process process) {
            this.process = process;
            this.input = new PrintStream(process.getOutputStream(), true);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            Thread thread = new Thread(() -> {
                try {
                    for (String line; (line = reader.readLine()) != null; )
                        this.lines.add(line);
                } catch (IOException e) {
                    // the process ended
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Waits for a line that starts with the prefix, dropping the lines before it; null when
         * none comes in time.
         */
        public String poll(String prefix, long timeoutSeconds) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutSeconds * 1000;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                String line = this.lines.poll(left, TimeUnit.MILLISECONDS);
                if (line != null && line.startsWith(prefix))
                    return line;
            }
            return null;
        }

        public String await(String prefix, long timeoutSeconds) throws InterruptedException {
            String line = this.poll(prefix, timeoutSeconds);
            if (line == null)
                throw new AssertionError("no line \"" + prefix + "\" within " + timeoutSeconds + " s");
            return line;
        }
    }
}
