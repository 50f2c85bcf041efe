/*
 * Builds an update panel that runs the update check synchronously each time it is built and shows
 * the installed version together with the check's message. The installed version is the operating
 * system and version from LocalConfig joined by a dash. When the check does not report Ok and
 * supplies a download link, the window is retitled and a button is added that opens the link in
 * the desktop browser. If opening the link fails, the error text is added to the panel.
 */
package com.galsavex.privacy.ui.components;

import com.galsavex.privacy.minihttp.resources.LocalConfig;
import com.galsavex.privacy.model.VersionInfo;
import com.galsavex.privacy.system.SystemCheckManager;
import com.galsavex.privacy.system.SystemCheckResult;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Panel that checks for updates and offers a download link for a newer version.
 */
public class UpdatePanel extends BaseMenuItem {

	public static final String ID = "UpdatePanel";

	public static final String TITLE = "Check for updates";

	public static final String TITLE_NEW = "New EKMA Version Available!";
	
	public static final int WIDTH = 420;

	public static final int HEIGHT = 200;

	private Logger log = LogManager.getLogger(UpdatePanel.class);

	/**
	 * Constructor.
	 */
	public UpdatePanel() {
		super(ID, TITLE);
		setHeight(HEIGHT);
		setWidth(WIDTH);

	}

	@Override	
	protected JPanel getPanelInternal() throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		final JPanel mainPanel = new JPanel();
		// For example, operating system "linux" and version "2.0" give "linux-2.0".
		final String version =  LocalConfig.getOperatingSystem() + "-" + LocalConfig.getVersion(); 
		
		final SystemCheckResult<VersionInfo> systemCheckResult = SystemCheckManager.getInstance().checkForUpdates();
		

		final Color baseColor = LocalConfig.getBaseColor();

		final JPanel updatePanel = new JPanel();
		updatePanel.setLayout(new BoxLayout(updatePanel, BoxLayout.Y_AXIS));

		updatePanel.setBackground(baseColor);

		final JTextPane versionPanel = new JTextPane();
		versionPanel.setBackground(baseColor);

		versionPanel.setEditorKit(new HTMLEditorKit());
		String versionTxt = "<div><b>Installed version:</b> " + version + "</div>";
		versionPanel.setText(versionTxt);

		final JTextPane messagePanel = new JTextPane();
		messagePanel.setBackground(baseColor);
		messagePanel.setEditorKit(new HTMLEditorKit());
		
		final StringBuffer messageBuff = new StringBuffer();
		// The message block repeats the installed-version line and then appends the check result's
		// message text, which is treated as HTML.
		messageBuff.append(
				"<div style='padding:4px; margin: 8px; border: 0px solid #DDDDDD; width:300px; height: 40px; align: center;'>" + versionTxt
						+ systemCheckResult.message + "</div>");

		messagePanel.setText(messageBuff.toString());
		mainPanel.add(updatePanel);


		// Both conditions are needed: a non-Ok result without a file link shows only the message,
		// without the button or the new title.
		if (systemCheckResult.status != SystemCheckResult.STATUS.Ok && systemCheckResult.data.file != null) {
			setTitle(TITLE_NEW);
			final JButton updateButton = new JButton(
					"Download version " + systemCheckResult.data.version + " for " + systemCheckResult.data.os);
			// Runs on each click; a malformed link makes the URI constructor throw, and a failure
			// to browse ends up in the same catch.
			updateButton.addActionListener((ActionEvent evt) -> {
				Desktop desktop = Desktop.getDesktop();
				try {
					desktop.browse(new URI(systemCheckResult.data.file));
				} catch (Exception e) {
					final String message = "Could not visit update link: " + systemCheckResult.data.file + ": "
							+ e.getLocalizedMessage();
					log.error(message, e);
					final JFormattedTextField err = new JFormattedTextField(message);
					mainPanel.add(err);
					// The error field is added to a panel that is already on screen, so revalidate
					// and repaint are needed for it to appear.
					mainPanel.revalidate();
					mainPanel.repaint();

				}
			});

			// The message goes into the vertical inner panel, while the button is placed in the
			// outer panel after it.
			updatePanel.add(messagePanel);
			mainPanel.add(updateButton);			
		} else {
			updatePanel.add(messagePanel);
		}
		return mainPanel;
	}
}
