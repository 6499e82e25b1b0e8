/* Stand-in for the UTLF library's UObject (written for this project): a node of UTLF content. */
package jp.ac.tokushima_u.db.utlf.content;

public abstract class UObject {
	public boolean isArray() { return false; }
	public boolean isDict() { return false; }
	public boolean isString() { return false; }
	public boolean isInteger() { return false; }
	public boolean isNull() { return false; }
	public UArray asArray() { return (UArray)this; }
	public UDict asDict() { return (UDict)this; }
	public UInteger asInteger() { return (UInteger)this; }
	/** 文字列としての値。辞書と配列は null。 */
	public String getText() { return null; }
	/** UTLF のテキスト表記で書き出す。 */
	public abstract void write(StringBuilder sb, String indent);
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, "");
		return sb.toString();
	}
}
