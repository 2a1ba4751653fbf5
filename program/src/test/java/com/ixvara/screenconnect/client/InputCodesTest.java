/*
 * Tests ClientExtensions' translations between Windows and Java input codes: key codes in both
 * directions, mouse buttons in both directions, and modifier masks into KeyModifiers bits.
 */
package com.ixvara.screenconnect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvara.screenconnect.Constants;
import com.ixvara.screenconnect.Messages;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class InputCodesTest {

    @Test
    void eachWindowsKeyCodeTranslatedOneToOneComesBack() {
        // Windows codes 0 to 255 that getJavaKeyCode changes, by the Java code they give
        Map<Integer, Integer> windowsByJava = new HashMap<Integer, Integer>();
        // Counts how many Windows codes give each Java code. Only a Java code with exactly one
        // source can be mapped back unambiguously.
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (int windowsKeyCode = 0; windowsKeyCode < 256; windowsKeyCode++) {
            int javaKeyCode = ClientExtensions.getJavaKeyCode(windowsKeyCode);
            // Codes left unchanged are skipped, so only real translations are checked.
            if (javaKeyCode != windowsKeyCode) {
                // A later Windows code overwrites an earlier one here; the count marks such Java
                // codes so they are skipped.
                windowsByJava.put(javaKeyCode, windowsKeyCode);
                counts.merge(javaKeyCode, 1, Integer::sum);
            }
        }
        for (Map.Entry<Integer, Integer> pair : windowsByJava.entrySet())
            if (counts.get(pair.getKey()) == 1)
                assertEquals(pair.getValue().intValue(), ClientExtensions.getWindowsKeyCode(pair.getKey()), KeyEvent.getKeyText(pair.getKey()));
    }

    @Test
    void mouseButtonsMapBothWays() {
        // Each row holds the Java button number, the Java button mask and the Windows button. The
        // Windows value maps back to the mask, not to the number.
        int[][] buttons = {
            { MouseEvent.BUTTON1, InputEvent.BUTTON1_MASK, Constants.WindowsMouseButtonLeft },
            { MouseEvent.BUTTON2, InputEvent.BUTTON2_MASK, Constants.WindowsMouseButtonMiddle },
            { MouseEvent.BUTTON3, InputEvent.BUTTON3_MASK, Constants.WindowsMouseButtonRight } };
        for (int[] button : buttons) {
            assertEquals(button[2], ClientExtensions.getWindowsMouseButton(button[0]));
            assertEquals(button[1], ClientExtensions.getJavaMouseButton(button[2]).intValue());
        }
    }

    @Test
    void modifiersGiveTheKeyModifiersBits() {
        // SHIFT and ALT map to the Shift and Alt bits; META maps to Win on the next check.
        assertEquals(Messages.KeyModifiers.Shift | Messages.KeyModifiers.Alt,
            ClientExtensions.getModifiersDown(key(InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK)));
        assertEquals(Messages.KeyModifiers.Ctrl | Messages.KeyModifiers.Win,
            ClientExtensions.getModifiersDown(key(InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)));
        // No modifier held gives 0.
        assertEquals(0, ClientExtensions.getModifiersDown(key(0)));
    }

    private static KeyEvent key(int modifiers) {
        // A KEY_PRESSED of A at time 0 on a plain panel; only the modifier mask varies between
        // calls.
        return new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, modifiers, KeyEvent.VK_A, 'a');
    }
}
