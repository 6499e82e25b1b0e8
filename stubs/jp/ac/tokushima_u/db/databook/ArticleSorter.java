/* Stand-in for the db.databook library's ArticleSorter (written for this project): orders articles by magazine name. */
package jp.ac.tokushima_u.db.databook;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.tuple.EdbArticle;
import jp.ac.tokushima_u.edb.works.WorksRetriever;

/** Magazines named in the configuration's "order" list come first, in that order; the rest by name, ignoring case. */
public class ArticleSorter {
	private static final Map<String, Integer> order = new HashMap<>();

	/** Reads {"order": ["magazine name", ...]}; a missing file keeps plain name order. */
	public static synchronized void loadArticleSorterConfiguration(File file) throws IOException, UTLFException {
		order.clear();
		if (!file.exists()) {
			System.err.println("ArticleSorter: " + file + " is not found, magazines are sorted by name.");
			return;
		}
		for (UObject o : new UTLF(file).getContentDict().getObjectList(UObject.class, "order"))
			if (o.getText() != null) order.putIfAbsent(key(o.getText()), order.size());
	}

	private static String key(String s) {
		return s.strip().toLowerCase(Locale.ROOT);
	}

	/** The set's articles (other tuples are skipped), by magazine; the set's order is kept within a magazine. */
	public static List<EdbArticle> sort(EDB edb, WorksRetriever.EIDSet set) {
		List<EdbArticle> l = new ArrayList<>();
		for (EdbEID eid : set) {
			EdbTuple t = edb.getTuple(eid);
			if (t instanceof EdbArticle) l.add((EdbArticle)t);
		}
		Map<String, Integer> o;
		synchronized (ArticleSorter.class) {
			o = new HashMap<>(order);
		}
		l.sort(Comparator.comparingInt((EdbArticle a) -> o.getOrDefault(key(getMagazineName(a)), Integer.MAX_VALUE))
			.thenComparing(ArticleSorter::getMagazineName, String.CASE_INSENSITIVE_ORDER));
		return l;
	}

	/** The article's "@.magazine" text, or "". */
	public static String getMagazineName(EdbArticle article) {
		String s = article.getText("@.magazine");
		return s == null ? "" : s;
	}
}
