/*
 * Provides the common tray menu item: render returns an AWT MenuItem whose click opens a new
 * fixed-size JFrame holding the subclass's getPanelInternal content plus a Cancel button. Width,
 * height and title are stored here and set by subclasses through the setters. getPanel offers a
 * second route to the same content, retrying getPanelInternal once and falling back to an error
 * panel.
 */
package com.galsavex.privacy.ui.components;

import com.galsavex.privacy.minihttp.resources.LocalImages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base menu item type. This is an abstract class and all menu items should
 * extend this. The system manages all menu items via the interface IMenuItem.
 */
public abstract class BaseMenuItem implements IMenuItem {

    private String componentId;
    private String title;
    private int width = 640;
    private int height = 480;
    private static Logger log = LogManager.getLogger(BaseMenuItem.class);

    /**
     * Inline style attribute for the HTML div that subclasses such as AboutPanel embed in their
     * text panes.
     */
    protected static final String _MI_PANEL_DIV_CSS =
        "style='padding:4px; margin: 8px; border: 0px solid #DDDDDD; width:300px; height: 40px; align: center;'";

    protected BaseMenuItem() {
    }

    public BaseMenuItem(String componentId, String title) {
        this.componentId = componentId;
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getComponentId() {
        return componentId;
    }

    public JPanel getPanel() {
        JPanel mainPanel = null;

        // Any exception on the first call is logged and the call is retried once; only a second
        // failure yields the error panel, so mainPanel is non-null when setSize runs.
        try {
            mainPanel = getPanelInternal();
        } catch (Exception pe) {
            log.info("Provider may not be ready. Retrying: " + pe.getLocalizedMessage(),
                     pe);

            try {
                mainPanel = getPanelInternal();
            } catch (Exception e) {
                log.error("Error instaniating component: " + e.getLocalizedMessage(),
                          e);
                mainPanel =
                        getErrorPanel("Error instaniating component: " + getComponentId(),
                                      e);
            }
        }
        mainPanel.setSize(width, height);
        return mainPanel;
    }

    @Override
    public MenuItem render() {
        IMenuItem that = this;
        MenuItem menu = new MenuItem(getTitle());
        // Title and size are captured when render runs, so later setWidth or setHeight calls do
        // not change frames opened from this menu item.
        final String mtitle = getTitle();
        final int w = getWidth();
        final int h = getHeight();

        menu.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {

                    // Each click builds a fresh frame and panel; getPanelInternal is called
                    // directly, without getPanel's retry, and only its four checked exceptions are
                    // turned into an error panel.
                    JFrame frame = new JFrame(mtitle);
                    JPanel contentPanel;
                    try {
                        contentPanel = getPanelInternal();
                    } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e1) {
                        contentPanel = getErrorPanel("Function not available. Try again.", e1);
                    }
                    JButton cancelButton = new JButton("Cancel");
                    // Cancel disposes only this frame, as closing it does through
                    // DISPOSE_ON_CLOSE.
                    cancelButton.addActionListener(evt -> {
                        frame.dispose();
                    });
                    JPanel buttonPanel = new JPanel();
                    buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                    buttonPanel.add(cancelButton);

                    frame.setIconImage(LocalImages.getDefaultImage());
                    contentPanel.add(buttonPanel);
                    frame.add(contentPanel);
                    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    // Equal preferred, minimum and maximum sizes pin the frame to w by h, and the
                    // null location centers it on screen.
                    Dimension dim = new Dimension(w, h);
                    frame.setPreferredSize(dim);
                    frame.setMaximumSize(dim);
                    frame.setMinimumSize(dim);
                    // Replaces the constructor title with the current getTitle value, read at
                    // click time rather than at render time.
                    frame.setTitle(that.getTitle());
                    frame.pack();
                    frame.setLocationRelativeTo(null);
                    frame.setVisible(true);
                }
            });
        return menu;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    protected abstract JPanel getPanelInternal() throws KeyStoreException,
                                                        NoSuchAlgorithmException,
                                                        CertificateException,
                                                        IOException;

    /**
     * Returns a panel with the message label and, when ex is non-null, a second label with its
     * localized message.
     */
    protected JPanel getErrorPanel(String message, Exception ex) {
        JPanel ep = new JPanel();
        JLabel mLabel = new JLabel(message);
        ep.add(mLabel);
        if (ex != null) {
            JLabel eLabel = new JLabel(ex.getLocalizedMessage());
            ep.add(eLabel);
        }
        return ep;
    }
}
