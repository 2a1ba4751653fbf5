/*
 * Static helpers for the client side. They convert geometry between core types and AWT, and they
 * let Swing menus and AWT tray menus be built and walked through one set of wrapper interfaces.
 * Each menu item carries a "Command:argument" action string that getCommand and getCommandArgument
 * later split apart. Other helpers translate key codes, mouse buttons and modifier bits between
 * Windows and Java values. The rest gather machine facts (memory, processor, network hardware
 * address, sound mixers), capture scaled screen thumbnails and look up resource strings. No method
 * keeps state between calls; each works only on its arguments, the AWT or Swing objects it is
 * given, and the platform.
 */
package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.Constants;
import com.ixvara.screenconnect.CorePoint;
import com.ixvara.screenconnect.CoreRect;
import com.ixvara.screenconnect.CoreSize;
import com.ixvara.screenconnect.EndPointManager;
import com.ixvara.screenconnect.Extensions;
import com.ixvara.screenconnect.Messages;
import com.ixvara.screenconnect.Services;
import com.ixvara.screenconnect.SoundFormat;
import com.sun.management.OperatingSystemMXBean;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.im.InputContext;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Holds only static members; the menu wrapper classes inside it are tied to their menu object only
 * by the reference they store.
 */
public class ClientExtensions {

    /**
     * Private so the class is never instantiated; every member is reached statically.
     */
    private ClientExtensions() {
    }

    //
    // core type converters
    //

    public static Point toAwt(final CorePoint point) {
        // Each converter copies the int fields into a new object, so the AWT and core values do
        // not share state afterwards; a null argument throws NullPointerException when its fields
        // are read.
        return new Point(point.x, point.y);
    }

    public static Rectangle toAwt(final CoreRect rectangle) {
        return new Rectangle(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    public static Dimension toAwt(final CoreSize dimension) {
        return new Dimension(dimension.width, dimension.height);
    }

    public static CorePoint fromAwt(final Point point) {
        return new CorePoint(point.x, point.y);
    }

    public static CoreRect fromAwt(final Rectangle rectangle) {
        return new CoreRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    public static CoreSize fromAwt(final Dimension dimension) {
        return new CoreSize(dimension.width, dimension.height);
    }

    //
    // desktop
    //

    public static void desktopOpenUriQuietly(final String url) {
        // The class check runs before Desktop is touched, so a runtime without java.awt.Desktop
        // skips the call instead of failing. A malformed URI, a missing browser or any other
        // failure is traced and swallowed, and nothing happens when the desktop is unsupported.
        if (Extensions.isClassAvailable("java.awt.Desktop") && Desktop.isDesktopSupported()) {
            try {
                URI uri = new URI(url);
                Desktop.getDesktop().browse(uri);
            } catch (Throwable e) {
                Constants.ExceptionTraceSource.traceException(e);
            }
        }
    }

    /**
     * Compares only the prefix of the os.name property, so any name starting with "Windows"
     * counts.
     */
    public static boolean isOnWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    /**
     * Returns the smallest rectangle that covers every screen device's bounds, in virtual desktop
     * coordinates. Example: a 1920x1080 primary at (0,0) and a 1280x1024 screen at (-1280,0) union
     * to (-1280,0,3200,1080), so the origin can be negative.
     */
    public static Rectangle getDesktopBounds() {
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = environment.getScreenDevices();

        Rectangle desktopBounds = new Rectangle();

        for (int i = 0; i < devices.length; i++) {
            GraphicsDevice device = devices[i];
            Rectangle deviceBounds = device.getDefaultConfiguration().getBounds();

            desktopBounds = desktopBounds.union(deviceBounds);
        }

        return desktopBounds;
    }

    //
    // window
    //

    public static void setIconImages(final Window window) {
        // The fallback uses icons.get(0), so the default icon list must not be empty. A window
        // that is not a JFrame gets no icon on runtimes that lack setIconImages.
        List<BufferedImage> icons = ClientResources.getDefaultIcons();

        try {
            window.setIconImages(icons);
        } catch (NoSuchMethodError ex) {
            // runtimes without setIconImages get a single icon
            if (window instanceof JFrame) {
                JFrame frame = (JFrame) window;
                frame.setIconImage(icons.get(0));
            }
        }
    }

    /**
     * Blocks until the runnable has run on the event dispatch thread. InterruptedException, and an
     * exception thrown by the runnable (arriving wrapped in InvocationTargetException), are traced
     * and not rethrown. Calling this from the event dispatch thread makes invokeAndWait throw an
     * Error, which the catch does not trap.
     */
    public static void tryInvokeAndWait(final Runnable runnable) {
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (Exception ex) {
            Constants.ExceptionTraceSource.traceException(ex);
        }
    }

    //
    // menu
    //

    private static abstract class AbstractMenuItemWrapper implements MenuItemWrapper {
        /**
         * Leaf default: zero children, so populateMenuHierarchy stops recursing at plain items,
         * and any index asked of a leaf throws.
         */
        @Override
        public int getItemCount() {
            return 0;
        }

        @Override
        public MenuItemWrapper getItem(final int index) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Adapts a Swing JMenuItem; checking works through setSelected, which marks JCheckBoxMenuItem
     * instances and is what setChecked relies on.
     */
    private static class JMenuItemWrapper extends AbstractMenuItemWrapper implements MenuItemWrapper {
        private JMenuItem menuItem;

        private JMenuItemWrapper(final JMenuItem menuItem) {
            this.menuItem = menuItem;
        }

        @Override
        public void setEnabled(final boolean enabled) {
            menuItem.setEnabled(enabled);
        }

        @Override
        public void setChecked(final boolean checked) {
            menuItem.setSelected(checked);
        }

        @Override
        public String getCommandString() {
            return menuItem.getModel().getActionCommand();
        }

        @Override
        public void addActionListener(final ActionListener listener) {
            menuItem.addActionListener(listener);
        }
    }

    /**
     * Keeps the JMenu under its own field and also hands it to the item wrapper, so enable, check
     * and listener calls apply to the menu itself, while child operations go to its item list.
     */
    private static class JMenuWrapper extends JMenuItemWrapper implements MenuWrapper {
        private JMenu menu;

        private JMenuWrapper(final JMenu menu) {
            super(menu);
            this.menu = menu;
        }

        @Override
        public MenuWrapper addMenu(final Command command, final String text) {
            JMenu newMenu = createJMenu(command, text);
            menu.add(newMenu);
            return wrapJMenu(newMenu);
        }

        @Override
        public void removeAll() {
            menu.removeAll();
        }

        @Override
        public void addMenuSeparator() {
            menu.addSeparator();
        }

        /**
         * The tray icon argument is not used here: Swing reports the menu opening through
         * menuSelected, and the listener gets a fresh wrapper of this same menu so it can refresh
         * items before they show.
         */
        @Override
        public void addMenuListener(final TrayIcons.TrayIcon trayIcon, final MenuVisibilityListener listener) {
            menu.addMenuListener(new MenuListener() {
                @Override
                public void menuSelected(final MenuEvent e) {
                    listener.menuMayBecomeVisible(wrapJMenu(JMenuWrapper.this.menu));
                }

                @Override
                public void menuDeselected(final MenuEvent e) {
                }

                @Override
                public void menuCanceled(final MenuEvent e) {
                }
            });
        }

        @Override
        public MenuItemWrapper addMenuItem(final String commandString, final boolean checkable, final MenuItemListener listener, final String text) {
            JMenuItem newItem = createJMenuItem(commandString, checkable, listener, text);
            menu.add(newItem);
            return wrapJMenuItem(newItem);
        }

        @Override
        public int getItemCount() {
            return menu.getItemCount();
        }

        @Override
        public MenuItemWrapper getItem(final int index) {
            JMenuItem item = menu.getItem(index);
            // A separator is no JMenuItem, so getItem gives null for it; it yields null as in popups.
            return item == null ? null : wrapJMenuItem(item);
        }
    }

    /**
     * Adapts a plain AWT MenuItem, used for tray icon menus; setChecked is a no-op for it.
     */
    private static class AWTMenuItemWrapper extends AbstractMenuItemWrapper implements MenuItemWrapper {
        private MenuItem menuItem;

        private AWTMenuItemWrapper(final MenuItem menuItem) {
            this.menuItem = menuItem;
        }

        @Override
        public void setEnabled(final boolean enabled) {
            menuItem.setEnabled(enabled);
        }

        @Override
        public void setChecked(final boolean checked) {
            // plain menu items can't be checked
        }

        @Override
        public String getCommandString() {
            return menuItem.getActionCommand();
        }

        @Override
        public void addActionListener(final ActionListener listener) {
            menuItem.addActionListener(listener);
        }
    }

    /**
     * Shadows menuItem with the CheckboxMenuItem type so setState is reachable; the superclass
     * holds the same object as a MenuItem.
     */
    private static class AWTCheckboxMenuItemWrapper extends AWTMenuItemWrapper {
        private CheckboxMenuItem menuItem;

        private AWTCheckboxMenuItemWrapper(final CheckboxMenuItem menuItem) {
            super(menuItem);
            this.menuItem = menuItem;
        }

        @Override
        public void setChecked(final boolean checked) {
            menuItem.setState(checked);
        }

        /**
         * Only a change to SELECTED fires the listener, with a null event, so unchecking an item
         * triggers nothing. The listener added through addListener ignores the event, so the null
         * is harmless there.
         */
        @Override
        public void addActionListener(final ActionListener listener) {
            // CheckboxMenuItem do not work with ActionListener
            menuItem.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        listener.actionPerformed(null);
                    }
                }
            });
        }
    }

    /**
     * Wraps an AWT Menu, which is itself a MenuItem, so the item behaviour comes from the
     * superclass and the child operations go to the Menu.
     */
    private static class AWTMenuWrapper extends AWTMenuItemWrapper implements MenuWrapper {
        private Menu menu;

        private AWTMenuWrapper(final Menu menu) {
            super(menu);
            this.menu = menu;
        }

        @Override
        public MenuWrapper addMenu(final Command command, final String text) {
            Menu newMenu = new Menu(text);
            newMenu.setActionCommand(command.toString());
            menu.add(newMenu);
            return wrapAWTMenu(newMenu);
        }

        @Override
        public void removeAll() {
            menu.removeAll();
        }

        @Override
        public void addMenuSeparator() {
            menu.addSeparator();
        }

        /**
         * AWT menus report no open event, so a mouse press on the tray icon is taken as the moment
         * the menu may show. trayIcon must be non-null here; the overload of addMenuListener
         * without a tray icon passes null.
         */
        @Override
        public void addMenuListener(final TrayIcons.TrayIcon trayIcon, final MenuVisibilityListener listener) {
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(final MouseEvent e) {
                    listener.menuMayBecomeVisible(wrapAWTMenu(menu));
                }
            });
        }

        /**
         * The listener is bound to one wrapper and a second wrapper of the same item is returned;
         * both only hold the item reference, so either one works for getCommand.
         */
        @Override
        public MenuItemWrapper addMenuItem(final String commandString, final boolean checkable, final MenuItemListener listener, final String text) {
            MenuItem item = checkable ? new CheckboxMenuItem(text) : new MenuItem(text);
            item.setActionCommand(commandString);
            addListener(wrapAWTMenuItem(item), listener);
            menu.add(item);
            return wrapAWTMenuItem(item);
        }

        @Override
        public int getItemCount() {
            return menu.getItemCount();
        }

        @Override
        public MenuItemWrapper getItem(final int index) {
            return wrapAWTMenuItem(menu.getItem(index));
        }
    }

    /**
     * Builds a holder over a menu bar whose children are counted and fetched through the bar's
     * menu list, with each one wrapped as a JMenu.
     */
    public static MenuHolderWrapper wrapJMenuBar(final JMenuBar menuBar) {
        return new MenuHolderWrapper() {
            @Override
            public MenuWrapper addMenu(final Command command, final String text) {
                JMenu newMenu = createJMenu(command, text);
                menuBar.add(newMenu);
                return wrapJMenu(newMenu);
            }

            @Override
            public int getItemCount() {
                return menuBar.getMenuCount();
            }

            @Override
            public MenuItemWrapper getItem(final int index) {
                return wrapJMenu(menuBar.getMenu(index));
            }
        };
    }

    /**
     * Wraps a popup menu. The count and the lookup go through its components, so separators take
     * up an index.
     */
    public static MenuItemHolderWrapper wrapJPopupMenu(final JPopupMenu menu) {
        return new MenuItemHolderWrapper() {
            @Override
            public MenuWrapper addMenu(final Command command, final String text) {
                JMenu newMenu = createJMenu(command, text);
                menu.add(newMenu);
                return wrapJMenu(newMenu);
            }

            @Override
            public void removeAll() {
                menu.removeAll();
            }

            @Override
            public void addMenuSeparator() {
                menu.addSeparator();
            }

            @Override
            public MenuItemWrapper addMenuItem(final String commandString, final boolean checkable, final MenuItemListener listener, final String text) {
                JMenuItem newItem = createJMenuItem(commandString, checkable, listener, text);
                menu.add(newItem);
                return wrapJMenuItem(newItem);
            }

            // Counts components rather than menu items, so separators are included; getItem
            // returns null for them, and populateMenuHierarchy skips those nulls.
            @Override
            public int getItemCount() {
                return menu.getComponentCount();
            }

            @Override
            public MenuItemWrapper getItem(final int index) {
                Component item = menu.getComponent(index);
                return item instanceof JMenuItem ? wrapJMenuItem((JMenuItem) item) : null;
            }
        };
    }

    /**
     * JMenu extends JMenuItem, so the check sends submenus to the menu wrapper, which can list and
     * add children.
     */
    public static MenuItemWrapper wrapJMenuItem(final JMenuItem menuItem) {
        return (menuItem instanceof JMenu) ? wrapJMenu((JMenu) menuItem) : new JMenuItemWrapper(menuItem);
    }

    public static MenuWrapper wrapJMenu(final JMenu menu) {
        return new JMenuWrapper(menu);
    }

    /**
     * The order of the checks matters. Menu and CheckboxMenuItem both extend MenuItem, so they are
     * tested first and keep their own wrappers. A null result for a separator lets callers skip
     * it, as with Swing popups.
     */
    public static MenuItemWrapper wrapAWTMenuItem(final MenuItem menuItem) {
        if (menuItem instanceof Menu) {
            return wrapAWTMenu((Menu) menuItem);
        }

        if (menuItem instanceof CheckboxMenuItem) {
            return new AWTCheckboxMenuItemWrapper((CheckboxMenuItem) menuItem);
        }

        // AWT separators are menu items labelled "-"
        if ("-".equals(menuItem.getLabel())) {
            return null;
        }

        return new AWTMenuItemWrapper(menuItem);
    }

    public static MenuWrapper wrapAWTMenu(final Menu menu) {
        return new AWTMenuWrapper(menu);
    }

    /**
     * The command name goes into the action command, so getCommand works on menus as well as
     * items.
     */
    private static JMenu createJMenu(final Command command, final String text) {
        JMenu menu = new JMenu(text);
        menu.setActionCommand(command.toString());
        return menu;
    }

    /**
     * Turns any action on the item into menuItemSelected with the wrapper, so the listener can
     * read the command string back from what it receives.
     */
    private static void addListener(final MenuItemWrapper menuItem, final MenuItemListener listener) {
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                listener.menuItemSelected(menuItem);
            }
        });
    }

    /**
     * The listener is attached before the item is added to any menu, so it is in place from the
     * first click.
     */
    private static JMenuItem createJMenuItem(final String commandString, final boolean checkable, final MenuItemListener listener, final String text) {
        JMenuItem item = checkable ? new JCheckBoxMenuItem(text) : new JMenuItem(text);
        item.setActionCommand(commandString);
        addListener(wrapJMenuItem(item), listener);
        return item;
    }

    /**
     * Depth first, in menu order: each child is added before its own children. Example: a menu
     * holding item A and submenu B with item C gives A, B, C. Null children (separators) are
     * skipped, along with everything below them.
     */
    public static void populateMenuHierarchy(final MenuComponentWrapper root, final List<? super MenuItemWrapper> menuItemList) {
        for (int i = 0; i < root.getItemCount(); i++) {
            MenuItemWrapper child = root.getItem(i);

            if (child != null) {
                menuItemList.add(child);
                populateMenuHierarchy(child, menuItemList);
            }
        }
    }

    /**
     * The menu title is the resource looked up under the command name followed by "Title".
     */
    public static MenuWrapper addMenu(final MenuHolderWrapper parentMenuHolder, final Command command) {
        return addMenu(parentMenuHolder, command, ClientResources.getString(command + "Title"));
    }

    public static MenuWrapper addMenu(final MenuHolderWrapper parentMenuHolder, final Command command, final String text) {
        return parentMenuHolder.addMenu(command, text);
    }

    /**
     * The text is first looked up under "Command" + command + argument, then under "Command" +
     * command when that gives null or empty. A null argument adds nothing to the key, the same as
     * an empty one.
     */
    public static MenuItemWrapper addMenuItem(final MenuItemHolderWrapper menu, final Command command, final String commandArgument, final boolean checkable, final MenuItemListener listener) {
        String text = ClientResources.getString("Command" + command + (commandArgument == null ? "" : commandArgument));

        if (Extensions.isNullOrEmpty(text)) {
            text = ClientResources.getString("Command" + command);
        }

        return addMenuItem(menu, command, commandArgument, checkable, listener, text);
    }

    /**
     * Builds the action string as the command name, plus ":" and the argument only when the
     * argument is non-empty. Example: argument "2" gives "Name:2", and a null argument gives
     * "Name".
     */
    public static MenuItemWrapper addMenuItem(final MenuItemHolderWrapper menu, final Command command, final String commandArgument, final boolean checkable, final MenuItemListener listener, final String text) {
        return menu.addMenuItem(command + (Extensions.isNullOrEmpty(commandArgument) ? "" : ":" + commandArgument), checkable, listener, text);
    }

    /**
     * Passes no tray icon, so this suits Swing menus only; the AWT wrapper needs a tray icon to
     * register its mouse listener.
     */
    public static void addMenuListener(final MenuWrapper menu, final MenuVisibilityListener listener) {
        addMenuListener(menu, null, listener);
    }

    public static void addMenuListener(final MenuWrapper menu, final TrayIcons.TrayIcon trayIcon, final MenuVisibilityListener listener) {
        menu.addMenuListener(trayIcon, listener);
    }

    /**
     * The limit of 2 splits at the first colon only, so an argument may itself hold colons.
     * Example: "Name:a:b" gives ["Name", "a:b"].
     */
    private static String[] getCommandComponents(final MenuItemWrapper menuItem) {
        return menuItem.getCommandString().split(":", 2);
    }

    /**
     * The part before the first colon is resolved by name through Command.valueOf, so it must
     * exactly match a Command name.
     */
    public static Command getCommand(final MenuItemWrapper menuItem) {
        return Command.valueOf(getCommandComponents(menuItem)[0]);
    }

    /**
     * Returns an empty string, never null, when the command string has no colon.
     */
    public static String getCommandArgument(final MenuItemWrapper menuItem) {
        String[] commandComponents = getCommandComponents(menuItem);
        return commandComponents.length > 1 ? commandComponents[1] : "";
    }

    //
    // etc
    //

    public static void tryPackFrame(final Frame frame) {
        // Any failure while packing, including an Error, is traced and swallowed so the caller
        // goes on with an unpacked frame.
        try {
            frame.pack();
        } catch (Throwable t) {
            Constants.ExceptionTraceSource.traceException(t);
        }
    }

    /**
     * Sends the press and the release back to back, with no delay, through the given Robot.
     */
    public static void keyPressAndRelease(final Robot robot, final int keyCode) {
        robot.keyPress(keyCode);
        robot.keyRelease(keyCode);
    }

    /**
     * true sends a key press, false a key release; callers track which one is due.
     */
    public static void keyPressOrRelease(final Robot robot, final int keyCode, final boolean pressOrRelease) {
        if (pressOrRelease) {
            robot.keyPress(keyCode);
        } else {
            robot.keyRelease(keyCode);
        }
    }

    /**
     * Recursion runs only through JComponents: the first plain AWT container met is neither
     * changed nor searched, so its descendants keep their opacity.
     */
    public static void setAllOpaque(final Container c, final boolean opaque) {
        if (c instanceof JComponent) {
            ((JComponent) c).setOpaque(opaque);

            for (int i = 0; i < c.getComponentCount(); i++) {
                Component comp = c.getComponent(i);
                if (comp instanceof Container) {
                    setAllOpaque((Container) comp, opaque);
                }
            }
        }
    }

    //
    // key and mouse button converters
    //

    public static int tryGetLocksActive() {
        // getLockingKeyState throws UnsupportedOperationException on toolkits that cannot report
        // lock keys; any of the three reads failing makes the whole result Unknown instead of a
        // partial mask.
        try {
            // bitflags: 0: Caps, 1: Num, 2: Scroll
            return (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK) ? Messages.KeyLocks.Caps : 0)
                    | (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_NUM_LOCK) ? Messages.KeyLocks.Num : 0)
                    | (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_SCROLL_LOCK) ? Messages.KeyLocks.Scroll : 0);
        } catch (UnsupportedOperationException ex) {
            return Messages.KeyLocks.Unknown;
        }
    }

    /**
     * Windows, Meta, Control, Alt and Shift count as modifiers; lock keys are tested by isLockKey.
     */
    public static boolean isModifierKey(final int javaKeyCode) {
        switch (javaKeyCode) {
            case KeyEvent.VK_ALT:
            case KeyEvent.VK_WINDOWS:
            case KeyEvent.VK_CONTROL:
            case KeyEvent.VK_META:
            case KeyEvent.VK_SHIFT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only Caps Lock, Num Lock and Scroll Lock count; these are the keys whose states
     * tryGetLocksActive reads.
     */
    public static boolean isLockKey(final int javaKeyCode) {
        switch (javaKeyCode) {
            case KeyEvent.VK_CAPS_LOCK:
            case KeyEvent.VK_NUM_LOCK:
            case KeyEvent.VK_SCROLL_LOCK:
                return true;
            default:
                return false;
        }
    }

    /**
     * Joins language, country and variant with hyphens, so an empty variant leaves a trailing
     * hyphen, for example "en-US-".
     */
    public static String getKeyboardLayoutID() {
        Locale locale = InputContext.getInstance().getLocale();
        return locale.getLanguage() + '-' + locale.getCountry() + '-' + locale.getVariant();
    }

    /**
     * Values outside the three known Windows buttons pass through unchanged, so the result is a
     * Java mask only for those three.
     */
    public static Integer getJavaMouseButton(final int windowsMouseButton) {
        // windows button values: 1048576 left, 2097152 right, 4194304 middle
        switch (windowsMouseButton) {
            case Constants.WindowsMouseButtonLeft:
                return MouseEvent.BUTTON1_MASK;
            case Constants.WindowsMouseButtonRight:
                return MouseEvent.BUTTON3_MASK;
            case Constants.WindowsMouseButtonMiddle:
                return MouseEvent.BUTTON2_MASK;
            default:
                return windowsMouseButton;
        }
    }

    /**
     * Accepts a Java button number, its old mask or its down mask for the same button, since
     * callers may hold any of the three forms; any other value passes through unchanged.
     */
    public static int getWindowsMouseButton(final int javaMouseButton) {
        switch (javaMouseButton) {
            case MouseEvent.BUTTON1:
            case MouseEvent.BUTTON1_MASK:
            case MouseEvent.BUTTON1_DOWN_MASK:
                return Constants.WindowsMouseButtonLeft;
            case MouseEvent.BUTTON2:
            case MouseEvent.BUTTON2_MASK:
            case MouseEvent.BUTTON2_DOWN_MASK:
                return Constants.WindowsMouseButtonMiddle;
            case MouseEvent.BUTTON3:
            case MouseEvent.BUTTON3_MASK:
            case MouseEvent.BUTTON3_DOWN_MASK:
                return Constants.WindowsMouseButtonRight;
            default:
                return javaMouseButton;
        }
    }

    /**
     * First gathers the event's modifiers into the four-bit mask described below, then has the
     * platform toolkit translate each bit on its own and ORs the results. Example: Shift plus Alt
     * gives 5, so bits 1 and 4 are translated and combined.
     */
    public static int getModifiersDown(final KeyEvent event) {
        // bitflags: 1: Shift, 2: Control, 4: Alt, 8: Meta
        int osModifiersDown = 0;

        if (event.isShiftDown()) {
            osModifiersDown |= 1;
        }

        if (event.isControlDown()) {
            osModifiersDown |= 2;
        }

        if (event.isAltDown()) {
            osModifiersDown |= 4;
        }

        if (event.isMetaDown()) {
            osModifiersDown |= 8;
        }

        // translate each set bit into its generic modifier
        int genericModifiersDown = 0;

        // The bit is shifted left until it overflows to 0, so all 32 positions are visited once;
        // only the low four bits can be set, so at most four translations run.
        for (int i = 1; i != 0; i <<= 1) {
            if ((osModifiersDown & i) != 0) {
                genericModifiersDown |= ClientOSToolkit.getInstance().translateKeyModifierToGeneric(i);
            }
        }

        return genericModifiersDown;
    }

    // maps Windows virtual-key codes to Java VK_* codes
    public static int getJavaKeyCode(final int windowsKeyCode) {
        // Codes where the Windows and Java values agree pass through; the others are mapped one by
        // one. Any code not listed is returned unchanged, so an unknown value is never rejected.
        switch (windowsKeyCode) {
            case 8:
                return KeyEvent.VK_BACK_SPACE;
            case 9:
                return KeyEvent.VK_TAB;
            case 13:
                return KeyEvent.VK_ENTER;
            case 16:
            // 160 and 161 fold into generic Shift, and 162 and 163 into generic Control, so the
            // side of the key is lost.
            case 160:
            case 161:
                return KeyEvent.VK_SHIFT;
            case 17:
            case 162:
            case 163:
                return KeyEvent.VK_CONTROL;
            case 18:
                return KeyEvent.VK_ALT;
            case 19:
                return KeyEvent.VK_PAUSE;
            case 20:
                return KeyEvent.VK_CAPS_LOCK;
            case 27:
                return KeyEvent.VK_ESCAPE;
            case 32:
                return KeyEvent.VK_SPACE;
            case 33:
                return KeyEvent.VK_PAGE_UP;
            case 34:
                return KeyEvent.VK_PAGE_DOWN;
            case 35:
                return KeyEvent.VK_END;
            case 36:
                return KeyEvent.VK_HOME;
            case 37:
                return KeyEvent.VK_LEFT;
            case 38:
                return KeyEvent.VK_UP;
            case 39:
                return KeyEvent.VK_RIGHT;
            case 40:
                return KeyEvent.VK_DOWN;
            case 44:
                return KeyEvent.VK_PRINTSCREEN;
            case 45:
                return KeyEvent.VK_INSERT;
            case 46:
                return KeyEvent.VK_DELETE;
            case 47:
                return KeyEvent.VK_HELP;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // digits match
                return windowsKeyCode;
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
                // letters match
                return windowsKeyCode;
            // Both 91 and 92 become the single Java Windows key.
            case 91:
            case 92:
                return KeyEvent.VK_WINDOWS;
            case 93:
                return KeyEvent.VK_CONTEXT_MENU;
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
                // numpad digits match
                return windowsKeyCode;
            case 106:
                return KeyEvent.VK_MULTIPLY;
            case 107:
                return KeyEvent.VK_ADD;
            case 108:
                return KeyEvent.VK_SEPARATOR;
            case 109:
                return KeyEvent.VK_SUBTRACT;
            case 110:
                return KeyEvent.VK_DECIMAL;
            case 111:
                return KeyEvent.VK_DIVIDE;
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
                // F1 to F12 match
                return windowsKeyCode;
            case 124:
                return KeyEvent.VK_F13;
            case 125:
                return KeyEvent.VK_F14;
            case 126:
                return KeyEvent.VK_F15;
            case 127:
                return KeyEvent.VK_F16;
            case 128:
                return KeyEvent.VK_F17;
            case 129:
                return KeyEvent.VK_F18;
            case 130:
                return KeyEvent.VK_F19;
            case 131:
                return KeyEvent.VK_F20;
            case 132:
                return KeyEvent.VK_F21;
            case 133:
                return KeyEvent.VK_F22;
            case 134:
                return KeyEvent.VK_F23;
            case 135:
                return KeyEvent.VK_F24;
            case 144:
                return KeyEvent.VK_NUM_LOCK;
            case 145:
                return KeyEvent.VK_SCROLL_LOCK;
            case 186:
                return KeyEvent.VK_SEMICOLON;
            case 187:
                return KeyEvent.VK_EQUALS;
            case 188:
                return KeyEvent.VK_COMMA;
            case 189:
                return KeyEvent.VK_MINUS;
            case 190:
                return KeyEvent.VK_PERIOD;
            case 191:
                return KeyEvent.VK_SLASH;
            case 192:
                return KeyEvent.VK_BACK_QUOTE;
            case 219:
                return KeyEvent.VK_OPEN_BRACKET;
            case 220:
                return KeyEvent.VK_BACK_SLASH;
            case 221:
                return KeyEvent.VK_CLOSE_BRACKET;
            case 222:
                return KeyEvent.VK_QUOTE;
            // Unmapped codes are returned as they are rather than being refused.
            default:
                return windowsKeyCode;
        }
    }

    // maps Java VK_* codes to Windows virtual-key codes
    public static int getWindowsKeyCode(final int javaKeyCode) {
        // The reverse of getJavaKeyCode for the keys they share. It is not an exact inverse: for
        // example, VK_META is sent as 18, the Alt code, so getJavaKeyCode turns it back into
        // VK_ALT.
        switch (javaKeyCode) {
            // VK_CANCEL and VK_CLEAR are returned with the same value, as the default case would
            // do.
            case KeyEvent.VK_CANCEL:
                return javaKeyCode;
            case KeyEvent.VK_BACK_SPACE:
                return 8;
            case KeyEvent.VK_TAB:
                return 9;
            case KeyEvent.VK_ENTER:
                return 13;
            case KeyEvent.VK_CLEAR:
                return javaKeyCode;
            case KeyEvent.VK_SHIFT:
                return 16;
            case KeyEvent.VK_CONTROL:
                return 17;
            case KeyEvent.VK_ALT:
                return 18;
            case KeyEvent.VK_PAUSE:
                return 19;
            case KeyEvent.VK_CAPS_LOCK:
                return 20;
            case KeyEvent.VK_ESCAPE:
                return 27;
            case KeyEvent.VK_SPACE:
                return 32;
            case KeyEvent.VK_PAGE_UP:
                return 33;
            case KeyEvent.VK_PAGE_DOWN:
                return 34;
            case KeyEvent.VK_END:
                return 35;
            case KeyEvent.VK_HOME:
                return 36;
            case KeyEvent.VK_LEFT:
                return 37;
            case KeyEvent.VK_UP:
                return 38;
            case KeyEvent.VK_RIGHT:
                return 39;
            case KeyEvent.VK_DOWN:
                return 40;
            case KeyEvent.VK_COMMA:
                return 188;
            case KeyEvent.VK_MINUS:
                return 189;
            case KeyEvent.VK_PERIOD:
                return 190;
            case KeyEvent.VK_SLASH:
                return 191;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // digits match
                return javaKeyCode;
            case KeyEvent.VK_SEMICOLON:
                return 186;
            case KeyEvent.VK_EQUALS:
                return 187;
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
                // letters match
                return javaKeyCode;
            case KeyEvent.VK_OPEN_BRACKET:
                return 219;
            case KeyEvent.VK_BACK_SLASH:
                return 220;
            case KeyEvent.VK_CLOSE_BRACKET:
                return 221;
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
                // numpad digits match
                return javaKeyCode;
            case KeyEvent.VK_MULTIPLY:
                return 106;
            case KeyEvent.VK_ADD:
                return 107;
            case KeyEvent.VK_SEPARATOR:
                return 108;
            case KeyEvent.VK_SUBTRACT:
                return 109;
            case KeyEvent.VK_DECIMAL:
                return 110;
            case KeyEvent.VK_DIVIDE:
                return 111;
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
                // F1 to F12 match
                return javaKeyCode;
            case KeyEvent.VK_DELETE:
                return 46;
            // Two dead keys are folded onto the codes used for semicolon and quote.
            case KeyEvent.VK_DEAD_GRAVE:
                return 186;
            case KeyEvent.VK_DEAD_ACUTE:
                return 222;
            // These Java codes are listed only to be returned unchanged, the same as the default.
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 150:
            case 151:
            case 152:
            case 153:
            case 160:
            case 161:
            case 162:
            case 512:
            case 513:
            case 514:
            case 515:
            case 516:
            case 517:
            case 518:
            case 519:
            case 520:
            case 521:
            case 522:
            case 523:
                return javaKeyCode;
            case KeyEvent.VK_NUM_LOCK:
                return 144;
            case KeyEvent.VK_SCROLL_LOCK:
                return 145;
            case KeyEvent.VK_PRINTSCREEN:
                return 44;
            case KeyEvent.VK_INSERT:
                return 45;
            case KeyEvent.VK_HELP:
                return 47;
            case KeyEvent.VK_META:
                return 18;
            case KeyEvent.VK_BACK_QUOTE:
                return 192;
            case KeyEvent.VK_QUOTE:
                return 222;
            case 224:
            case 225:
            case 226:
            case 227:
                return javaKeyCode;
            case KeyEvent.VK_WINDOWS:
                return 91;
            case KeyEvent.VK_CONTEXT_MENU:
                return 93;
            case KeyEvent.VK_F13:
                return 124;
            case KeyEvent.VK_F14:
                return 125;
            case KeyEvent.VK_F15:
                return 126;
            case KeyEvent.VK_F16:
                return 127;
            case KeyEvent.VK_F17:
                return 128;
            case KeyEvent.VK_F18:
                return 129;
            case KeyEvent.VK_F19:
                return 130;
            case KeyEvent.VK_F20:
                return 131;
            case KeyEvent.VK_F21:
                return 132;
            case KeyEvent.VK_F22:
                return 133;
            case KeyEvent.VK_F23:
                return 134;
            case KeyEvent.VK_F24:
                return 135;
            default:
                return javaKeyCode;
        }
    }

    /**
     * The cast assumes the platform bean implements the com.sun extension interface; on a runtime
     * where it does not, the cast throws ClassCastException. The value is in bytes.
     */
    public static long getTotalSystemMemorySize() {
        OperatingSystemMXBean osMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return osMXBean.getTotalPhysicalMemorySize();
    }

    /**
     * Reads free physical memory, in bytes, through the same com.sun bean cast as the total.
     */
    public static long getAvailableSystemMemorySize() {
        OperatingSystemMXBean osMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return osMXBean.getFreePhysicalMemorySize();
    }

    /**
     * Always -1, which callers must read as "unknown" rather than as a duration.
     */
    public static long getIdleSeconds() {
        // not supported
        return -1;
    }

    public static String getOperatingSystemName() {
        return ManagementFactory.getOperatingSystemMXBean().getName();
    }

    public static Messages.Version getOperatingSystemVersion() {
        return new Messages.Version(ManagementFactory.getOperatingSystemMXBean().getVersion());
    }

    /**
     * Reads /proc/cpuinfo where it exists and returns the first "model name" value. When the file
     * is missing, cannot be opened or has no such line, the PROCESSOR_IDENTIFIER environment
     * variable is returned, which may be null.
     */
    public static String getProcessorName() {
        File cpuInfoFile = new File("/proc/cpuinfo");

        if (cpuInfoFile.exists()) {
            Scanner scanner = null;

            try {
                scanner = new Scanner(cpuInfoFile);
                // lookingAt anchors the match at the start of the line. The group keeps words
                // joined by single spaces, so trailing whitespace is dropped; "_" and
                // case-insensitive matching also accept "Model_Name".
                Pattern pattern = Pattern.compile("model[ _]name\\s+:\\s+((\\S+ )*\\S+)", Pattern.CASE_INSENSITIVE);

                while (scanner.hasNextLine()) {
                    Matcher matcher = pattern.matcher(scanner.nextLine());

                    if (matcher.lookingAt()) {
                        return matcher.group(1);
                    }
                }
            } catch (FileNotFoundException e) {
                Constants.ExceptionTraceSource.traceException(e);
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
        }

        // Reached after a failed scan as well as when there is no /proc file, so Linux without a
        // matching line also falls back here.
        return System.getenv("PROCESSOR_IDENTIFIER");
    }

    public static int getProcessorVirtualCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Lays out a Wake-on-LAN magic packet: 6 bytes of 0xFF and then the hardware address 16 times.
     * With a 6-byte address that is 6 + 96 = 102 bytes. Returns null when no interface with a
     * 6-byte address carries the IP.
     */
    public static byte[] tryGetWakeToken(final InetAddress interfaceIP) {
        byte[] macAddress = tryGetMacAddressForIP(interfaceIP);

        if (macAddress == null) {
            return null;
        }

        int ffCount = 6;
        int macRepeatCount = 16;

        byte[] wakeToken = new byte[ffCount + (macAddress.length * macRepeatCount)];

        Arrays.fill(wakeToken, 0, ffCount, (byte) 0xFF);

        // Each step copies the whole address, so the loop ends exactly at the array end: starting
        // at 6 and stepping by 6 up to 102 writes 16 copies.
        for (int i = ffCount; i < wakeToken.length; i += macAddress.length) {
            System.arraycopy(macAddress, 0, wakeToken, i, macAddress.length);
        }

        return wakeToken;
    }

    /**
     * Scans every interface and returns the hardware address of the first one whose addresses
     * include ipAddress. Interfaces without a 6-byte address are skipped. Any failure, such as a
     * SocketException, is traced and gives null.
     */
    public static byte[] tryGetMacAddressForIP(final InetAddress ipAddress) {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hardwareAddress = iface.getHardwareAddress();

                if (hardwareAddress != null && hardwareAddress.length == 6) {
                    if (Collections.list(iface.getInetAddresses()).contains(ipAddress)) {
                        return iface.getHardwareAddress();
                    }
                }
            }
        } catch (Throwable e) {
            Constants.ExceptionTraceSource.traceException(e);
        }

        return null;
    }

    /**
     * Captures the whole virtual desktop, shrinks it to the smallest scale that meets all four
     * limits, and returns the encoded image bytes with their digest. Returns null when headless or
     * when any step fails, so the declared exception does not escape in practice.
     */
    public static ScreenCaptureThumbnail tryCaptureScreen(final float maxScale, final int maxPixelCount, final int maxWidth, final int maxHeight) throws Exception {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }

        try {
            Rectangle virtualScreenBounds = getDesktopBounds();

            // calculate minimum scale among specified constraints
            float aspectRatio = (float)virtualScreenBounds.width / virtualScreenBounds.height;
            // Solving w * h = maxPixelCount with w = h * aspect gives h = sqrt(maxPixelCount /
            // aspect). Example: 1920x1080 and 100000 pixels give a height of about 237.2 and a
            // scale of about 0.2196; with limits of 640 and 480 (scales 0.333 and 0.444) and a
            // maxScale of 1, 0.2196 wins, and the image is 421x237.
            float pixelCountBasedHeight = (float)Math.sqrt(maxPixelCount / aspectRatio);
            float pixelCountBasedScale = pixelCountBasedHeight / virtualScreenBounds.height;
            float widthBasedScale = (float)maxWidth / virtualScreenBounds.width;
            float heightBasedScale = (float)maxHeight / virtualScreenBounds.height;
            // The smallest of the four scales is chosen so that no single limit is exceeded; a
            // maxScale above 1 could enlarge the image when the other limits allow it.
            float scale = Collections.min(Arrays.asList(maxScale, pixelCountBasedScale, widthBasedScale, heightBasedScale));

            // create screen capture image
            BufferedImage unscaledScreencapImage = new Robot().createScreenCapture(virtualScreenBounds);

            // down-scale image
            AffineTransform scaleTransform = AffineTransform.getScaleInstance(scale, scale);
            AffineTransformOp smoothScaleOp = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR);
            // The destination is made here, opaque (JPEG has no alpha) and with the scaled size
            // rounded down, so the image stays within every limit; the op's own destination would
            // round the size up.
            BufferedImage scaledScreencapImage = smoothScaleOp.filter(unscaledScreencapImage, new BufferedImage(
                    (int)(virtualScreenBounds.width * scale), (int)(virtualScreenBounds.height * scale), BufferedImage.TYPE_INT_RGB));

            // write scaled image into byte array
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            ImageIO.write(scaledScreencapImage, Constants.ScreencapImageFormatName, byteArrayStream);

            // create and return lightly-wrapped byte array
            ScreenCaptureThumbnail screencap = new ScreenCaptureThumbnail();
            screencap.contentType = Constants.ScreencapContentType;
            screencap.content = byteArrayStream.toByteArray();
            // The hash covers the encoded bytes, not the pixels, so the same screen written by a
            // different encoder gives a different hash.
            screencap.contentHash = MessageDigest.getInstance(Constants.ScreencapMessageDigestAlgorithmName).digest(screencap.content);
            return screencap;
        } catch (Throwable ex) {
            Constants.ExceptionTraceSource.traceException(ex);
            return null;
        }
    }

    /**
     * Reads the USERDOMAIN environment variable, which is null where it is not set.
     */
    public static String getLoggedOnUserDomain() {
        return System.getenv("USERDOMAIN");
    }

    public static String getLoggedOnUserName() {
        return System.getProperty("user.name");
    }

    /**
     * Null when the local host name cannot be resolved; the failure is traced.
     */
    public static String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Throwable e) {
            Constants.ExceptionTraceSource.traceException(e);
            return null;
        }
    }

    /**
     * Transforms only the top-left and bottom-right corners, then floors the origin and rounds the
     * size up, so the integer rectangle covers the exact one. Example: a scale of 0.5 on (3,3,5,5)
     * gives corners (1.5,1.5) and (4,4), so the result is (1,1,3,3).
     */
    public static CoreRect transformRect(final AffineTransform transform, final CoreRect originalRect) {
        Point2D topLeftLocation = transform.transform(new Point2D.Double(originalRect.x, originalRect.y), null);

        Point2D bottomRightLocation = transform.transform(new Point2D.Double(originalRect.x + originalRect.width,
                originalRect.y + originalRect.height), null);

        return new CoreRect(
                (int)Math.floor(topLeftLocation.getX()), (int)Math.floor(topLeftLocation.getY()),
                (int)Math.ceil(bottomRightLocation.getX() - topLeftLocation.getX()),
                (int)Math.ceil(bottomRightLocation.getY() - topLeftLocation.getY()));
    }

    /**
     * The device ID is the mixer info's string form, and getMixerInfoFromDeviceID matches on that
     * same form.
     */
    public static String getDeviceIDFromMixerInfo(final Mixer.Info mixerInfo) {
        return mixerInfo.toString();
    }

    /**
     * A linear search over the installed mixers that returns the first one whose string form
     * equals deviceID. It throws IllegalArgumentException when none matches, for example after the
     * device has gone away.
     */
    public static Mixer.Info getMixerInfoFromDeviceID(final String deviceID) {
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            if (Extensions.equals(getDeviceIDFromMixerInfo(mixerInfo), deviceID)) {
                return mixerInfo;
            }
        }

        throw new IllegalArgumentException();
    }

    /**
     * Samples are always little-endian, because the last argument sets big-endian to false.
     */
    public static AudioFormat convertSoundFormat(final SoundFormat format) {
        return new AudioFormat(format.getSamplesPerSecond(), format.getBitsPerSample(), format.getNumChannels(),
                format.isSigned(), false);
    }

    /**
     * true looks for SourceDataLine support (lines written to for playback), false for
     * TargetDataLine support (lines read from for capture). A mixer qualifies if any one of its
     * line infos has a line class assignable to the wanted type.
     */
    public static boolean isRenderOrCaptureDevice(final Mixer.Info mixerInfo, final boolean renderOrCapture) {
        Mixer mixer = AudioSystem.getMixer(mixerInfo);
        Line.Info[] lineInfos = renderOrCapture ? mixer.getSourceLineInfo() : mixer.getTargetLineInfo();
        Class<?> lineClass = renderOrCapture ? SourceDataLine.class : TargetDataLine.class;

        for (Line.Info lineInfo : lineInfos) {
            if (lineClass.isAssignableFrom(lineInfo.getLineClass())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lists the mixers in the order AudioSystem reports them, keeping only those that pass
     * isRenderOrCaptureDevice; it may be empty.
     */
    public static List<Services.SoundDeviceInfo> getSoundDeviceInfos(final boolean renderOrCapture) {
        List<Services.SoundDeviceInfo> deviceInfos = new ArrayList<Services.SoundDeviceInfo>();

        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            if (isRenderOrCaptureDevice(mixerInfo, renderOrCapture)) {
                deviceInfos.add(new Services.SoundDeviceInfo(getDeviceIDFromMixerInfo(mixerInfo), mixerInfo.getName()));
            }
        }

        return deviceInfos;
    }

    /**
     * Returns the ID of the default mixer when it supports the wanted direction, otherwise the
     * first listed mixer that does, otherwise null.
     */
    public static String tryGetDefaultSoundDeviceID(final boolean renderOrCapture) {
        Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();

        // without any mixer there is no default mixer either
        if (mixerInfos.length == 0) {
            return null;
        }

        // try the default mixer first, then every mixer in turn
        Mixer.Info mixerInfo = AudioSystem.getMixer(null).getMixerInfo();

        // Walks the default mixer and then each listed mixer. Example with two mixers: i=0 checks
        // the default, i=1 checks entry 0, i=2 checks entry 1, and then i reaches the length and
        // the loop stops.
        for (int i = 0; ; i++) {
            if (isRenderOrCaptureDevice(mixerInfo, renderOrCapture)) {
                return getDeviceIDFromMixerInfo(mixerInfo);
            }

            // The check comes after the test, so the last mixer loaded is still tested before the
            // loop ends.
            if (i >= mixerInfos.length) {
                break;
            }

            mixerInfo = mixerInfos[i];
        }

        return null;
    }

    /**
     * The same width in pixels on all four sides.
     */
    public static Border createUniformEmptyBorder(final int width) {
        return BorderFactory.createEmptyBorder(width, width, width, width);
    }

    /**
     * Takes the version from the package's Implementation-Version, normally read from the jar
     * manifest; when that is absent, for example when not run from such a jar,
     * Constants.DefaultVersion is used.
     */
    public static Messages.Version getVersion() {
        String implementationVersionString = ClientExtensions.class.getPackage().getImplementationVersion();
        return new Messages.Version(implementationVersionString == null ? Constants.DefaultVersion : implementationVersionString);
    }

    /**
     * The resource key joins "EndPointStatus", the status value and "Title" or "Description".
     */
    public static String getEndPointStatusString(final EndPointManager endPointManager, final boolean titleOrDescription) {
        String value = ClientResources.getString("EndPointStatus" + endPointManager.getStatus() + (titleOrDescription ? "Title" : "Description"));
        // The last error message fills a format placeholder in the resource text; text without a
        // placeholder prints unchanged, since String.format ignores extra arguments.
        return String.format(value, endPointManager.getLastErrorMessage());
    }

    /**
     * A null or empty name gives the localized anonymous-guest text; any other value, even all
     * whitespace, is returned as is.
     */
    public static String getParticipantNameText(final String possibleParticipantName) {
        if (!Extensions.isNullOrEmpty(possibleParticipantName)) {
            return possibleParticipantName;
        }

        return ClientResources.getString("GuestAnonymousName");
    }
}
