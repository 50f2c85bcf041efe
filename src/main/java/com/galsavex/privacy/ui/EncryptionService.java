/*
 * Starts the desktop service: it sets the log level, shows a splash screen, and takes an exclusive
 * lock on a file in the temp directory so only one process runs. With the lock, it starts the
 * system tray, initializes the keystore registry and launches a TLS HTTP server using a PKCS12
 * certificate file and passwords from local configuration. Without it, it logs a fatal error and
 * shows a dialog whose closing exits with status 1. The splash is hidden on either path.
 */
package com.galsavex.privacy.ui;

import com.galsavex.privacy.crypto.XoKeyStores;
import com.galsavex.privacy.minihttp.Certificate;
import com.galsavex.privacy.minihttp.EncryptionContainer;
import com.galsavex.privacy.minihttp.KeyStoreReader;
import com.galsavex.privacy.minihttp.KeyStoreType;
import com.galsavex.privacy.minihttp.MiniHttpServer;
import com.galsavex.privacy.minihttp.SecureProtocol;
import com.galsavex.privacy.minihttp.SecureSocketContext;
import com.galsavex.privacy.minihttp.resources.LocalConfig;
import com.galsavex.privacy.minihttp.resources.LocalLogManager;
import com.galsavex.privacy.ui.components.MessageDialog;
import com.galsavex.privacy.ui.components.SplashScreen;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EncryptionService
{
	private static Logger log = LogManager.getLogger(EncryptionService.class);
	final static String LOCK_FILE_EXT = ".lock";	// extension of lock filename

	public static void main(String[] argv) throws Exception
	{
		// Set the initial log level
		Level level = LocalConfig.getLogLevel();
		// Set before anything else so that lock and startup messages already obey the configured
		// level.
		LocalLogManager.setRootLogLevel(level);

		File lockFile = getLockFile();

		var splash = new SplashScreen();
		splash.show();

		if (lockInstance(lockFile))
		{
			XoPrivacyPortalSystemTray.runme();

			XoKeyStores ks = XoKeyStores.getInstance();
			// Must run before the keystore count is logged, because that count reads the
			// registry's configuration.
			ks.init();

			MiniHttpServer mhs = null;

			var ksr = new KeyStoreReader(KeyStoreType.PKCS12,
				LocalConfig.getCertificateFile(),
				LocalConfig.getKeyStorePassword(),
				LocalConfig.getServerCertPassword() );

			var ssc = new SecureSocketContext(ksr, SecureProtocol.TLS);
			var c = new Certificate(ssc);
			mhs =  new MiniHttpServer(new EncryptionContainer(), LocalConfig.getHttpHost(), LocalConfig.getHttpPort(), c);

			mhs.start();

			log.info("EncryptionService::" + LocalConfig.getAppTitle() + " v" + LocalConfig.getVersion() + " started on => " + LocalConfig.getEKMABaseUrl());
			log.info("EncryptionService::There are "+ks.getConfig(null).getKeyStoreInfo().size()+" available keystores.");
		}
		else
		{
			var m = "FATAL::Could not lock process. Only one instance of EKMA may run. Check lock file: " + lockFile.getAbsolutePath();
			log.fatal(m);
			var errorD = new MessageDialog(m, "Could not start Corvant KMA", true, null);

			// The process exits with status 1 only when the user closes the dialog.
			errorD.setOnCloseAction(evt -> System.exit(1));
			errorD.prompt();
		}

		splash.hide();
	}

	/**
	 * Gets the lock file for this application instance
	 *
	 * @return the lock file for this application instance
	 */
	private static File getLockFile()
	{
		File baseDir = new File(System.getProperty("java.io.tmpdir"));
		// Fully qualified class name plus ".lock", e.g.
		// com.galsavex.privacy.ui.EncryptionService.lock.
		File file    = new File(baseDir, EncryptionService.class.getName() + LOCK_FILE_EXT);
		log.info("Using lockfile => "+file.getAbsolutePath());

		return file;
	}

	/**
	 * Lock a file in a non-blocking fashion for this process.
	 *
	 * @param file the file to obtain a lock on
	 * @return true if the file was successfully locked, false otherwise
	 */
	private static boolean lockInstance(final File file)
	{
		log.info("EncryptionService lock file => "+ file.getAbsolutePath());
		try
		{
			// Mode rw creates the file if it does not exist.
			final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			// tryLock does not wait. It returns null when another process holds the lock, and it
			// throws OverlappingFileLockException when this JVM already holds it, which the catch
			// turns into false.
			final FileLock fileLock = randomAccessFile.getChannel().tryLock();

			if (fileLock == null)
			{
				randomAccessFile.close();
				return false;
			}

			// The file stays open and locked for the life of the process. At JVM shutdown the hook
			// releases the lock, closes the file and deletes it.
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						fileLock.release();
						randomAccessFile.close();
						log.info("Removing lock succeeded: " + file.delete());
					}
					catch (Exception e)
					{
						log.error("Unable to remove lock file: " + file, e);
					}
				}
			});

			return true;
		}
		catch (Exception e)
		{
			log.error("Unable to create and/or lock file: " + file, e);
			return false;
		}
	}

}
