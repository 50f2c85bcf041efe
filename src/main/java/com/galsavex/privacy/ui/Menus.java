/*
 * Eagerly created singleton holding a map from menu id to menu item. addItem keys each item by its
 * getMenuId, so a second item with the same id replaces the first. getMenus returns the live map
 * itself.
 */
package com.galsavex.privacy.ui;

import java.util.HashMap;
import java.util.Map;

public class Menus
{
	private Menus(){}

	private static Menus _menuInst = new Menus();

	public enum XoPrivacyMenuItem
	{
		Transactions("Transactions"),
		SystemLog("System Log");

		private String label;
		XoPrivacyMenuItem(String l)
		{
			setLabel(l);
		}
		public String getLabel()
		{
			return label;
		}
		private void setLabel(String label)
		{
			this.label = label;
		}
	}

	private Map<XoPrivacyMenuItem, PrivacyPortalMenuItem> _menus = new HashMap<XoPrivacyMenuItem, PrivacyPortalMenuItem>();

	public Map<XoPrivacyMenuItem, PrivacyPortalMenuItem> getMenus()
	{
		return _menus;
	}

	public void addItem(PrivacyPortalMenuItem m)
	{
		_menus.put(m.getMenuId(), m);
	}

	public static Menus getInstance()
	{
		return _menuInst;
	}
}
