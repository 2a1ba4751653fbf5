package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.Messages;

public class ClientOSToolkit {

    private static final ClientOSToolkit INSTANCE = new ClientOSToolkit();

    private ClientOSToolkit() {
    }

    public static ClientOSToolkit getInstance() {
        return INSTANCE;
    }

    /**
     * Translates one modifier bit as ClientExtensions.getModifiersDown sets it (1 Shift, 2 Control,
     * 4 Alt, 8 Meta) into its Messages.KeyModifiers bit; any other bit is Unknown.
     */
    public int translateKeyModifierToGeneric(final int osKeyModifier) {
        switch (osKeyModifier) {
            case 1:
                return Messages.KeyModifiers.Shift;
            case 2:
                return Messages.KeyModifiers.Ctrl;
            case 4:
                return Messages.KeyModifiers.Alt;
            case 8:
                return Messages.KeyModifiers.Win;
            default:
                return Messages.KeyModifiers.Unknown;
        }
    }
}
