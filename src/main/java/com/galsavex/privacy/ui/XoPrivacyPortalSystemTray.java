/*
 * Each runme call makes one tray icon. Where the desktop has no system tray it logs a warning and
 * stops. Otherwise it fills a popup menu with ComponentManager's items in the order given and adds
 * an icon with the default image and the app title. A failure to add the icon is logged, not
 * thrown.
 */
package com.galsavex.privacy.ui;

import com.galsavex.privacy.minihttp.resources.LocalConfig;
import com.galsavex.privacy.minihttp.resources.LocalImages;
import com.galsavex.privacy.ui.components.ComponentManager;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The system tray icon, whose menu holds the items ComponentManager enables.
 */
public class XoPrivacyPortalSystemTray
{
	private static Logger log = LogManager.getLogger(XoPrivacyPortalSystemTray.class);

	public static void runme()
	{
		if (!SystemTray.isSupported())
		{
			log.warn("XoPrivacyPortalSystemTray::No system tray on this desktop.");
			return;
		}
		PopupMenu menu = new PopupMenu();
		for (MenuItem item : ComponentManager.getInstance().getSystemTrayMenuItems())
		{
			menu.add(item);
		}
		TrayIcon icon = new TrayIcon(LocalImages.getDefaultImage(), LocalConfig.getAppTitle(), menu);
		// Scales the image to the size the tray gives its icons.
		icon.setImageAutoSize(true);
		try
		{
			SystemTray.getSystemTray().add(icon);
		}
		catch (AWTException e)
		{
			log.warn("XoPrivacyPortalSystemTray::Could not add the tray icon: " + e.getLocalizedMessage(), e);
		}
	}
}
