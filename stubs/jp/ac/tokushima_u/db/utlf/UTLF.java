/* Stand-in for the UTLF library's document class (written for this project).
   Text syntax (see stubs/README.md): JSON-like values, <localId@domain> references, "#" header lines
   ("#form <url>"), and an optional raw payload after a line "%%". A top-level array is held under the key "". */
package jp.ac.tokushima_u.db.utlf;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UReal;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class UTLF {
	private UDict content;
	private String form;
	private String data;
	private long timestamp;

	public UTLF(UDict content) { this.content = content; }
	public UTLF(File file) throws IOException, UTLFException {
		timestamp = file.lastModified();
		parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), file.toString());
	}
	/** file: の URL はそのファイルを、それ以外は utlf.repository のフォルダの <host>/<path> を読む (ネットワークには出ない)。 */
	public UTLF(URL url) throws IOException, UTLFException {
		this("file".equals(url.getProtocol()) ? new File(url.getPath())
			: new File(new File(System.getProperty("utlf.repository", "repository"), url.getHost()), url.getPath()));
	}

	public UDict getContentDict() { return content; }
	public List<UObject> getObjectList() { return getObjectList(UObject.class); }
	public <T extends UObject> List<T> getObjectList(Class<T> cls) { return content.getObjectList(cls, ""); }
	public String getData() { return data; }
	public long getTimestamp() { return timestamp; }
	public void setForm(URL url) { form = url.toString(); }

	public void save(File file) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (form != null)
			sb.append("#form ").append(form).append('\n');
		content.write(sb, "");
		sb.append('\n');
		if (data != null)
			sb.append("%%\n").append(data);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	//-- 読み込み
	private String s;
	private int p;
	private String where;

	private void parse(String text, String where) throws UTLFException {
		s = text;
		p = 0;
		this.where = where;
		skip();
		UObject top = value();
		content = top.isDict() ? top.asDict() : new UDict();
		if (!top.isDict())
			content.putObject("", top);
		skip();
		if (s.startsWith("%%", p)) {
			int nl = s.indexOf('\n', p);
			data = nl < 0 ? "" : s.substring(nl + 1);
		} else if (p < s.length())
			throw error("unexpected text");
		s = null;
	}
	private UTLFException error(String msg) {
		return new UTLFException(where + ": " + msg + " at offset " + p);
	}
	/** 空白と行頭 # の行 (#form はフォームとして記録) を読み飛ばす。 */
	private void skip() {
		while (p < s.length()) {
			char c = s.charAt(p);
			if (c == '#') {
				int nl = s.indexOf('\n', p);
				String line = s.substring(p, nl < 0 ? s.length() : nl);
				if (line.startsWith("#form "))
					form = line.substring(6).trim();
				p = nl < 0 ? s.length() : nl + 1;
			} else if (Character.isWhitespace(c) || c == '\uFEFF')
				p++;
			else
				break;
		}
	}
	private UObject value() throws UTLFException {
		if (p >= s.length())
			throw error("value expected");
		char c = s.charAt(p);
		if (c == '{') {
			UDict d = new UDict();
			p++;
			skip();
			while (s.charAt(p) != '}') {
				String key = string();
				skip();
				expect(':');
				skip();
				UObject v = value();
				if (d.getObject(key) == null)
					d.putObject(key, v);
				else
					d.addObject(key, v);
				if (!comma())
					break;
			}
			expect('}');
			return d;
		}
		if (c == '[') {
			UArray a = new UArray();
			p++;
			skip();
			while (s.charAt(p) != ']') {
				a.add(value());
				if (!comma())
					break;
			}
			expect(']');
			return a;
		}
		if (c == '"')
			return new UString(string());
		if (c == '<') {
			int e = s.indexOf('>', p);
			if (e < 0)
				throw error("'>' expected");
			String t = s.substring(p + 1, e);
			p = e + 1;
			return new UReference(t);
		}
		int b = p;
		while (p < s.length() && ",]}\n\r\t ".indexOf(s.charAt(p)) < 0)
			p++;
		String w = s.substring(b, p);
		if (w.equals("true") || w.equals("false"))
			return new UString(w);
		if (w.equals("null"))
			return new UString(null);
		try {
			if (w.matches("-?\\d+"))
				return new UInteger(Long.parseLong(w));
			return new UReal(Double.parseDouble(w));
		} catch (NumberFormatException ex) {
			p = b;
			throw error("bad value '" + w + "'");
		}
	}
	private boolean comma() {
		skip();
		if (p < s.length() && s.charAt(p) == ',') {
			p++;
			skip();
			return true;
		}
		return false;
	}
	private void expect(char c) throws UTLFException {
		if (p >= s.length() || s.charAt(p) != c)
			throw error("'" + c + "' expected");
		p++;
	}
	private String string() throws UTLFException {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (p < s.length() && s.charAt(p) != '"') {
			char c = s.charAt(p++);
			if (c == '\\' && p < s.length()) {
				c = s.charAt(p++);
				switch (c) {
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'u': c = (char)Integer.parseInt(s.substring(p, p + 4), 16); p += 4; break;
				default: break;
				}
			}
			sb.append(c);
		}
		expect('"');
		return sb.toString();
	}
}
