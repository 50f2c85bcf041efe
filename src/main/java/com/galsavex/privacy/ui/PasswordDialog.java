package com.galsavex.privacy.ui;

import com.galsavex.privacy.minihttp.resources.LocalConfig;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * All components live in the inner frame f. show() and close() act on f, not on this frame.
 */
public class PasswordDialog extends JFrame
{
	private static final long serialVersionUID = 1L;
	private JPasswordField pass;
	private JFrame f;
	private JButton b;
	private JLabel l, m;
	private volatile CountDownLatch latch;

	/**
	 * Creates the dialog
	 *
	 * @param prompt The prompt at the top of the window
	 */
	public PasswordDialog(String prompt)
	{
		this(prompt, null);
	}

	/**
	 * Creates the dialog
	 *
	 * @param prompt The prompt at the top of the window
	 * @param al The ActionListener that will be invoked when the Login button is pressed.
	 */
	public PasswordDialog(String prompt, ActionListener al)
	{
		f = new JFrame(prompt);
		b = new JButton("Login");
		l = new JLabel("Enter token password");
		m = new JLabel(LocalConfig.getAppTitle());

		pass = new JPasswordField(24);
		
		JPanel p  = new JPanel();
		JPanel mp = new JPanel();
		mp.add(m);
		p.add(l);
		p.add(pass);
		p.add(b);
		p.add(mp);
		f.add(p);
		f.setSize(540, 120);
		
		if(al != null)
		{
			b.addActionListener(al);
		}
		// Closing only hides the window. It also releases any caller blocked in
		// promptForPasswordBlocking, which then returns whatever the field holds.
		f.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		f.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				notifyPasswordEntered();
			}
		});
	}

	/**
	 * Runs r synchronously on the Swing event thread. From another thread the caller waits until r
	 * finishes, and exceptions from r are rethrown unchecked.
	 */
	private static void runOnEdt(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(r);
			}
			catch (InterruptedException e)
			{
				// Restore interrupt flag
				Thread.currentThread().interrupt();
				throw new RuntimeException("Interrupted while executing on the EDT", e);
			}
			catch (InvocationTargetException e)
			{
				throw new RuntimeException(e.getCause());
			}
		}

	}

	/**
	 * Get the password the user entered
	 *
	 * @return The entered password
	 */
	public char[] getPassword()
	{
		return pass.getPassword();
	}

	public void prompt(ActionListener listener)
	{
		
	}

	/**
	 * Blocks until notifyPasswordEntered runs or the window closes. On the event thread this would
	 * block the very events that release it. If interrupted, it returns an empty array.
	 */
	public char[] promptForPasswordBlocking()
	{
		// A new latch for each prompt, so an earlier release does not let this call straight
		// through.
		latch = new CountDownLatch(1);
		show();
		try
		{
			latch.await();
		}
		catch (InterruptedException e)
		{
			// Restore interrupt flag
			Thread.currentThread().interrupt();
			return new char[0];
		}
		return pass.getPassword();
	}

	public void notifyPasswordEntered()
	{
		// Read once into a local. With no prompt pending, this does nothing.
		CountDownLatch l = latch;
		if (l != null)
		{
			l.countDown();
		}
	}

	/**
	 * Close the dialog
	 */

	public void close()
	{
		if (f != null)
		{
			runOnEdt(() -> f.setVisible(false));
		}
	}

	/**
	 * Show the dialog with a cleared password field
	 */
	@Override
	public void show()
	{
		if (f != null)
		{
			runOnEdt(() -> {
				// Cleared before each showing so an earlier entry is never returned.
				pass.setText("");
				f.setVisible(true);
				f.toFront();
				f.requestFocus();
				pass.requestFocusInWindow();
			});
		}
	}
	
	public void setMessage(String m, Boolean isError)
	{
		runOnEdt(() -> {
			this.m.setText(m);
			// isError is a Boolean, and a null value throws on unboxing.
			if(isError)
			{
				this.m.setFont(new Font("Helvetica Neue", Font.BOLD, 14));
				this.m.setForeground(Color.RED);
			}
			else
			{
				this.m.setFont(new Font("Helvetica Neue", Font.PLAIN, 14));
				this.m.setForeground(Color.darkGray);
			}
		});
	}
	
	public void clearMessage()
	{
		runOnEdt(() -> m.setText(""));
	}
}
