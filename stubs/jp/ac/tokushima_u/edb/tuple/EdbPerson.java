/* Stand-in for the EDB client library's EdbPerson (written for this project): a person tuple with
   "@.name", "@.title" (EID), "@.degree" [{"EID", "date"}], "@.post" [{"organization", "period", "primary"}], "@.expand". */
package jp.ac.tokushima_u.edb.tuple;

import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.edb.EdbDate;
import jp.ac.tokushima_u.edb.EdbDate2;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTC;
import jp.ac.tokushima_u.edb.EdbTuple;

public class EdbPerson extends EdbTuple {
	public static class Post {
		public final EdbEID organization;
		public final EdbDate2 period;
		public final boolean primary;

		Post(EdbEID organization, EdbDate2 period, boolean primary) {
			this.organization = organization;
			this.period = period;
			this.primary = primary;
		}
	}

	public EdbPerson(UDict dict) { super(dict); }
	public EdbEID getTitle() { return EdbTC.getFirstValidEID(seek("@.title")); }
	/** The degree held at the date: the latest one conferred by then (an undated one counts); EdbEID.NULL if none. */
	public EdbEID getDegree(EdbDate date) {
		EdbEID degree = EdbEID.NULL;
		int latest = -1;
		for (UObject o : seek("@.degree")) {
			EdbEID e = toEID(o);
			EdbDate2 p = o.isDict() ? toPeriod(o.asDict().getObject("date")) : null;
			int d = p == null ? 0 : p.getDateFrom().intValue();
			if (e.isValid() && d <= date.intValue() && d >= latest) {
				degree = e;
				latest = d;
			}
		}
		return degree;
	}
	public List<Post> getPosts() {
		List<Post> l = new ArrayList<Post>();
		for (UObject o : seek("@.post")) {
			if (!o.isDict()) continue;
			UDict d = o.asDict();
			EdbDate2 p = toPeriod(d.getObject("period"));
			l.add(new Post(toEID(d.getObject("organization")), p == null ? new EdbDate2(0, 99999999) : p,
				"true".equals(d.getText("primary", null))));
		}
		return l;
	}
}
