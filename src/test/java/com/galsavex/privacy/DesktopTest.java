/*
 * Exercises the agent's desktop side through its windows, tray menu and a second process. Tests
 * drive the tray by calling the menu items' own action listeners on the Swing event thread, then
 * wait for the window with the expected title and read its text or table. The @AfterEach step
 * resets the updates setting and disposes showing JFrames, so each test starts from the same tray
 * and window state. One test launches a second agent against the same home to check that only one
 * instance runs, and another captures standard output around PKCS11Test.main.
 */
package com.galsavex.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsavex.privacy.minihttp.resources.LocalLogManager;
import com.galsavex.privacy.ui.PKCS11Test;
import com.galsavex.privacy.ui.SessionManager;
import com.galsavex.privacy.ui.components.ComponentManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent on a desktop: splash, single instance, tray menu, token login and PKCS11Test.
 */
class DesktopTest {

    @BeforeAll
    static void start() throws Exception {
        Agent.start();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // One test sets ekma.disableUpdates to "true"; passing null here resets it before the next
        // test reads the tray menu.
        Agent.setting("ekma.disableUpdates", null);
        // Disposal runs on the event thread and invokeAndWait blocks until it is done; only
        // showing JFrames are closed, so a hidden splash frame is still there for the splash test.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JFrame && w.isShowing()) {
                    w.dispose();
                }
            }
        });
    }

    static List<String> labels(Iterable<MenuItem> items) {
        List<String> l = new ArrayList<>();
        items.forEach(i -> l.add(i.getLabel()));
        return l;
    }

    static List<MenuItem> trayItems() {
        // Only the first tray icon's popup is read; with no tray icon the array index fails and
        // the test errors out.
        PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /** Chooses the tray menu item as a user does. */
    static void choose(String label) throws Exception {
        // The label must match exactly; when it is absent, e.g. "Check for updates" with updates
        // disabled, orElseThrow fails the test.
        MenuItem item = trayItems().stream().filter(i -> i.getLabel().equals(label)).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(() -> {
            // Each registered listener is called directly with the label as the action command, on
            // the event thread as a real menu click would be.
            for (ActionListener l : item.getActionListeners()) {
                l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
            }
        });
    }

    /** Chooses the tray menu item and answers the window it opens. */
    static Window choose(String label, String title) throws Exception {
        choose(label);
        return Agent.waitForWindow(w -> w instanceof Frame && title.equals(((Frame) w).getTitle()));
    }

    static String text(Window w) {
        // Takes the first JTextPane in the window, strips HTML tags and collapses whitespace, so
        // "Installed version: <b>Linux-1.0.0</b>" becomes "Installed version: Linux-1.0.0" for the
        // contains checks.
        return Agent.find(w, JTextPane.class, t -> true).getText().replaceAll("<[^>]+>", "").replaceAll("\\s+", " ");
    }

    @Test
    void splashIsHiddenOnceTheServerIsUp() {
        // The flag makes the test fail when no splash frame exists at all, not just when one is
        // still showing.
        boolean found = false;
        for (Window w : Window.getWindows()) {
            if (w instanceof Frame && "Welcome to Acme KMA".equals(((Frame) w).getTitle())) {
                found = true;
                assertFalse(w.isShowing());
            }
        }
        assertTrue(found);
    }

    @Test
    void secondStartShowsWhyAndExitsWithOneWhenClosed() throws Exception {
        Path out = Files.createTempFile("kma-second", ".log");
        // The second process gets the same user.home as the running agent, so both compete for the
        // same process lock.
        Process second = Agent.startAnother(out, "-Duser.home=" + Agent.home);
        Robot user = new Robot();
        // Polls for up to 60 half-second rounds while the process lives; once the log shows the
        // lock failure, each round presses Escape on the centred dialog until the process ends.
        for (int i = 0; i < 60 && second.isAlive(); i++) {
            if (Files.readString(out).contains("FATAL::Could not lock process")) {
                // The dialog is centred on the screen: point at it and close it with Escape.
                Thread.sleep(1000);
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                user.mouseMove(screen.width / 2, screen.height / 2);
                user.keyPress(KeyEvent.VK_ESCAPE);
                user.keyRelease(KeyEvent.VK_ESCAPE);
            }
            second.waitFor(500, TimeUnit.MILLISECONDS);
        }
        assertTrue(second.waitFor(10, TimeUnit.SECONDS));
        assertEquals(1, second.exitValue());
        // After the second process exits with 1, the first agent still answers /conf with status
        // 200.
        assertEquals(200, Agent.get("/conf").statusCode());
    }

    @Test
    void trayMenuHoldsItsItemsAndUpdatesOnlyWhenEnabled() throws Exception {
        assertEquals(List.of("Check for updates", "Sessions", "View Logs", "About", "Quit"), labels(trayItems()));
        Agent.setting("ekma.disableUpdates", "true");
        // This reads ComponentManager's item list after the setting changes, not the tray popup,
        // so it checks the list that gets built without updates.
        assertEquals(List.of("Sessions", "View Logs", "About", "Quit"),
                labels(ComponentManager.getInstance().getSystemTrayMenuItems()));
    }

    @Test
    void checkForUpdatesOffersTheNewerVersion() throws Exception {
        // Writes a versions file listing 1.0.1 for Linux; the window must then compare it with the
        // installed Linux-1.0.0.
        Files.writeString(Agent.home.resolve("versions.json"),
                "[{\"os\":\"Linux\",\"version\":\"1.0.1\",\"file\":\"https://downloads.agent.example/kma.deb\"}]");
        Window w = choose("Check for updates", "New EKMA Version Available!");
        assertTrue(text(w).contains("Installed version: Linux-1.0.0"), text(w));
        assertTrue(text(w).contains("New version available: 1.0.1"), text(w));
        assertTrue(Agent.find(w, AbstractButton.class, b -> b.getText().equals("Download version 1.0.1 for Linux")) != null);
    }

    @Test
    void sessionsShowsTheOperationsDone() throws Exception {
        // KeyLength is left out, so this keygen fails and becomes the newest row of the Sessions
        // table.
        Agent.post("/crypto/keygen", Map.of("KeyStoreId", Agent.TOKEN_STORE, "KeyAlg", "RSA", "CorrelationId", "desktop"),
                "Generate");
        Window w = choose("Sessions", "Sessions");
        JTable table = Agent.find(w, JTable.class, t -> true);
        // The last table row is taken as the newest entry; it has to line up with the operation
        // posted above.
        int last = table.getRowCount() - 1;
        assertEquals(SessionManager.getSessions().length, table.getRowCount());
        assertEquals("KEYGEN", table.getValueAt(last, 1).toString());
        assertEquals("FAILED", table.getValueAt(last, 2).toString());
        assertEquals("ERROR: No key length set", table.getValueAt(last, 3));
    }

    @Test
    void aboutShowsVersionStoresAndToken() throws Exception {
        String about = text(choose("About", "About"));
        assertTrue(about.contains("Installed version: Linux-1.0.0"), about);
        assertTrue(about.contains("Number of Keystores: 1"), about);
        assertTrue(about.contains("Token present: true"), about);
    }

    @Test
    void viewLogsHandsTheLogFileToTheDesktop() throws Exception {
        // KMA_OPENED names the file where the opened path gets recorded; deleting it first means
        // the loop below sees only this run's write.
        Path opened = Path.of(System.getenv("KMA_OPENED"));
        Files.deleteIfExists(opened);
        choose("View Logs");
        // Waits up to 100 rounds of 100 ms, 10 seconds in all, for the file to appear.
        for (int i = 0; i < 100 && !Files.exists(opened); i++) {
            Thread.sleep(100);
        }
        // trim drops a trailing newline, so only the path itself is compared with the log
        // appender's file name.
        assertEquals(LocalLogManager.getLogAppender().getFileName(), Files.readString(opened).trim());
    }

    @Test
    void wrongPinIsToldAndAskedAgain() throws Exception {
        assertEquals("Incorrect PIN. Please try again.", Agent.wrongPinMessage);
        assertTrue(Agent.get("/conf").body().contains(Agent.TOKEN_STORE));
    }

    @Test
    void pkcs11TestPrintsEachAvailableStore() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured with autoflush, and the finally block puts the real System.out back
        // even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            PKCS11Test.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String out = printed.toString();
        // The store id, "KS => PKCS11" and the opening bracket of the list must come on
        // consecutive lines.
        assertTrue(out.contains("KSID => " + Agent.TOKEN_STORE + "\nKS => PKCS11\n["), out);
    }
}
