/*
 * Menu item panel of 1250 by 240 whose content is the session table from SessionManager, wrapped
 * in a plain JPanel.
 */
package com.galsavex.privacy.ui.components;

import com.galsavex.privacy.ui.SessionManager;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.swing.JPanel;

public class SessionPanel extends BaseMenuItem {
	public static final String ID = "SessionsPanel";

	public static final String TITLE = "Sessions";

	public static final int WIDTH = 1250;

	public static final int HEIGHT = 240;

	public SessionPanel() {
		super(ID, TITLE);
		setWidth(WIDTH);
		setHeight(HEIGHT);
	}

	@Override
	protected JPanel getPanelInternal() throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {

		final JPanel mainPanel = new JPanel();
		// The table is fetched again each time the panel is built, so it reflects whatever
		// SessionManager returns at that moment.
		mainPanel.add(SessionManager.getTable());

		return mainPanel;
	}
}
