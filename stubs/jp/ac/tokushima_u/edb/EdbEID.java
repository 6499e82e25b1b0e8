/* Stand-in for the EDB client library's EdbEID (written for this project): an EDB entity id; valid when > 0. */
package jp.ac.tokushima_u.edb;

public final class EdbEID {
	public static final EdbEID NULL = new EdbEID(0);
	private final int eid;

	public EdbEID(int eid) { this.eid = eid; }
	public int get() { return eid; }
	public boolean isValid() { return eid > 0; }
	/** Equal to another EdbEID or to a Number of the same value. */
	@Override
	public boolean equals(Object o) {
		if (o instanceof EdbEID) return ((EdbEID)o).eid == eid;
		return o instanceof Number && ((Number)o).longValue() == eid;
	}
	@Override
	public int hashCode() { return eid; }
	@Override
	public String toString() { return Integer.toString(eid); }
}
