/*
 * Supplies the shared machinery for modal option dialogs: a subclass provides render, and prompt
 * shows that panel through JOptionPane.showOptionDialog, then maps the chosen index to a
 * registered ActionListener. Handlers live in one map keyed by option index, with -1 reserved for
 * the close handler, so setOptionAction and setOnCloseAction must be called before prompt.
 * Options, default option and icon are plain fields read at prompt time.
 */
package com.galsavex.privacy.ui.components;

import com.galsavex.privacy.minihttp.resources.LocalImages;
import com.galsavex.privacy.minihttp.resources.UIProperties;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base dialog instance type.
 */
public abstract class BaseDialog implements IDialog {
    /**
     * Option IDX value. If you receive this value, it means that the dialog
     * box was closed without a choice.
     */
    public static final int EVENT_CLOSE_WINDOW_IDX = -1;
    /**
     * Action command passed to the close handler, which prompt fires on every return path after
     * any option handler.
     */
    public static final String EVENT_CLOSE_WINDOW = "OnClose";
    private static Logger log = LogManager.getLogger(BaseDialog.class);
    private String componentId;
    private String title;
    private int width = 640;
    private int height = 640;
    /**
     * Maps an option index to its handler; registering the same index twice keeps only the last
     * listener.
     */
    private Map<Integer, ActionListener> actionHandlers;
    private int messageType;
    private JFrame mainFrame;
    /**
     * The options array must hold Strings, since prompt casts the chosen entry to String to
     * compare it with the Cancel label.
     */
    private Object[] options = {DialogButtons.OK.toString()};
    private String option = DialogButtons.OK.toString();
    private int optionType;
    private UIProperties uiProperties;
    private Icon customIcon;

    protected BaseDialog() {
        this.actionHandlers = new HashMap<>();
        // This frame is the parent of every showOptionDialog call made by prompt.
        this.mainFrame = new JFrame();
        this.mainFrame.setAlwaysOnTop(true);
        this.mainFrame.setAutoRequestFocus(true);
        this.mainFrame.setIconImage(LocalImages.getDefaultImage());
    }

    protected UIProperties getUIProperties() {
        // Loaded lazily on first use, so the default UIProperties instance is not touched until
        // prompt or a subclass asks for it.
        if (uiProperties == null) {
            uiProperties = UIProperties.getDefaultInstance();
        }
        return uiProperties;
    }

    public JFrame getFrame() {
        return this.mainFrame;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getComponentId() {
        return componentId;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    @Override
    public int prompt() {
        int retcode = JOptionPane.OK_OPTION;
        String appName =
            getUIProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.AppName);
        String frameTitle = appName + ": " + getTitle();
        String cancel =
            getUIProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.Cancel);
        int choice =
            JOptionPane.showOptionDialog(getFrame(), this.render(), frameTitle, getOptionType(), getMessageType(),
                                         getCustomIcon(), getOptions(), getDefaultOption());

        log.debug("Executing option: " + choice);

        // A dialog closed without a choice counts as cancel.
        String optionChosen = choice >= 0 ? (String)getOptions()[choice] : cancel;
        // Cancel is matched by label, not by index: with options {"OK", C} where C equals the
        // configured Cancel text, choosing index 1 or closing the window returns 1 and skips
        // option handlers, while index 0 runs the handler set for 0, if any.
        if (!cancel.equals(optionChosen)){
            ActionListener listener = this.actionHandlers.get(choice);
            if (listener != null) {
                log.debug("Executing action handler: " + optionChosen);
                ActionEvent event =
                    new ActionEvent(this, ActionEvent.ACTION_PERFORMED, optionChosen);
                listener.actionPerformed(event);
            }
        } else {
            // Returned instead of OK_OPTION (0) when the dialog was canceled or closed without a
            // choice.
            retcode = 1;
        }

        // The close handler runs after any option handler whether the user chose, canceled or
        // closed, which makes it the place for cleanup.
        ActionListener listener = this.actionHandlers.get(EVENT_CLOSE_WINDOW_IDX);
        if (listener != null) {
            log.debug("Executing close window action handler: " + EVENT_CLOSE_WINDOW);
            ActionEvent event =
                new ActionEvent(this, ActionEvent.ACTION_PERFORMED, EVENT_CLOSE_WINDOW);
            listener.actionPerformed(event);
        }
        return retcode;
    }

    public Icon getCustomIcon() {
        return customIcon;
    }

    public void setCustomIcon(Icon i) {
        this.customIcon = i;
    }

    public int getOptionType() {
        return optionType;
    }

    public String getDefaultOption() {
        return option;
    }

    public void setDefaultOption(String opt) {
        this.option = opt;
    }

    public Object[] getOptions() {
        return options;
    }

    public void setOptions(Object[] o) {
        this.options = o;
    }

    @Override
    public int getMessageType() {
        return messageType;
    }

    @Override
    public void setOptionAction(ActionListener action, int optidx) {
        this.actionHandlers.put(optidx, action);
    }

    @Override
    public void setOnCloseAction(ActionListener action) {
        this.actionHandlers.put(EVENT_CLOSE_WINDOW_IDX, action);
    }
}
