/* Stand-in for the db.media library's USS (written for this project): spreadsheets of named columns and UObject cells,
   read from a UTLF (layout in stubs/README.md, "Spreadsheet UTLF (USS)") and saved as .xlsx with Apache POI. */
package jp.ac.tokushima_u.db.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class USS {
	private final List<USheet> sheets = new ArrayList<>();

	public USS() {
	}

	/** Reads the content dict's "sheets": [{"name": .., "columns": [..], "rows": [[..], ..]}, ..]. */
	public USS(UTLF utlf) throws UTLFException {
		for (UObject so : items(utlf.getContentDict().getObject("sheets"))) {
			if (!so.isDict()) throw new UTLFException("USS: a sheet is not a dict");
			UDict d = so.asDict();
			USheet sheet = createSheet(d.getText("name", ""));
			for (UObject c : items(d.getObject("columns"))) sheet.createColumn(c.getText());
			for (UObject r : items(d.getObject("rows"))) sheet.createRow().cells.addAll(items(r));
		}
	}

	private static List<UObject> items(UObject o) {
		List<UObject> l = new ArrayList<>();
		if (o != null && o.isArray()) for (UObject e : o.asArray()) l.add(e);
		else if (o != null) l.add(o);
		return l;
	}

	public USheet getSheet(String name) {
		for (USheet s : sheets) if (s.name.equals(name)) return s;
		return null;
	}

	public USheet createSheet(String name) {
		USheet s = new USheet(name);
		sheets.add(s);
		return s;
	}

	public List<USheet> getSheetList() {
		return sheets;
	}

	public static class USheet {
		private final String name;
		private final List<String> columns = new ArrayList<>();
		private final Map<String, Integer> index = new HashMap<>();
		private final List<URow> rows = new ArrayList<>();

		USheet(String name) {
			this.name = name;
		}

		public void createColumn(String name) {
			index.putIfAbsent(name, columns.size());
			columns.add(name);
		}

		public URow createRow() {
			URow r = new URow();
			rows.add(r);
			return r;
		}

		public String getName() {
			return name;
		}

		public List<URow> getRows() {
			return rows;
		}

		private USheet copy() {
			USheet s = new USheet(name);
			for (String c : columns) s.createColumn(c);
			for (URow r : rows) s.createRow().cells.addAll(r.cells);
			return s;
		}
	}

	public static class URow {
		private final List<UObject> cells = new ArrayList<>();

		public void addValue(String v) {
			cells.add(new UString(v));
		}

		public void addValue(long v) {
			cells.add(new UInteger(v));
		}

		public void addValue(double v) {
			cells.add(new UReal(v));
		}

		/** The cell under the sheet's column, or null when there is no such column or the row is shorter. */
		public UObject getValue(USheet sheet, String column) {
			Integer i = sheet.index.get(column);
			return (i == null || i >= cells.size()) ? null : cells.get(i);
		}
	}

	/**
	 * Writes <base>.xlsx (a sheet per USheet, a header row of column names) on a saver thread.
	 * maxWidth caps the column widths (characters, 0 = no cap), freezeColumns left columns are frozen
	 * with the header row, autoFilter puts a filter on the header row. The sheets are copied first.
	 */
	public List<Saver> saveSpreadSheets(File base, int maxWidth, int freezeColumns, boolean autoFilter) throws IOException {
		File file = new File(base.getPath() + ".xlsx");
		File dir = file.getAbsoluteFile().getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("USS: cannot make folder " + dir);
		List<USheet> copies = new ArrayList<>();
		for (USheet s : sheets) copies.add(s.copy());
		Saver saver = new Saver(file, copies, maxWidth, freezeColumns, autoFilter);
		saver.start();
		List<Saver> l = new ArrayList<>();
		l.add(saver);
		return l;
	}

	/** Waits for the savers and prints the failures. */
	public static void waitForSpreadSheetSavers(List<Saver> savers) {
		for (Saver s : savers) {
			try {
				s.join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return;
			}
			if (s.failure != null) System.err.println("USS: cannot write " + s.file + ": " + s.failure);
		}
	}

	public static class Saver extends Thread {
		private final File file;
		private final List<USheet> sheets;
		private final int maxWidth, freezeColumns;
		private final boolean autoFilter;
		private Throwable failure;

		Saver(File file, List<USheet> sheets, int maxWidth, int freezeColumns, boolean autoFilter) {
			super("USS-saver " + file.getName());
			this.file = file;
			this.sheets = sheets;
			this.maxWidth = maxWidth;
			this.freezeColumns = freezeColumns;
			this.autoFilter = autoFilter;
		}

		@Override
		public void run() {
			try (XSSFWorkbook wb = new XSSFWorkbook()) {
				for (USheet s : sheets) write(wb, s);
				if (sheets.isEmpty()) wb.createSheet();
				try (OutputStream os = new FileOutputStream(file)) {
					wb.write(os);
				}
			} catch (Exception | Error ex) {
				failure = ex;
			}
		}

		private void write(XSSFWorkbook wb, USheet s) {
			String name = WorkbookUtil.createSafeSheetName(s.name.isEmpty() ? "Sheet" : s.name);
			for (int n = 2; wb.getSheet(name) != null; n++) name = WorkbookUtil.createSafeSheetName(s.name + " (" + n + ")");
			Sheet sh = wb.createSheet(name);
			int[] width = new int[s.columns.size()];
			Row row = sh.createRow(0);
			for (int i = 0; i < s.columns.size(); i++) width[i] = put(row.createCell(i), new UString(s.columns.get(i)), 0);
			for (int r = 0; r < s.rows.size(); r++) {
				List<UObject> cells = s.rows.get(r).cells;
				row = sh.createRow(r + 1);
				for (int i = 0; i < cells.size(); i++) {
					if (i >= width.length) width = java.util.Arrays.copyOf(width, i + 1);
					width[i] = put(row.createCell(i), cells.get(i), width[i]);
				}
			}
			for (int i = 0; i < width.length; i++) sh.setColumnWidth(i, Math.min(maxWidth > 0 ? maxWidth : 255, Math.max(4, width[i] + 1)) * 256);
			sh.createFreezePane(Math.max(0, freezeColumns), 1);
			if (autoFilter && !s.columns.isEmpty()) sh.setAutoFilter(new CellRangeAddress(0, s.rows.size(), 0, s.columns.size() - 1));
		}

		/** Sets the cell (numbers for UInteger/UReal) and returns the column width so far (wide characters count 2). */
		private static int put(Cell cell, UObject v, int width) {
			if (v == null) return width;
			if (v instanceof UInteger) cell.setCellValue((double)((UInteger)v).getInteger());
			else if (v instanceof UReal) cell.setCellValue(((UReal)v).getReal());
			else if (v.getText() != null) cell.setCellValue(v.getText());
			String t = v.getText();
			int w = 0;
			if (t != null) for (int i = 0; i < t.length(); i++) w += t.charAt(i) < 0x100 ? 1 : 2;
			return Math.max(width, w);
		}
	}
}
