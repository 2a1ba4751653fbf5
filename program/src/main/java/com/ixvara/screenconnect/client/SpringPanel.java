package com.ixvara.screenconnect.client;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * A panel laid out by a SpringLayout that places each added component beside the one added before.
 */
public class SpringPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public static enum Edge {
        NORTH(SpringLayout.NORTH), SOUTH(SpringLayout.SOUTH), EAST(SpringLayout.EAST), WEST(SpringLayout.WEST);

        private final String springLayoutName;

        private Edge(final String springLayoutName) {
            this.springLayoutName = springLayoutName;
        }

        private Edge getOpposite() {
            switch (this) {
                case NORTH:
                    return SOUTH;
                case SOUTH:
                    return NORTH;
                case EAST:
                    return WEST;
                default:
                    return EAST;
            }
        }
    }

    private Component lastComponent;

    public SpringPanel() {
        super(new SpringLayout());
    }

    @Override
    public SpringLayout getLayout() {
        return (SpringLayout) super.getLayout();
    }

    /**
     * Adds the component on the given side of the last added one (the first one at that side's
     * opposite edge of the panel), with its alignment edge on the last one's (the panel's).
     */
    public void addBesideLastComponent(final Component component, final Edge side, final Edge alignment) {
        add(component);
        SpringLayout layout = getLayout();

        if (lastComponent == null) {
            layout.putConstraint(side.getOpposite().springLayoutName, component, 0, side.getOpposite().springLayoutName, this);
            layout.putConstraint(alignment.springLayoutName, component, 0, alignment.springLayoutName, this);
        } else {
            layout.putConstraint(side.getOpposite().springLayoutName, component, 0, side.springLayoutName, lastComponent);
            layout.putConstraint(alignment.springLayoutName, component, 0, alignment.springLayoutName, lastComponent);
        }

        lastComponent = component;
    }
}
