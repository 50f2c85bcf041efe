/*
 * Shows a security alert dialog for one request: its title and message as HTML and, when the
 * request id is usable, a formatted match line plus a checkbox that turns prompting off for that
 * id through the policy SecurityManager. Both constructors only copy operation, title, message and
 * request id and set the two dialog buttons; no UI is built until render is called. render
 * requires a request id unless the operation equals the configured exit operation, and throws
 * otherwise.
 */
package com.galsavex.privacy.ui.components;

import com.galsavex.privacy.controller.RequestHandler;
import com.galsavex.privacy.minihttp.resources.LocalConfig;
import com.galsavex.privacy.minihttp.resources.LocalImages;
import com.galsavex.privacy.minihttp.resources.UIProperties.GLOBAL_UI_PROPERTY;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pop up dialog for security warnings.
 */
public class SecurityPrompt extends BaseDialog {

	/**
	 * Placeholder in the SecurityMatchMessageFmt text that formatSecurityPrompt replaces with the
	 * request id.
	 */
	private static final CharSequence MATCH_CODE = "__CODE__";

	/**
	 * Placeholder in the same format text that is replaced with the operation.
	 */
	private static final CharSequence MATCH_ACTION = "__ACTION__";

	/**
	 * A request id equal to this, ignoring case, is handled in render the same as a null or empty
	 * id.
	 */
	private static final String UNDEF = "undefined";

	private static Logger log = LogManager.getLogger(SecurityPrompt.class);

	private String requestId;
	private String operation;
	private String title;
	private String message;

	/**
	 * control for suspending popup prompts
	 */
	private JCheckBox suspendPromptsCheckBox;

	/**
	 * Test constructor.
	 * 
	 * @param operation Requested operation.
	 * @param title Dialog window title.
	 * @param message Security alert message.
	 * @param requestId Request id.
	 */
	public SecurityPrompt(final String operation, final String title, final String message,
			final String requestId) {
		super();

		this.operation = operation;
		this.requestId = requestId;
		this.title = title;
		this.message = message;
		// Button options: the localized Cancel label first, then the operation string itself as
		// the label of the second button.
		setOptions(new Object[]{getUIProperties().getStringValue(GLOBAL_UI_PROPERTY.Cancel), operation});
	}

	/**
	 * Constructor with properties.
	 * 
	 * @param handler Request handler supplying operation, title and message.
	 * @param requestId Request id.
	 */
	public SecurityPrompt(final RequestHandler handler, final String requestId) {
		super();

		this.operation = handler.getOperation();
		this.requestId = requestId;
		this.title = handler.getTitle();
		this.message = handler.getMessage();

		setOptions(new Object[]{getUIProperties().getStringValue(GLOBAL_UI_PROPERTY.Cancel), operation});
	}

	/**
	 * window title.
	 * 
	 * @return window title
	 */
	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * action code.
	 * 
	 * @return action code
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * dialog message.
	 * 
	 * @return dialog message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * request id.
	 * 
	 * @return request id
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * "Suspend popups" Checkbox, initially checked.
	 * 
	 * @return suspend prompt control
	 */
	public JCheckBox getSuspendPromptCheckBox() {
		// Built lazily on the first call; later calls, including the one from render, return the
		// same checkbox with its listeners already attached.
		if (this.suspendPromptsCheckBox == null) {
			this.suspendPromptsCheckBox = new JCheckBox(getUIProperties().getStringValue(GLOBAL_UI_PROPERTY.SecurityPromptSuspendMessage));
			this.suspendPromptsCheckBox.setBackground(Color.LIGHT_GRAY);
			this.suspendPromptsCheckBox.setVisible(false);
			this.suspendPromptsCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent event) {
					log.info("SecurityPrompt::Action " + event);
				}
			});

			this.suspendPromptsCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent event) {
					log.debug(
							"Ignoring all securtity prompts for 5 minutes, for requestId: " + getRequestId()
									+ ":" + suspendPromptsCheckBox.isSelected());
					// The flag is inverted: checked means prompting is turned off for this request
					// id, unchecked turns it back on.
					com.galsavex.privacy.policy.SecurityManager.getInstance().setPrompt(getRequestId(),
							!suspendPromptsCheckBox.isSelected());
				}
			});

			// Runs after the item listener is attached, so moving from the default unchecked state
			// to checked fires it once and already calls setPrompt(id, false) when the checkbox is
			// first created.
			this.suspendPromptsCheckBox.setSelected(true);
		}
		return this.suspendPromptsCheckBox;
	}

	/**
	 * 
	 * @return JPanel
	 */
	@Override
	public JPanel render() {
		final Color baseColor = LocalConfig.getBaseColor();
		setCustomIcon(LocalImages.getIcon());

		// set body
		final JPanel msgPanel = new JPanel();
		msgPanel.setLayout(new BoxLayout(msgPanel, BoxLayout.Y_AXIS));

		msgPanel.setBackground(baseColor);

		final JTextPane msg = new JTextPane();
		msg.setBackground(baseColor);

		msg.setEditorKit(new HTMLEditorKit());
		msg.setText("<h3>" + getTitle() + "</h3>" + getMessage());
		msgPanel.add(msg);
		final String exitOp = getUIProperties().getStringValue(GLOBAL_UI_PROPERTY.ExitOperation);
		// For example null, "" and "UNDEFINED" all count as missing, while any other text counts
		// as present.
		final boolean missingReqId = (getRequestId() == null || getRequestId().equals(""))
				||  getRequestId().equalsIgnoreCase(UNDEF);
		final boolean isExit = getOperation().equals(exitOp);
		// With an id, the match text and the suspend checkbox are added below the message; with no
		// id, only the exit operation is allowed through.
		if (!missingReqId) {
			final JLabel corrTitle = new JLabel();
			corrTitle.setBackground(baseColor);
			final JTextPane corrMessage = new JTextPane();
			corrMessage.setBackground(baseColor);

			corrMessage.setEditorKit(new HTMLEditorKit());
			corrMessage.setText(formatSecurityPrompt());
			msgPanel.add(corrTitle);
			msgPanel.add(corrMessage);
			msgPanel.add(getSuspendPromptCheckBox());
		} else {
			if (!isExit) {
				// A missing id on any operation other than the exit operation aborts rendering, so
				// no dialog body is returned.
				throw new RuntimeException("Access denied: Request ID missing.");
			}

		}

		return msgPanel;
	}

	/**
	 * 
	 * @return String for formatting security prompt.
	 */
	private String formatSecurityPrompt() {
		// Example: with the format "Request __CODE__ asks for __ACTION__", id "r7" and operation
		// "Sign", the result is "Request r7 asks for Sign".
		final String reqMatchMessage = getUIProperties()
				.getStringValue(
						GLOBAL_UI_PROPERTY.SecurityMatchMessageFmt)
				.replace(MATCH_CODE, getRequestId()).replace(MATCH_ACTION, getOperation());
		final String promptMessage = "<span style='font-size:12px; font-family: Arial, Helvetica, sans-serif;'>" +
				getUIProperties().getStringValue(GLOBAL_UI_PROPERTY.SecurityMatchTitle) +
						"</span>";
				
		// The styled title span comes first and the substituted match message follows it directly,
		// with no separator between them.
		return promptMessage + reqMatchMessage;
	}
}
