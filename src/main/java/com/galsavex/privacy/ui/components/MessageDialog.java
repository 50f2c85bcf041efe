/*
 * Shows a read-only message, plus an exception's localized message when one is given, as the body
 * of a BaseDialog prompt. The constructors chain to the four-argument form, and every listener
 * added here fires when option 0 is chosen.
 */
package com.galsavex.privacy.ui.components;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A message dialog to display general information
 * or an error.
 */
public class MessageDialog extends BaseDialog {
    
    private static final String DEFAULT_TITLE = "Acme KMA Alert";
    
    /**
     * Shadows BaseDialog's title; the getTitle override makes prompt build the frame title from
     * this field.
     */
    private String title = DEFAULT_TITLE;
    private String message;
    private boolean isError;
    private Exception ex;
    private ArrayList<ActionListener> actions;
    
    public MessageDialog(String message) {
        this(message, DEFAULT_TITLE, false, null);
    }
    
    public MessageDialog(String message, String title) {
        this(message, title, false, null);
    }
    
    public MessageDialog(String message, String title, boolean isError) {
        this(message, title, isError, null);
    }
    
    public MessageDialog(String message, String title, boolean isError, Exception ex) {
        super();
        this.message = message;
        this.isError = isError;
        this.ex = ex;
        this.actions = new ArrayList<ActionListener>();
        this.title = title;
    }
    
    public void addActionListener(ActionListener l) {
        this.actions.add(l);
        // Re-registers one fan-out handler at option index 0 on each call, so every listener added
        // so far runs, in insertion order, when the first option is chosen; with the default
        // options that option is OK.
        setOptionAction(e -> this.actions.forEach(a -> a.actionPerformed(e)), 0);
    }
    
    @Override
    public JPanel render() {
        JPanel msgPanel = new JPanel();
        
        // Width and height default to 640 each from BaseDialog.
        msgPanel.setSize(this.getWidth(), this.getHeight());
        
        JTextArea messageTxt = new JTextArea(this.getMessage());
        messageTxt.setLineWrap(true);
        // Forty columns by twenty rows, with line wrapping, set the text area's preferred size, so
        // long messages wrap instead of widening the dialog.
        messageTxt.setColumns(40);
        messageTxt.setRows(20);
        messageTxt.setAutoscrolls(true);
        messageTxt.setEditable(false);
        
        msgPanel.add(messageTxt);
        if (this.getEx() != null) {
            JTextArea errorText = new JTextArea(this.getEx().getLocalizedMessage());
            msgPanel.add(errorText);
        }
        
        return msgPanel;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    @Override
    public String getTitle() {
        return title;
    }
    
    @Override
    public void setTitle(String title) {
        this.title = title;
    }
    
    public boolean isIsError() {
        return isError;
    }
    
    public boolean getIsError() {
        return isError;
    }
    
    public void setIsError(boolean isError) {
        this.isError = isError;
    }
    
    public Exception getEx() {
        return ex;
    }
    
    public void setEx(Exception ex) {
        this.ex = ex;
    }
}
