/*
 * Builds the About window body: it reads the client config from the XoKeyStores singleton, derives
 * a keystore count and a token flag, and renders them with the installed version as HTML in a
 * JTextPane. BaseMenuItem calls getPanelInternal when the tray item is clicked and handles the
 * checked exceptions it throws.
 */
package com.galsavex.privacy.ui.components;

import com.galsavex.privacy.crypto.ClientConfig;
import com.galsavex.privacy.crypto.XoKeyStores;
import com.galsavex.privacy.minihttp.resources.LocalConfig;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;

/**
 * About panel. Shows the installed version, the number of keystores
 * and whether a token is present.
 */
public class AboutPanel extends BaseMenuItem {
    
    // Statically defined global ID
    public static final String ID = "AboutPanel";
    public static final String TITLE = "About";
    /**
     * Stored into BaseMenuItem's width and height, which render captures to fix the About frame at
     * 420 by 200 pixels.
     */
    public static final int WIDTH = 420, HEIGHT = 200; 
    
    public AboutPanel() {
        super(ID, TITLE);
        setHeight(HEIGHT);
        setWidth(WIDTH);
    }
    
    @Override
    protected JPanel getPanelInternal() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        
        JPanel mainPanel = new JPanel();
        ClientConfig config = XoKeyStores.getInstance().getConfig();
        String version = config.getVersion();
        Set<String> ks = config.getKeyStoreInfo();
        int nKeystores = config.getKeyStoreInfo().size();
        boolean hasToken = false;
        // A token counts as present when any keystore entry ends with PKCS11; for the set {"A",
        // "B-PKCS11"} this gives nKeystores 2 and hasToken true, and the loop stops at the first
        // match.
        for (String keyStore : ks) {
            if (keyStore.endsWith("PKCS11")) {
                hasToken = true;
                break;
            }
        }
        
        Color baseColor = LocalConfig.getBaseColor();
        JPanel msgPanel = new JPanel();
        msgPanel.setLayout(new BoxLayout(msgPanel, BoxLayout.PAGE_AXIS));
        msgPanel.setBackground(baseColor);
        JTextPane msg = new JTextPane();
        msg.setBackground(baseColor);
        msg.setEditorKit(new HTMLEditorKit());
        msg.setAlignmentX(Component.LEFT_ALIGNMENT);
        StringBuffer messageBuff = new StringBuffer();
        // The outer div takes the shared inline style from BaseMenuItem and each inner div holds
        // one label and value; the outer div is closed by the third append.
        messageBuff.append("<div "+_MI_PANEL_DIV_CSS+"><div><b>Installed version:</b> "+version+"</div>");
        messageBuff.append("<div><b>Number of Keystores:</b> "+nKeystores+"</div>");
        messageBuff.append("<div><b>Token present:</b> "+hasToken+"</div></div>");
        msg.setText(messageBuff.toString());
        msgPanel.add(msg);
        mainPanel.add(msgPanel);
        
        return mainPanel;
    }
}
