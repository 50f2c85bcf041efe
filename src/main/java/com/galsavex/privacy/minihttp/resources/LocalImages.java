/*
 * Loads images stored next to this class on the classpath and keeps one scaled icon.
 * getDefaultImage and getSplashImage both go through getImageByName. getIcon scales the default
 * image to 24x24 on its first call and returns that same icon on every later call.
 */
package com.galsavex.privacy.minihttp.resources;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalImages {
	private static Logger log = LogManager.getLogger(LocalImages.class);
	public final static String DEFAULT_IMG_NAME = "KMA.png";
	public final static String SPLASH_IMG_NAME = "KMA-splash.png";
	public static final int ICON_WIDTH = 24;
	public static final int ICON_HEIGHT = 24;

	private static ImageIcon _icon = null;

	public static Image getDefaultImage() {
		return getImageByName(DEFAULT_IMG_NAME);
	}

	public static Image getSplashImage() {
		return getImageByName(SPLASH_IMG_NAME);
	}

	public static ImageIcon getIcon() {
		if (_icon == null) {
			_icon = new ImageIcon(getDefaultImage().getScaledInstance(ICON_WIDTH, ICON_HEIGHT, Image.SCALE_DEFAULT));
		}
		return _icon;
	}

	protected static Image getImageByName(final String imgName) {
		// The name has no leading slash, so getResource looks it up in this class's package
		// directory.
		URL url = LocalImages.class.getResource(imgName);
		Image image = new ImageIcon(url).getImage();
		log.debug(imgName + ":[" + url + "]::imagex => " + image);
		return image;
	}

}
