package com.galsavex.privacy.ui.components;

import java.awt.MenuItem;

/**
 * Menu item holds metadata around menu items.
 *
 */
public interface IMenuItem extends IComponent<MenuItem> {

}
