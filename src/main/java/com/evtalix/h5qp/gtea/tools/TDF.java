/*
 * Parses tab-separated text into rows of strings, with columns named by the first line. Cells are
 * looked up by column name on each call, so rows may be shorter than the header.
 */
package com.evtalix.h5qp.gtea.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tab-separated text whose first line names the columns.
 */
public class TDF {
	private List<String> m_szCols;
	private ArrayList<String[]> m_szRows = new ArrayList<String[]>();

	public TDF(String sText) {
		// Lines split on LF or CRLF; "" gives one empty column and no rows.
		String[] lines = sText.split("\r?\n");
		m_szCols = Arrays.asList(lines[0].split("\t"));
		for (int i = 1; i < lines.length; i++) {
			// Blank lines are skipped, so a trailing newline adds no row.
			if (!lines[i].isEmpty()) m_szRows.add(lines[i].split("\t"));
		}
	}

	public int size() {
		return m_szRows.size();
	}

	/**
	 * "" when the row has no such column.
	 */
	public String GetStr(int nRow, String sCol) {
		String[] row = m_szRows.get(nRow);
		int idx = m_szCols.indexOf(sCol);
		return idx >= 0 && idx < row.length ? row[idx] : "";
	}

	public int GetInt(int nRow, String sCol) {
		String s = GetStr(nRow, sCol);
		// Surrounding spaces are trimmed; other non-numeric text throws NumberFormatException.
		return s.isEmpty() ? 0 : Integer.parseInt(s.trim());
	}
}
