/* Stand-in for the UTLF library's UInteger (written for this project): an integer, also a string (its digits). */
package jp.ac.tokushima_u.db.utlf.content;

public class UInteger extends UString {
	private final long value;

	public UInteger(long value) {
		super(Long.toString(value));
		this.value = value;
	}
	@Override
	public boolean isInteger() { return true; }
	public long getInteger() { return value; }
	@Override
	public void write(StringBuilder sb, String indent) { sb.append(text); }
}
