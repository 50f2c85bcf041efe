/*
 * Borderless splash window of a fixed 440 by 300 size whose only content is a panel that paints
 * the splash image. The constructor builds and centers the frame at once, and show and hide only
 * toggle its visibility, so the window can be displayed without going through the menu item's own
 * panel handling.
 */
package com.galsavex.privacy.ui.components;

import com.galsavex.privacy.minihttp.resources.LocalImages;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Undecorated splash screen window.
 */
public class SplashScreen extends BaseMenuItem {

	private static Logger log = LogManager.getLogger(SplashScreen.class);

	public static final String ID = "SplashScreenPanel";

	public static final String TITLE = "Welcome to Acme KMA";

	public static final int WIDTH = 440;

	public static final int HEIGHT = 300;

	private JFrame splashFrame = null;

	/**
	 * Constructor.
	 */
	public SplashScreen() {
		super(ID, TITLE);
		setHeight(HEIGHT);
		setWidth(WIDTH);
		splashFrame = new JFrame(getTitle());

		splashFrame.setIconImage(LocalImages.getDefaultImage());
		splashFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Using one dimension for preferred, maximum and minimum size pins the frame at 440 by
		// 300.
		final Dimension dim = new Dimension(WIDTH, HEIGHT);
		splashFrame.setPreferredSize(dim);
		splashFrame.setMaximumSize(dim);
		splashFrame.setMinimumSize(dim);
		// Remove all the title bars and decorations, leaving only content.
		splashFrame.setUndecorated(true);

		// center it on the screen
		splashFrame.setLocationRelativeTo(null);
		try {
			final JPanel pnl = getPanelInternal();
			pnl.setOpaque(true);
			// put up the image
			splashFrame.add(pnl);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			// On failure the error is logged and the frame is left without content, but it is
			// still created and can be shown.
			log.warn("Could not draw splash screen: " + e.getLocalizedMessage(), e);
		}

	}

	@SuppressWarnings("serial")
	@Override
	protected JPanel getPanelInternal() throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {

		final JPanel splash = new JPanel() {
			@Override
			public void paintComponent(final Graphics g) {
				super.paintComponent(g);
				// The image is fetched again on every repaint and drawn unscaled from the top-left
				// corner, so any part larger than 440 by 300 is clipped.
				g.drawImage(LocalImages.getSplashImage(), 0, 0, null);
			}
		};

		return splash;
	}

	public void show() {
		splashFrame.setVisible(true);
	}

	public void hide() {
		splashFrame.setVisible(false);
	}
}
