/*
 * Dialog contract: render yields a JPanel, option and close handlers are registered, and prompt
 * shows it and returns a code.
 */
package com.galsavex.privacy.ui.components;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Dialog component methods.
 */
public interface IDialog extends IComponent<JPanel> {

    public int getMessageType();
    
    public void setOptionAction(ActionListener action, int optidx);
    
    public void setOnCloseAction(ActionListener action);
    
    public int prompt();

}
