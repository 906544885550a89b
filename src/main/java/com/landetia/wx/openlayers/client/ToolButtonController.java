package com.landetia.wx.openlayers.client;

import com.google.gwt.user.client.ui.ToggleButton;

import java.util.Collection;

/**
 * A simple class that controls the activation of a toggle button and the command
 * that entails thereof.
 * <p>
 * Some key assumptions have been made to keep this simple. For example:
 * ToggleButtons controlled by this class are exclusive within their respective
 * panels.
 * <p>
 * Also, each concrete instance of this controller is responsible for managing
 * the activation and deactivation of its buddy button.
 */
public abstract class ToolButtonController {

    private final ToggleButton button;

    public ToolButtonController(ToggleButton button) {
        this.button = button;
    }

    // A flag for deciding if the tool is activated or not.
    public abstract boolean isActive();
    
    /**
     * The button is set down before onActivate, and onActivate runs only while isActive() is
     * false, so repeated calls do nothing more.
     */
    public void activate() {
        button.setFocus(false);
        if (!button.isDown()) {
            button.setDown(true);
        }
        //only activate if not already active.
        if (!isActive()) {
            onActivate();
        }
    }

    /**
     * The mirror of activate: onDeactivate runs only while the tool reports itself active.
     */
    public void deactivate() {
        if (button.isDown()) {
            button.setDown(false);
        }
        // only deactivate if active.
        if (isActive()) {
            onDeactivate();
        }


    }
   
    // An utility method to simplify some activation procedures.
    public boolean isFor(Object source) {
        // The source is compared with the button using equals, so the event source must be the
        // button itself.
        return button.equals(source);
    }

    // An activate procedure for when the controller is activated.
    protected abstract void onActivate();

    // A deactivate procedure for when the controller is deactivated.
    protected abstract void onDeactivate();

    /**
     * This method simplifies the activate and deactivate cycle for a group of tools.
     * @param source the trigger object
     * @param controllers the buddy {@link ToolButtonController} instances.
     */
    public static void activateTool(Object source, Collection<ToolButtonController> controllers) {
        // If no controller matches, every tool is deactivated. Work follows collection order, so
        // one tool's onActivate may run before another's onDeactivate.
        for (ToolButtonController controller : controllers) {
            if (controller.isFor(source)) {
                controller.activate();
            } else {
                controller.deactivate();
            }
        }
    }
}
