package com.galsavex.privacy.ui.components;

import java.awt.MenuItem;

/**
 * A tray menu item that runs an action when chosen, with no window of its own.
 */
public abstract class BaseActionMenu implements IMenuItem {

    private String title;

    public BaseActionMenu(String title) {
        this.title = title;
    }

    protected abstract void run();

    @Override
    public MenuItem render() {
        MenuItem menu = new MenuItem(getTitle());
        menu.addActionListener(evt -> run());
        return menu;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    // An action has no window, so it has no size.
    @Override
    public void setWidth(int width) {
    }

    @Override
    public void setHeight(int height) {
    }
}
