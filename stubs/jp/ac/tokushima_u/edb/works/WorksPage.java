/* Stand-in for the EDB client library's works.WorksPage (written for this project): a page collected in
   memory per format and written on close() as <printDir>[/<dir>]/<name>.html and/or .tex, at once or on a
   writer thread pool (setDelayWrite). */
package jp.ac.tokushima_u.edb.works;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTuple;

public class WorksPage {
	public static final int F_HTML = 1, F_LaTeX = 2;
	private static String printDir = ".";
	private static String styleSheet, javaScript;
	private static boolean delayWrite;
	private static ThreadPoolExecutor writers;

	private final EDB edb;
	private final File base;
	private final int depth;
	private String title = "";
	private StringBuilder html, tex;

	public static void initialize(String dir) { printDir = dir; }
	/** Copied to <printDir>/css/ and linked from every HTML page. */
	public static void setStyleSheet(File f) { styleSheet = f == null ? null : install(f, "css"); }
	/** Copied to <printDir>/js/ and loaded by every HTML page; null = none. */
	public static void setJavaScript(File f) { javaScript = f == null ? null : install(f, "js"); }
	private static String install(File f, String sub) {
		try {
			File to = new File(new File(printDir, sub), f.getName());
			if (f.isFile()) {
				to.getParentFile().mkdirs();
				Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			else System.err.println("WorksPage: " + f + " not found");
		} catch (IOException ex) {
			System.err.println("WorksPage: " + ex);
		}
		return sub + "/" + f.getName();
	}
	public static synchronized void setDelayWrite(boolean delay) { delayWrite = delay; }
	/** Waits until every delayed page is written. */
	public static void waitWriters() {
		ThreadPoolExecutor w;
		synchronized (WorksPage.class) {
			w = writers;
			writers = null;
		}
		if (w == null) return;
		w.shutdown();
		try {
			w.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public WorksPage(EDB edb, String name) { this(edb, null, 0, name); }
	public WorksPage(EDB edb, String dir, int depth, String name) {
		this.edb = edb;
		this.depth = depth;
		base = new File(dir == null ? new File(printDir) : new File(printDir, dir), name);
	}
	private File file(String ext) { return new File(base.getPath() + ext); }

	/** Starts the document in the given formats; false when its folder cannot be made or a file cannot be written. */
	public boolean open(String title, int... formats) {
		int f = 0;
		for (int x : formats) f |= x;
		File dir = base.getAbsoluteFile().getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) return false;
		for (String ext : new String[] { ".html", ".tex" }) {
			File o = file(ext);
			if (o.exists() && !o.canWrite()) return false;
		}
		this.title = title == null ? "" : title;
		html = (f & F_HTML) != 0 ? new StringBuilder() : null;
		tex = (f & F_LaTeX) != 0 ? new StringBuilder() : null;
		return true;
	}
	/** Marks the start of the body; nothing is buffered before it here. */
	public void clearEOI() {}

	public void print(int format, EdbDoc.Content... cs) {
		for (EdbDoc.Content c : cs) {
			if ((format & F_HTML) != 0 && html != null) c.toHTML(html);
			if ((format & F_LaTeX) != 0 && tex != null) c.toLaTeX(tex);
		}
	}
	public void print(EdbDoc.Content c) { print(F_HTML | F_LaTeX, c); }
	public void htmlPuts(String s) { if (html != null) html.append(s); }

	/** Ends the document and writes its files. */
	public void close() {
		List<String[]> out = new ArrayList<String[]>();
		if (html != null) out.add(new String[] { file(".html").getPath(), htmlDocument() });
		if (tex != null) out.add(new String[] { file(".tex").getPath(), tex.toString() });
		html = tex = null;
		Runnable job = () -> {
			for (String[] o : out) {
				try {
					Files.writeString(new File(o[0]).toPath(), o[1], StandardCharsets.UTF_8);
				} catch (IOException ex) {
					System.err.println("WorksPage: " + ex);
				}
			}
		};
		synchronized (WorksPage.class) {
			if (delayWrite) {
				if (writers == null) {
					int n = Math.max(1, Runtime.getRuntime().availableProcessors());
					writers = new ThreadPoolExecutor(n, n, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
					writers.allowCoreThreadTimeOut(true);
				}
				writers.execute(job);
				return;
			}
		}
		job.run();
	}
	private String htmlDocument() {
		StringBuilder body = html;
		String up = "../".repeat(Math.max(0, depth)), hdr = "", ftr = "";
		WorksManager m = WorksRetriever.manager;
		if (m != null) {
			html = new StringBuilder();
			m.printHTMLHeader(this, title);
			hdr = html.toString();
			html = new StringBuilder();
			m.printHTMLFooter(this);
			ftr = html.toString();
		}
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html lang=\"ja\">\n<head>\n<meta charset=\"UTF-8\">\n<title>");
		sb.append(EdbDoc.escapeHTML(title)).append("</title>\n");
		if (styleSheet != null) sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(up).append(styleSheet).append("\">\n");
		if (javaScript != null) sb.append("<script src=\"").append(up).append(javaScript).append("\"></script>\n");
		return sb.append("</head>\n<body>\n").append(hdr).append(body).append(ftr).append("</body>\n</html>\n").toString();
	}

	/** A tuple's caption: its name, else its title (with the names of its authors), else the EID. */
	public EdbDoc.Content createContent(EdbEID eid) {
		EdbTuple t = edb == null || eid == null ? null : edb.getTuple(eid);
		if (t == null) return new EdbDoc.Text(String.valueOf(eid));
		String name = t.getName();
		if (name != null) return new EdbDoc.Text(name);
		String title = t.getText("@.title");
		if (title == null) return new EdbDoc.Text(eid.toString());
		List<String> authors = new ArrayList<String>();
		for (EdbEID a : t.getEIDs("@.author")) {
			EdbTuple p = edb.getTuple(a);
			if (p != null && p.getName() != null) authors.add(p.getName());
		}
		return new EdbDoc.Text(authors.isEmpty() ? title : String.join(", ", authors) + ": " + title);
	}
	/** The text of a tuple's column (empty when the tuple or the column is missing). */
	public EdbDoc.Content createContent(EdbTuple t, String column) {
		String s = t == null ? null : t.getText(column);
		return new EdbDoc.Text(s == null ? "" : s);
	}
}
