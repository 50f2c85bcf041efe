package com.galsavex.privacy.ui.components;

/**
 * Quit action. This class will unconditionally terminate the JVM, with a
 * simple System.exit call.
 */
public class QuitAction extends BaseActionMenu {

    public static final String TITLE = "Quit";

    public QuitAction() {
        super(TITLE);
    }

    @Override
    protected void run() {
        System.exit(0);
    }

    @Override
    public String getComponentId() {
        return TITLE;
    }
}
