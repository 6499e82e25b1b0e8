/* Stand-in for the UTLF library's UString (written for this project): a text value. */
package jp.ac.tokushima_u.db.utlf.content;

public class UString extends UObject {
	protected final String text;

	public UString(String text) { this.text = text; }
	@Override
	public boolean isString() { return true; }
	@Override
	public boolean isNull() { return text == null; }
	@Override
	public String getText() { return text; }
	@Override
	public void write(StringBuilder sb, String indent) {
		if (text == null) {
			sb.append("null");
			return;
		}
		sb.append('"');
		for (char c : text.toCharArray())
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default: sb.append(c);
			}
		sb.append('"');
	}
}
