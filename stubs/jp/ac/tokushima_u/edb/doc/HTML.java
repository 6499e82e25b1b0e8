/* Stand-in for the EDB client library's doc.HTML (written for this project): only its attribute values
   (HTML.Attr), which EdbDoc writes into the start tag of an element or link. */
package jp.ac.tokushima_u.edb.doc;

import jp.ac.tokushima_u.edb.EdbDoc;

public class HTML {
	/** One attribute name="value"; toString() is the attribute text with a leading space. */
	public static class Attr {
		final String name, value;

		Attr(String name, String value) { this.name = name; this.value = value; }
		public static Attr v_id(String id) { return new Attr("id", id); }
		public static Attr v_target(String target) { return new Attr("target", target); }
		@Override
		public String toString() { return " " + name + "=\"" + EdbDoc.escapeHTML(value == null ? "" : value) + "\""; }
	}
}
