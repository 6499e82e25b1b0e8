/* Stand-in for the EDB client library's works.WorksGraph (written for this project): a stacked bar chart
   per year (series in data[], a reference line rdata, an optional right-axis graph), drawn with Java2D
   into a PNG on the Config's drawing threads, or written as plain EPS text. */
package jp.ac.tokushima_u.edb.works;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class WorksGraph {
	/** Graph settings: optional keys "width", "height" (pixels), "font" and "colors" (["#rrggbb", …]). */
	public static class Config {
		final int width, height;
		final String font;
		final List<Color> colors = new ArrayList<Color>();
		int makers = 1;
		ThreadPoolExecutor pool;
		/** Index of the target year (its label is emphasised). */
		public int target = -1;

		public Config(UDict conf) throws UTLFException {
			width = (int)conf.getInteger("width", 640);
			height = (int)conf.getInteger("height", 400);
			font = conf.getText("font", Font.SANS_SERIF);
			for (UString s : conf.getObjectList(UString.class, "colors")) {
				try {
					colors.add(Color.decode(s.getText()));
				} catch (NumberFormatException ex) {
					throw new UTLFException("graph colour: " + s.getText());
				}
			}
			if (colors.isEmpty())
				for (String c : new String[] { "#4e79a7", "#f28e2b", "#59a14f", "#e15759", "#76b7b2", "#edc948", "#b07aa1", "#ff9da7" })
					colors.add(Color.decode(c));
		}
		public void setNumberOfMakers(int n) { makers = Math.max(1, n); }
		/** Starts the drawing threads (idle ones end after a while, so a forgotten terminate() does not hold the JVM). */
		public synchronized void initialize() {
			if (pool != null) return;
			pool = new ThreadPoolExecutor(makers, makers, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			pool.allowCoreThreadTimeOut(true);
		}
		/** Waits for the queued drawings and stops the drawing threads. */
		public void terminate() {
			ThreadPoolExecutor p;
			synchronized (this) {
				p = pool;
				pool = null;
			}
			if (p == null) return;
			p.shutdown();
			try {
				p.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized boolean submit(Runnable r) {
			if (pool == null) return false;
			pool.execute(r);
			return true;
		}
		Color color(int i) { return colors.get(i % colors.size()); }
	}

	/** One series: per year its text, value and whether it is present. */
	public static class Data {
		public String name;
		public String[] str;
		public double[] values;
		public boolean[] chk;

		public Data(String name, int n) {
			this.name = name;
			str = new String[n];
			values = new double[n];
			chk = new boolean[n];
		}
	}

	final Config conf;
	final String title, xlabel, ylabel;
	final int[] years;
	public Data[] data;
	public Data rdata;
	public WorksGraph rightside;

	public WorksGraph(Config conf, String title, String xlabel, int[] years, String ylabel, String[] keys) {
		this.conf = conf;
		this.title = title;
		this.xlabel = xlabel;
		this.years = years;
		this.ylabel = ylabel;
		data = new Data[keys.length];
		for (int i = 0; i < keys.length; i++) data[i] = new Data(keys[i], years.length);
	}

	/** Whether year y has a bar (any series present). */
	boolean shown(int y) {
		for (Data d : data) if (d.chk[y]) return true;
		return rdata != null && rdata.chk[y];
	}
	double stack(int y) {
		double s = 0;
		for (Data d : data) if (d.chk[y]) s += Math.max(0, d.values[y]);
		return s;
	}
	/** Largest value of the left axis (stacks and reference line), rounded up to a nice number. */
	double leftMax() {
		double m = 0;
		for (int y = 0; y < years.length; y++) {
			m = Math.max(m, stack(y));
			if (rdata != null && rdata.chk[y]) m = Math.max(m, rdata.values[y]);
		}
		return nice(m);
	}
	/** Largest value of this graph's series (used for the right axis), rounded up. */
	double seriesMax() {
		double m = 0;
		for (Data d : data) for (int y = 0; y < d.values.length; y++) if (d.chk[y]) m = Math.max(m, d.values[y]);
		return nice(m);
	}
	static double nice(double m) {
		if (m <= 0) return 1;
		double p = Math.pow(10, Math.floor(Math.log10(m)));
		for (double k : new double[] { 1, 2, 2.5, 5, 10 }) if (k * p >= m) return k * p;
		return 10 * p;
	}
	static String num(double v) { return v == Math.rint(v) ? Long.toString((long)v) : String.format(Locale.ROOT, "%.2f", v); }

	/** Queues drawing the chart into a PNG file; nothing happens when the drawing threads were never started. */
	public void makeHistogramOnPNG(File file) {
		conf.submit(() -> {
			try {
				File dir = file.getAbsoluteFile().getParentFile();
				if (dir != null) dir.mkdirs();
				ImageIO.write(draw(), "png", file);
			} catch (IOException | RuntimeException ex) {
				System.err.println("WorksGraph: " + file + ": " + ex);
			}
		});
	}

	BufferedImage draw() {
		int w = conf.width, h = conf.height, n = years.length;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		Font f = new Font(conf.font, Font.PLAIN, 12);
		g.setFont(f);
		int left = 60, right = rightside != null ? 60 : 20, top = 40, bottom = 70;
		int pw = w - left - right, ph = h - top - bottom;
		double max = leftMax(), slot = (double)pw / Math.max(1, n);
		g.setColor(Color.BLACK);
		g.setFont(f.deriveFont(Font.BOLD, 14f));
		g.drawString(title == null ? "" : title, left, 24);
		g.setFont(f);
		// axes and left scale
		for (int i = 0; i <= 5; i++) {
			int yy = top + ph - ph * i / 5;
			g.setColor(new Color(220, 220, 220));
			g.drawLine(left, yy, left + pw, yy);
			g.setColor(Color.BLACK);
			String s = num(max * i / 5);
			g.drawString(s, left - 6 - g.getFontMetrics().stringWidth(s), yy + 4);
		}
		g.drawLine(left, top, left, top + ph);
		g.drawLine(left, top + ph, left + pw, top + ph);
		if (ylabel != null) g.drawString(ylabel, 4, top - 8);
		if (xlabel != null) g.drawString(xlabel, left + pw - g.getFontMetrics().stringWidth(xlabel), top + ph + 32);
		// stacked bars; the year labels get a smaller font when they would overlap
		Font yf = f;
		while (yf.getSize2D() > 7 && g.getFontMetrics(yf).stringWidth("0000") > slot - 2) yf = yf.deriveFont(yf.getSize2D() - 1);
		for (int y = 0; y < n; y++) {
			int x = left + (int)(slot * y + slot * 0.15), bw = Math.max(1, (int)(slot * 0.7));
			if (shown(y)) {
				double base = 0;
				for (int i = 0; i < data.length; i++) {
					if (!data[i].chk[y] || data[i].values[y] <= 0) continue;
					int y0 = top + ph - (int)(ph * base / max), y1 = top + ph - (int)(ph * (base + data[i].values[y]) / max);
					g.setColor(conf.color(i));
					g.fillRect(x, y1, bw, y0 - y1);
					base += data[i].values[y];
				}
			}
			g.setColor(y == conf.target ? Color.RED : Color.BLACK);
			String s = Integer.toString(years[y]);
			g.setFont(yf);
			g.drawString(s, x + (bw - g.getFontMetrics().stringWidth(s)) / 2, top + ph + 16);
			g.setFont(f);
		}
		g.setStroke(new BasicStroke(2f));
		if (rdata != null) line(g, rdata, Color.BLACK, max, left, top, ph, slot);
		if (rightside != null) {
			double rmax = rightside.seriesMax();
			g.setColor(Color.BLACK);
			g.drawLine(left + pw, top, left + pw, top + ph);
			for (int i = 0; i <= 5; i++) g.drawString(num(rmax * i / 5), left + pw + 6, top + ph - ph * i / 5 + 4);
			if (rightside.ylabel != null) g.drawString(rightside.ylabel, w - right, top - 8);
			for (int i = 0; i < rightside.data.length; i++)
				line(g, rightside.data[i], conf.color(data.length + i).darker(), rmax, left, top, ph, slot);
		}
		// legend
		List<Object[]> legend = new ArrayList<Object[]>();
		for (int i = 0; i < data.length; i++) legend.add(new Object[] { data[i].name, conf.color(i) });
		if (rdata != null) legend.add(new Object[] { rdata.name, Color.BLACK });
		if (rightside != null)
			for (int i = 0; i < rightside.data.length; i++) legend.add(new Object[] { rightside.data[i].name, conf.color(data.length + i).darker() });
		int lx = left;
		for (Object[] l : legend) {
			String s = String.valueOf(l[0]);
			g.setColor((Color)l[1]);
			g.fillRect(lx, h - 22, 12, 12);
			g.setColor(Color.BLACK);
			g.drawString(s, lx + 16, h - 12);
			lx += 28 + g.getFontMetrics().stringWidth(s);
		}
		g.dispose();
		return img;
	}
	static void line(Graphics2D g, Data d, Color c, double max, int left, int top, int ph, double slot) {
		g.setColor(c);
		int px = -1, py = 0;
		for (int y = 0; y < d.values.length; y++) {
			if (!d.chk[y]) { px = -1; continue; }
			int x = left + (int)(slot * y + slot / 2), yy = top + ph - (int)(ph * d.values[y] / max);
			if (px >= 0) g.drawLine(px, py, x, yy);
			g.fillOval(x - 3, yy - 3, 6, 6);
			px = x;
			py = yy;
		}
	}

	/** Writes the stacked bars (and the reference line) as plain EPS text. */
	public void makeHistogramOnEPS(File file) {
		int w = conf.width, h = conf.height, n = years.length, left = 50, bottom = 40, top = 30;
		int ph = h - bottom - top;
		double max = leftMax(), slot = (double)(w - left - 20) / Math.max(1, n);
		StringBuilder ps = new StringBuilder("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 0 0 " + w + " " + h + "\n%%EndComments\n");
		ps.append("/Helvetica findfont 10 scalefont setfont\n/box { 4 dict begin /hh exch def /ww exch def /yy exch def /xx exch def\n")
			.append(" newpath xx yy moveto ww 0 rlineto 0 hh rlineto ww neg 0 rlineto closepath fill end } def\n");
		ps.append("0 setgray ").append(left).append(' ').append(h - 20).append(" moveto (").append(psText(title)).append(") show\n");
		ps.append(left).append(' ').append(bottom).append(" moveto ").append(w - 20).append(' ').append(bottom).append(" lineto stroke\n");
		ps.append(left).append(' ').append(bottom).append(" moveto ").append(left).append(' ').append(h - top).append(" lineto stroke\n");
		ps.append("4 ").append(h - top).append(" moveto (").append(psText(num(max))).append(") show\n");
		for (int y = 0; y < n; y++) {
			double x = left + slot * y + slot * 0.15, bw = slot * 0.7, base = 0;
			for (int i = 0; shown(y) && i < data.length; i++) {
				if (!data[i].chk[y] || data[i].values[y] <= 0) continue;
				Color c = conf.color(i);
				ps.append(String.format(Locale.ROOT, "%.3f %.3f %.3f setrgbcolor %.2f %.2f %.2f %.2f box\n", c.getRed() / 255.0, c.getGreen() / 255.0,
						c.getBlue() / 255.0, x, bottom + ph * base / max, bw, ph * data[i].values[y] / max));
				base += data[i].values[y];
			}
			ps.append(String.format(Locale.ROOT, "0 setgray %.2f %d moveto (%d) show\n", x, bottom - 14, years[y]));
		}
		if (rdata != null) {
			ps.append("0 setgray newpath");
			boolean first = true;
			for (int y = 0; y < n; y++) {
				if (!rdata.chk[y]) continue;
				ps.append(String.format(Locale.ROOT, " %.2f %.2f %s", left + slot * y + slot / 2, bottom + ph * rdata.values[y] / max, first ? "moveto" : "lineto"));
				first = false;
			}
			ps.append(first ? "\n" : " stroke\n");
		}
		ps.append("showpage\n%%EOF\n");
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) dir.mkdirs();
			Files.writeString(file.toPath(), ps, StandardCharsets.ISO_8859_1);
		} catch (IOException ex) {
			System.err.println("WorksGraph: " + file + ": " + ex);
		}
	}
	/** A PostScript string: ( ) \ escaped, characters outside Latin-1 replaced by '?'. */
	static String psText(String s) {
		StringBuilder sb = new StringBuilder();
		for (char ch : (s == null ? "" : s).toCharArray()) {
			if (ch == '(' || ch == ')' || ch == '\\') sb.append('\\');
			sb.append(ch < 256 ? ch : '?');
		}
		return sb.toString();
	}
}
