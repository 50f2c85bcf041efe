/*
 * Keeps an in-memory registry of session logs keyed by their random id and renders it as a Swing
 * table. startSession creates a QUEUED entry and returns its id, and updateSession changes its
 * message and status. getTable snapshots all entries, oldest first, into a five-column JTable
 * inside a scroll pane. Entries are never removed.
 */
package com.galsavex.privacy.ui;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

public class SessionManager
{
	/**
	 * Static and shared by every caller; it is a plain HashMap with no synchronization.
	 */
	private static Map<UUID, SessionLog> _sessions = new HashMap<UUID, SessionLog>();

	public static UUID startSession(SessionLog.OPERATION o)
	{
		SessionLog s = new SessionLog();
		{
			s.Message = "Queued";
			s.Status  = SessionLog.STATUS.QUEUED;
			s.Operation = o;
		}

		_sessions.put(s.Id, s);

		return s.Id;
	}

	public static void updateSession(UUID id, String message, SessionLog.STATUS s)
	{
		// An unknown id is ignored without error.
		SessionLog sl = _sessions.get(id);
		if (sl != null)
		{
			sl.Message = message;
			sl.Status  = s;
		}
	}

	public static SessionLog[] getSessions()
	{
		SessionLog[] logs = new SessionLog[0];

		SessionLog[] sorted = _sessions.values().toArray(logs);

		// Sorting uses SessionLog.compareTo, so entries run from oldest to newest creation time.
		Arrays.sort(sorted);

		return sorted;
	}

	static String[] getColumnNames()
	{
		String[] cn = {
				"Transaction Id",
				"Operation",
				"Status",
				"Message",
				"Time"
		};

		return cn;
	}

	static Object[][] getTableData()
	{
		// Cols
		var columns = getColumnNames();

		// Rows
		var rcount = _sessions.size();

		var ccount = columns.length;

		var sessions = getSessions();

		Object[][] data = new Object[rcount][ccount];

		for (int r=0; r<rcount; r++)
		{
			// Cells copy field values at build time, so later updateSession calls do not change a
			// table that is already built.
			data[r][0] = sessions[r].Id;
			data[r][1] = sessions[r].Operation;
			data[r][2] = sessions[r].Status;
			data[r][3] = sessions[r].Message;
			data[r][4] = sessions[r].CreationTime;
		}

		return data;
	}

	public static void setColumnWidths(JTable table, int ... widths)
	{
		TableColumnModel columnModel = table.getColumnModel();

		// Stops at the shorter of widths and columns, so extra widths are ignored. Each value caps
		// that column's maximum width in pixels.
		for (int i=0; i<widths.length && i < columnModel.getColumnCount(); i++)
		{
			columnModel.getColumn(i).setMaxWidth(widths[i]);
		}
	}

	public static JScrollPane getTable()
	{
		JTable table = new JTable(getTableData(), getColumnNames());
		table.setPreferredScrollableViewportSize(new Dimension(1200, 120));
		table.setFillsViewportHeight(true);

		int[] widths = {240, 120, 120, 500, 220};

		setColumnWidths(table, widths);

		JScrollPane scrollPane = new JScrollPane(table);
		return scrollPane;
	}


}
