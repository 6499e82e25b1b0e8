/* Stand-in for the UTLF library's UReal (written for this project): a real number, also a string. */
package jp.ac.tokushima_u.db.utlf.content;

public class UReal extends UString {
	private final double value;

	public UReal(double value) {
		super(Double.toString(value));
		this.value = value;
	}
	public double getReal() { return value; }
	@Override
	public void write(StringBuilder sb, String indent) { sb.append(text); }
}
