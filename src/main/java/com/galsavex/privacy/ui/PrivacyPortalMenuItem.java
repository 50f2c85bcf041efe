/*
 * Menu action base: subclasses supply the click handler and the id that Menus keys them by.
 */
package com.galsavex.privacy.ui;

import java.awt.event.ActionListener;

public abstract class PrivacyPortalMenuItem implements ActionListener
{
	public abstract Menus.XoPrivacyMenuItem getMenuId();
}
