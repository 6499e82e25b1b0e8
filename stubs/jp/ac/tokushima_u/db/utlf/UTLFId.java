/* Stand-in for the UTLF library's UTLFId (written for this project): a local id within a domain. */
package jp.ac.tokushima_u.db.utlf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.utlf.content.UReference;

public class UTLFId {
	private final String localId, domain;

	public UTLFId(String localId, String domain) {
		this.localId = localId;
		this.domain = domain;
	}
	public UTLFId(UReference ref) throws UTLFException {
		if (!ref.isUTLFId())
			throw new UTLFException("not a UTLF id: " + ref.getTarget());
		UTLFId id = ref.toUTLFId();
		localId = id.localId;
		domain = id.domain;
	}
	public String getLocalId() { return localId; }
	public String getDomain() { return domain; }
	/** 正規表現が局所IDの全体に一致したときのグループ (1..n)。 */
	public String[] getLocalId(String regex) {
		Matcher m = Pattern.compile(regex).matcher(localId);
		if (!m.matches())
			return new String[0];
		String[] groups = new String[m.groupCount()];
		for (int i = 0; i < groups.length; i++)
			groups[i] = m.group(i + 1);
		return groups;
	}
	@Override
	public boolean equals(Object o) {
		return o instanceof UTLFId && localId.equals(((UTLFId)o).localId) && domain.equals(((UTLFId)o).domain);
	}
	@Override
	public int hashCode() { return localId.hashCode() * 31 + domain.hashCode(); }
	@Override
	public String toString() { return "utlf:" + localId + "@" + domain; }
}
