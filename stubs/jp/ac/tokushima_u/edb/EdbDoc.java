/* Stand-in for the EDB client library's EdbDoc (written for this project): a small document tree
   (containers, texts, table rows and cells) rendered to HTML (text escaped) and to LaTeX (text escaped). */
package jp.ac.tokushima_u.edb;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.ac.tokushima_u.edb.doc.HTML;

public class EdbDoc {
	public enum CT { Division, Block, Paragraph, Heading, Row, Cell }
	public enum TextWeight { Bold }
	public enum TextSize { p80 }
	public enum TextAlign { Left, Center }
	public enum TextShape { Oblique }
	public enum CellType { Header }
	public enum Attribute { NoWrap }

	/** Any node of the tree; style settings are shared by texts and containers. */
	public abstract static class Content {
		String fg, bg;
		TextWeight weight;
		TextSize size;
		TextShape shape;
		TextAlign align;
		Attribute attribute;
		final List<HTML.Attr> attrs = new ArrayList<HTML.Attr>();

		public abstract void toHTML(StringBuilder sb);
		public abstract void toLaTeX(StringBuilder sb);

		/** The HTML attributes and the style attribute built from the settings. */
		String htmlAttrs() {
			StringBuilder a = new StringBuilder(), st = new StringBuilder();
			for (HTML.Attr x : attrs) a.append(x);
			if (fg != null) st.append("color:").append(fg).append(';');
			if (bg != null) st.append("background-color:").append(bg).append(';');
			if (weight == TextWeight.Bold) st.append("font-weight:bold;");
			if (size == TextSize.p80) st.append("font-size:80%;");
			if (shape == TextShape.Oblique) st.append("font-style:oblique;");
			if (align != null) st.append("text-align:").append(align.name().toLowerCase(Locale.ROOT)).append(';');
			if (attribute == Attribute.NoWrap) st.append("white-space:nowrap;");
			if (st.length() > 0) a.append(" style=\"").append(escapeHTML(st.toString())).append('"');
			return a.toString();
		}
		/** body wrapped in the LaTeX commands for the settings (background colour and alignment are left out). */
		String texWrap(String body) {
			if (weight == TextWeight.Bold) body = "\\textbf{" + body + "}";
			if (shape == TextShape.Oblique) body = "\\textsl{" + body + "}";
			if (size == TextSize.p80) body = "{\\small " + body + "}";
			if (fg != null) body = fg.startsWith("#") ? "\\textcolor[HTML]{" + fg.substring(1).toUpperCase(Locale.ROOT) + "}{" + body + "}"
					: "\\textcolor{" + fg + "}{" + body + "}";
			return body;
		}
	}

	public static class Text extends Content {
		final String text;
		String href;
		HTML.Attr linkAttr;

		public Text(String text) { this.text = text == null ? "" : text; }
		public Text add(TextWeight w) { weight = w; return this; }
		public Text fgc(String color) { fg = color; return this; }
		public Text linkTo(String url, HTML.Attr attr) { href = url; linkAttr = attr; return this; }
		@Override
		public void toHTML(StringBuilder sb) {
			String s = escapeHTML(text), a = htmlAttrs();
			if (!a.isEmpty()) s = "<span" + a + ">" + s + "</span>";
			if (href != null) s = "<a href=\"" + escapeHTML(href) + "\"" + (linkAttr != null ? linkAttr : "") + ">" + s + "</a>";
			sb.append(s);
		}
		@Override
		public void toLaTeX(StringBuilder sb) { sb.append(texWrap(escapeLaTeX(text))); }
	}

	/** Text written as it is to both formats. */
	public static class RawText extends Content {
		public static final RawText NewLine = new RawText("\n");
		final String text;

		public RawText(String text) { this.text = text; }
		@Override
		public void toHTML(StringBuilder sb) { sb.append(text); }
		@Override
		public void toLaTeX(StringBuilder sb) { sb.append(text); }
	}

	public static class RealText extends Text {
		public RealText(int digits, double value) { super(String.format("%." + Math.max(0, digits) + "f", value)); }
	}

	public static class IntegerText extends Text {
		public IntegerText(int value) { super(Integer.toString(value)); }
	}

	public static class Container extends Content {
		final CT type;
		int level;
		CellType cellType;
		final List<Content> children = new ArrayList<Content>();

		public Container(CT type, HTML.Attr attr) {
			this.type = type;
			if (attr != null) attrs.add(attr);
		}
		public Container add(Content... cs) {
			for (Content c : cs) if (c != null) children.add(c);
			return this;
		}
		public Container add(HTML.Attr... as) {
			for (HTML.Attr a : as) if (a != null) attrs.add(a);
			return this;
		}
		public Container addText(String text) { return add(new Text(text)); }
		public Container fgc(String color) { fg = color; return this; }
		public Container bgc(String color) { bg = color; return this; }

		String tag() {
			switch (type) {
			case Block: return "span";
			case Paragraph: return "p";
			case Heading: return "h" + Math.max(1, Math.min(6, level));
			case Row: return "tr";
			case Cell: return cellType == CellType.Header ? "th" : "td";
			default: return "div";
			}
		}
		@Override
		public void toHTML(StringBuilder sb) {
			String t = tag();
			if (type == CT.Cell) sb.append('\t');
			sb.append('<').append(t).append(htmlAttrs()).append('>');
			if (type == CT.Division || type == CT.Row) sb.append('\n');
			for (Content c : children) c.toHTML(sb);
			sb.append("</").append(t).append('>');
			if (type != CT.Block) sb.append('\n');
		}
		@Override
		public void toLaTeX(StringBuilder sb) {
			StringBuilder in = new StringBuilder();
			for (int i = 0; i < children.size(); i++) {
				if (type == CT.Row && i > 0) in.append(" & ");
				children.get(i).toLaTeX(in);
			}
			String body = texWrap(in.toString());
			switch (type) {
			case Heading:
				String[] cmd = { "section", "subsection", "subsubsection", "paragraph" };
				sb.append("\n\\").append(cmd[Math.max(0, Math.min(3, level - 1))]).append("*{").append(body).append("}\n");
				break;
			case Row: sb.append(body).append(" \\\\\n"); break;
			case Division: sb.append(body).append('\n'); break;
			case Paragraph: sb.append(body).append("\n\n"); break;
			default: sb.append(body);
			}
		}
	}

	/** An empty cell (shared; do not modify). */
	public static final Container BlankCell = createCell();

	public static Container createBlock(TextSize size) {
		Container c = new Container(CT.Block, null);
		c.size = size;
		return c;
	}
	public static Container createHeading(int level, String text) {
		Container c = new Container(CT.Heading, null);
		c.level = level;
		return c.addText(text);
	}
	public static Container createParagraph(String text) { return new Container(CT.Paragraph, null).addText(text); }

	public static Container createTableRow() { return new Container(CT.Row, null); }
	public static Container createTableRow(TextAlign align) {
		Container c = createTableRow();
		c.align = align;
		return c;
	}
	public static Container createTableRow(TextShape shape) {
		Container c = createTableRow();
		c.shape = shape;
		return c;
	}

	public static Container createCell() { return new Container(CT.Cell, null); }
	public static Container createCell(String text) { return createCell().addText(text); }
	public static Container createCell(String text, TextAlign align) {
		Container c = createCell(text);
		c.align = align;
		return c;
	}
	public static Container createCell(Attribute attribute) {
		Container c = createCell();
		c.attribute = attribute;
		return c;
	}
	public static Container createCell(Content content) { return createCell().add(content); }
	public static Container createCell(Content content, CellType type) {
		Container c = createCell(content);
		c.cellType = type;
		return c;
	}

	public static String escapeHTML(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	public static String escapeLaTeX(String s) {
		StringBuilder sb = new StringBuilder();
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '\\': sb.append("\\textbackslash{}"); break;
			case '{': case '}': case '$': case '&': case '#': case '%': case '_': sb.append('\\').append(ch); break;
			case '^': sb.append("\\^{}"); break;
			case '~': sb.append("\\~{}"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
