package com.ixvara.screenconnect.stubs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Test helper run as its own process on an X display (no window manager):
 * {@code picture} fills the screen with {@link #pattern} (each line read from stdin is a new
 * variant), {@code shot FILE} saves the screen as PNG, {@code form} opens a text field, a button
 * and a scroll area at 0,0 and prints what happens to them, and {@code type TEXT},
 * {@code click X Y} and {@code wheel X Y NOTCHES} drive the display's keyboard and mouse.
 */
public class ScreenProbe {

    public static int pattern(int variant, int x, int y) {
        return ((x * 3 + variant * 97) & 0xff) << 16 | ((y * 5) & 0xff) << 8 | ((x * y + variant * 31) & 0xff);
    }

    public static void main(String[] args) throws Exception {
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        switch (args[0]) {
            case "picture":
                picture();
                break;
            case "shot":
                Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
                ImageIO.write(robot.createScreenCapture(new Rectangle(size)), "png", new File(args[1]));
                break;
            case "form":
                form();
                break;
            case "type":
                for (char c : args[1].toCharArray())
                    type(robot, c);
                break;
            case "click":
                robot.mouseMove(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                break;
            case "wheel":
                robot.mouseMove(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                robot.mouseWheel(Integer.parseInt(args[3]));
                break;
        }
        robot.waitForIdle();
        if (!args[0].equals("picture") && !args[0].equals("form"))
            System.exit(0);
    }

    private static void type(Robot robot, char c) {
        boolean shift = Character.isUpperCase(c) || c == '!';
        int keyCode = c == ';' ? KeyEvent.VK_SEMICOLON : c == '!' ? KeyEvent.VK_1 : KeyEvent.getExtendedKeyCodeForChar(Character.toUpperCase(c));
        if (shift)
            robot.keyPress(KeyEvent.VK_SHIFT);
        robot.keyPress(keyCode);
        robot.keyRelease(keyCode);
        if (shift)
            robot.keyRelease(KeyEvent.VK_SHIFT);
    }

    private static void picture() throws Exception {
        final Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        final BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        final JFrame frame = new JFrame();
        final JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                g.drawImage(image, 0, 0, null);
            }
        };
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = "0"; line != null; line = input.readLine()) {
            int variant = Integer.parseInt(line.trim());
            for (int y = 0; y < size.height; y++)
                for (int x = 0; x < size.width; x++)
                    image.setRGB(x, y, pattern(variant, x, y));
            SwingUtilities.invokeLater(() -> {
                if (!frame.isVisible()) {
                    frame.setUndecorated(true);
                    frame.add(panel);
                    frame.setBounds(0, 0, size.width, size.height);
                    frame.setVisible(true);
                }
                panel.repaint();
            });
            System.out.println("shown " + variant);
        }
        System.exit(0);
    }

    private static void form() {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            final JTextField field = new JTextField();
            JButton button = new JButton("Press");
            JTextArea lines = new JTextArea();
            for (int i = 0; i < 100; i++)
                lines.append("line " + i + "\n");
            lines.setCaretPosition(0);
            final JScrollPane scrollPane = new JScrollPane(lines);
            field.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    System.out.println("text " + field.getText());
                }

                public void removeUpdate(DocumentEvent e) {
                    insertUpdate(e);
                }

                public void changedUpdate(DocumentEvent e) {
                }
            });
            button.addActionListener(e -> System.out.println("pressed"));
            scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> System.out.println("scrolled " + e.getValue()));
            frame.setUndecorated(true);
            frame.add(field, BorderLayout.NORTH);
            frame.add(scrollPane, BorderLayout.CENTER);
            frame.add(button, BorderLayout.SOUTH);
            frame.setBounds(0, 0, 200, 200);
            frame.setVisible(true);
            field.requestFocusInWindow();
            System.out.println("ready");
        });
    }
}
