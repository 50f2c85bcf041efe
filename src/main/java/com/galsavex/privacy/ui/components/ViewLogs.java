/*
 * Menu action that looks up the current file name of the application's rolling log appender and
 * opens that file with the desktop's default program. An I/O failure is logged and then rethrown
 * as a RuntimeException.
 */
package com.galsavex.privacy.ui.components;

import com.galsavex.privacy.minihttp.resources.LocalLogManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.appender.RollingFileAppender;

public class ViewLogs extends BaseActionMenu {

	private Logger log = LogManager.getLogger(ViewLogs.class);

	public static final String TITLE = "View Logs";

	public ViewLogs() {
		super(TITLE);
	}

	@Override
	protected void run() {


		final RollingFileAppender logfile = LocalLogManager.getLogAppender();		
		final Desktop desktop = Desktop.getDesktop();
		try {
			// Uses the appender's current file name, so the file opened is the one being written
			// now, not an earlier rolled-over file.
			final String logFileLoc = logfile.getFileName();
			
			final File lfile = new File(logFileLoc);
			log.debug("Viewing log file: " + logFileLoc);
			desktop.open(lfile);
		} catch (IOException e) {
			log.error("Cannot open logs: " + e.getLocalizedMessage(), e);

			// The wrapped exception reaches the caller of run after it has been logged.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getComponentId() {
		// The title also serves as the component id, so two actions with the same title share one
		// id.
		return TITLE;
	}
}
