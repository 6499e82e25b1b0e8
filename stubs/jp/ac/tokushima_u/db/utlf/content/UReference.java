/* Stand-in for the UTLF library's UReference (written for this project): a reference to a UTLF id or a URL. */
package jp.ac.tokushima_u.db.utlf.content;

import jp.ac.tokushima_u.db.utlf.UTLFId;

public class UReference extends UObject {
	private final String target;
	private final UTLFId id;

	public UReference(UTLFId id) {
		this.id = id;
		target = id.getLocalId() + "@" + id.getDomain();
	}
	/** 表記 "局所ID@ドメイン" は UTLF ID、"://" を含むものは URL。 */
	public UReference(String target) {
		int at = target.lastIndexOf('@');
		this.target = target;
		id = (target.contains("://") || at <= 0) ? null : new UTLFId(target.substring(0, at), target.substring(at + 1));
	}
	public boolean isUTLFId() { return id != null; }
	public UTLFId toUTLFId() { return id; }
	public String getTarget() { return target; }
	@Override
	public String getText() { return id != null ? id.toString() : target; }
	@Override
	public void write(StringBuilder sb, String indent) { sb.append('<').append(target).append('>'); }
}
