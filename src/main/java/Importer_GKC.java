/*
 * Imports yearly 学校基本調査 survey files, in UTLF format, into organization databooks. initialize
 * clears earlier results from each databook's category dictionary 1. doImportYearly then parses
 * every .utlf file in a year directory and routes it by its GKC-type to the bachelor, graduate or
 * post-graduation importer. Each importer walks faculty and department dictionaries, builds a
 * "|"-joined organization name and merges values keyed by year into that databook, adding integers
 * when several files hit the same key and year. Because values are added rather than replaced,
 * initialize must run before the yearly imports, or a rerun adds onto the previous totals.
 */
import java.io.File;
import java.io.IOException;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.databook.IDConversion;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UInteger;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;

/**
 * Plugs into the databook's yearly import cycle: one initialize call, then doImportYearly for each
 * year directory.
 */
class Importer_GKC extends EdbDatabook.DOP_ImportYearly {
	/**
	 * Key under category dictionary 1 that holds the copied survey trees; initialize removes it
	 * and getGKCDict recreates it on demand.
	 */
	private static final String GKC_KEY = "学校基本調査";

	@Override
	public boolean initialize() {
		// 学校基本調査の既存の項目を削除
		for (OrganizationDatabook databook: OrganizationDatabook.l_all_databook) {
			// All output of this importer goes into category dictionary 1; databooks without one
			// are skipped here.
			UDict dictionary = databook.getCategoryDict(1);
			if (dictionary != null) {
				dictionary.removeObject(GKC_KEY);
				// 進路, 学生学位取得数 and 学生出学数 are written by propagateGraduator straight into the
				// category dictionary, not under GKC_KEY, so they must be removed separately or
				// the next import would add onto them.
				dictionary.removeObject(new UPath("進路"));
				dictionary.removeObject(new UPath("学生学位取得数"));
				dictionary.removeObject(new UPath("学生出学数"));
			}
		}
		return true;
	}

	@Override
	public boolean doImportYearly(int year, File dir) throws UTLFException, IOException {
		// dir.list returns null when dir is not a directory or cannot be read, and the year is
		// then reported as failed.
		String [] files = dir.list();
		if (files == null) {
			return false;
		}
		// Files are visited in whatever order list returns; integer totals do not depend on it,
		// but the first non-integer value stored for a key and year does.
		for (String fn: files) {
			if (fn.endsWith(".utlf")) {
				File file = new File(dir,fn);
				System.err.println("\t" + file);
				UTLF u = new UTLF(file);
				if (u != null) {
					importGKC(year,u);
				}
			}
		}
		return true;
	}

	////////////////////////////////////////////////////////////////

	private void importGKC(int year,UTLF u) throws UTLFException {
		// The GKC-type text selects the importer; a missing or unrecognised type makes the file a
		// no-op.
		UDict dict = u.getContentDict();
		String type = dict.getText("GKC-type",null);
		String univName = dict.getText(new UPath("学校","名称"),null);
		if ("bachelor".equals(type)) {
			import_bachelor(year,dict,univName);
		} else if ("master".equals(type)) {
			// Master and doctor data share the graduate layout and differ only by the "D" path
			// level for doctors.
			import_graduate(year, dict, univName, null);
		} else if ("doctor".equals(type)) {
			import_graduate(year, dict, univName, "D");
		} else if ("post-bachelor".equals(type)) {
			// Post-graduation counts are stored one year earlier, so a post-bachelor file imported
			// for 2020 writes under 2019. Post-bachelor and post-master both use no postfix, so
			// their counts land on the same paths and are summed.
			import_post(year - 1, dict, univName, null);
		} else if ("post-master".equals(type)) {
			import_post(year - 1, dict, univName, null);
		} else if ("post-doctor".equals(type)) {
			import_post(year - 1, dict, univName, "D");
		}
	}
	
	/**
	 * Recursively mirrors srcDict under path, inserting the year as a final segment of each leaf
	 * path. For example, 入学/志願者/男 becomes path/志願者/男/<year>, or path/志願者/男/D/<year> with
	 * postfix "D". Arrays are added element by element at the leaf path.
	 */
	private void propagate(UDict dstDict,UDict srcDict,int year,UPath path,String postfix) throws UTLFException {
		if (srcDict == null) {
			return;
		}
		for (String kn: srcDict.getKeyList()) {
			UObject src = srcDict.getObject(kn);
			if (src == null) {
				continue;
			}
			// The postfix and year are appended only here, at the leaf, so nested dictionaries
			// keep their own path levels in front of them.
			UPath dstPath = TextUtility.textIsValid(postfix) ? new UPath(path,kn,postfix,""+year) : new UPath(path,kn,""+year);
			if (src.isString()) {
				UObject dst = dstDict.getNodeObject(dstPath);
				// The first value for a key and year is stored as is; later integer leaves are
				// summed into an existing integer, and any other string leaf is added with
				// addNodeObject, so a non-numeric value does not overwrite what an earlier file
				// stored for the same key and year.
				if (dst == null) {
					dstDict.putNodeObject(dstPath, src);
				} else if (!src.isInteger() || !dst.isInteger()) {
					dstDict.addNodeObject(dstPath, src);
				} else {
					dstDict.putNodeObject(dstPath,new UInteger(dst.asInteger().getInteger() + src.asInteger().getInteger()));
				}
			} else if (src.isDict()) {
				// The recursion extends the path by the key alone; the year is added when a leaf
				// is reached.
				propagate(dstDict,src.asDict(),year,new UPath(path,kn),postfix);
			} else if (src.isArray()) {
				// Array elements go to the leaf path that includes the year, each added separately
				// rather than merged.
				for (UObject uo: src.asArray()) {
					dstDict.addObject(dstPath,uo);
				}
			}
		}
	}
	
	/**
	 * Copies the dictionaries named in items recursively into the databook's 学校基本調査 dictionary,
	 * then writes the fixed prep paths, postfix (such as "D") adding a path level before the year.
	 * Names for which no databook exists are skipped silently when IDConversion treats them as
	 * void, and reported otherwise.
	 */
	private void propagate(String name,UDict dict,int year,String [] items,UPath [] prep,String postfix) throws UTLFException {
		OrganizationDatabook databook = getDatabook(name);
		if (databook != null) {
			UDict dstDict = getGKCDict(databook);
			for (String kn: items) {
				// dict.getDict returns null for a missing item, and the recursive propagate then
				// does nothing.
				propagate(dstDict,dict.getDict(kn),year,new UPath(kn),postfix);
			}
			if (prep != null) {
				for (UPath p: prep) {
					// Each prep path ends up with a value for the year even when the source lacks
					// it. For example, existing 5 plus source 3 stores 8. A missing source keeps
					// an existing integer or stores 0, and a non-integer source is stored as is.
					UPath dp = TextUtility.textIsValid(postfix) ? new UPath(p,postfix,""+year) : new UPath(p,""+year);
					UObject dst = dstDict.getNodeObject(dp);
					UObject src = dict.getNodeObject(p);
					if (src != null && src.isInteger()) {
						if (dst != null && dst.isInteger()) {
							src = new UInteger(dst.asInteger().getInteger() + src.asInteger().getInteger());
						}
					} else if (src == null) {
						if (dst != null && dst.isInteger()) {
							src = dst;
						} else {
							src = new UInteger(0L);
						}
					}
					dstDict.putNodeObject(dp, src);
				}
			}
		} else if (!IDConversion.organizationIsVoid(name)) {
			// Organizations that IDConversion treats as void are skipped without a message; any
			// other unknown name is reported on stderr.
			System.err.println("ERROR : propagate : cannot find databook : " + name);
		}
	}

	/**
	 * Returns the 学校基本調査 dictionary, creating it when absent. It requires category dictionary 1 to
	 * exist for the databook.
	 */
	private UDict getGKCDict(OrganizationDatabook databook) {
		UDict catDict = databook.getCategoryDict(1);
		UDict dstDict = catDict.getDict(GKC_KEY);
		if (dstDict == null) {
			dstDict = new UDict();
			catDict.putObject(GKC_KEY,dstDict);
		}
		return dstDict;
	}

	////////////////////////////////////////////////////////////////
	
	private static final String [] bachelor_div_pitems = {
	};
	/**
	 * At department level the whole 入学 and 在学者 subtrees are copied. Faculty level copies nothing
	 * wholesale, because bachelor_div_pitems is empty, and gets only the prep paths below.
	 */
	private static final String [] bachelor_dept_pitems = {
		"入学",
		"在学者",
	};
	/**
	 * Faculty-level paths that are summed across files and zero-filled, so every listed count
	 * exists for each imported year.
	 */
	private static final UPath [] bachelor_div_prep = {
		new UPath("入学","志願者"),
		new UPath("入学","志願者","男"),
		new UPath("入学","志願者","女"),
		new UPath("入学","志願者","0年","男"),
		new UPath("入学","志願者","0年","女"),
		new UPath("入学","志願者","1年","男"),
		new UPath("入学","志願者","1年","女"),
		new UPath("入学","志願者","2年","男"),
		new UPath("入学","志願者","2年","女"),
		new UPath("入学","志願者","3年","男"),
		new UPath("入学","志願者","3年","女"),
		new UPath("入学","志願者","4年","男"),
		new UPath("入学","志願者","4年","女"),
		new UPath("入学","志願者","外国","男"),
		new UPath("入学","志願者","外国","女"),
		new UPath("入学","志願者","その他","男"),
		new UPath("入学","志願者","その他","女"),
		new UPath("入学","入学者"),
		new UPath("入学","入学者","男"),
		new UPath("入学","入学者","女"),
		new UPath("入学","入学者","0年","男"),
		new UPath("入学","入学者","0年","女"),
		new UPath("入学","入学者","1年","男"),
		new UPath("入学","入学者","1年","女"),
		new UPath("入学","入学者","2年","男"),
		new UPath("入学","入学者","2年","女"),
		new UPath("入学","入学者","3年","男"),
		new UPath("入学","入学者","3年","女"),
		new UPath("入学","入学者","4年","男"),
		new UPath("入学","入学者","4年","女"),
		new UPath("入学","入学者","外国","男"),
		new UPath("入学","入学者","外国","女"),
		new UPath("入学","入学者","その他","男"),
		new UPath("入学","入学者","その他","女"),
		new UPath("在学者","男"),
		new UPath("在学者","女"),
		new UPath("在学者","1年次","男"),
		new UPath("在学者","1年次","女"),
		new UPath("在学者","2年次","男"),
		new UPath("在学者","2年次","女"),
		new UPath("在学者","3年次","男"),
		new UPath("在学者","3年次","女"),
		new UPath("在学者","4年次","男"),
		new UPath("在学者","4年次","女"),
		new UPath("在学者","5年次","男"),
		new UPath("在学者","5年次","女"),
		new UPath("在学者","6年次","男"),
		new UPath("在学者","6年次","女"),
		new UPath("休学者","男"),
		new UPath("休学者","女"),
		new UPath("休学者","1年次","男"),
		new UPath("休学者","1年次","女"),
		new UPath("休学者","2年次","男"),
		new UPath("休学者","2年次","女"),
		new UPath("休学者","3年次","男"),
		new UPath("休学者","3年次","女"),
		new UPath("休学者","4年次","男"),
		new UPath("休学者","4年次","女"),
		new UPath("休学者","5年次","男"),
		new UPath("休学者","5年次","女"),
		new UPath("休学者","6年次","男"),
		new UPath("休学者","6年次","女"),
	};
	
	/**
	 * Names are built as university|faculty and university|faculty|department. textToOneLine keeps
	 * multi-line names on one line, and a missing 名称 contributes an empty segment.
	 */
	private void import_bachelor(int year,UDict dict,String oname) throws UTLFException {
		for (UDict divDict: dict.getObjectList(UDict.class,"学部")) {
			String divName = oname + "|" + TextUtility.textToOneLine(divDict.getText("名称",""));
			propagate(divName,divDict,year,bachelor_div_pitems,bachelor_div_prep,null);
			for (UDict deptDict: divDict.getObjectList(UDict.class,"学科")) {
				String deptName = divName + "|" + TextUtility.textToOneLine(deptDict.getText("名称",""));
				propagate(deptName,deptDict,year,bachelor_dept_pitems,null,null);
			}
		}
	}
	
	////////////////////////////////////////////////////////////////
	
	private static final String [] graduate_div_pitems = {
	};
	/**
	 * Graduate departments also copy the 社会人 subtree in addition to the bachelor items.
	 */
	private static final String [] graduate_dept_pitems = {
		"入学",
		"在学者",
		"社会人",
	};
	/**
	 * Same fixed faculty paths as the bachelor case; with postfix "D", doctor values go under an
	 * extra D level before the year.
	 */
	private static final UPath [] graduate_div_prep = {
		new UPath("入学","志願者"),
		new UPath("入学","志願者","男"),
		new UPath("入学","志願者","女"),
		new UPath("入学","志願者","0年","男"),
		new UPath("入学","志願者","0年","女"),
		new UPath("入学","志願者","1年","男"),
		new UPath("入学","志願者","1年","女"),
		new UPath("入学","志願者","2年","男"),
		new UPath("入学","志願者","2年","女"),
		new UPath("入学","志願者","3年","男"),
		new UPath("入学","志願者","3年","女"),
		new UPath("入学","志願者","4年","男"),
		new UPath("入学","志願者","4年","女"),
		new UPath("入学","志願者","外国","男"),
		new UPath("入学","志願者","外国","女"),
		new UPath("入学","志願者","その他","男"),
		new UPath("入学","志願者","その他","女"),
		new UPath("入学","入学者"),
		new UPath("入学","入学者","男"),
		new UPath("入学","入学者","女"),
		new UPath("入学","入学者","0年","男"),
		new UPath("入学","入学者","0年","女"),
		new UPath("入学","入学者","1年","男"),
		new UPath("入学","入学者","1年","女"),
		new UPath("入学","入学者","2年","男"),
		new UPath("入学","入学者","2年","女"),
		new UPath("入学","入学者","3年","男"),
		new UPath("入学","入学者","3年","女"),
		new UPath("入学","入学者","4年","男"),
		new UPath("入学","入学者","4年","女"),
		new UPath("入学","入学者","外国","男"),
		new UPath("入学","入学者","外国","女"),
		new UPath("入学","入学者","その他","男"),
		new UPath("入学","入学者","その他","女"),
		new UPath("在学者","男"),
		new UPath("在学者","女"),
		new UPath("在学者","1年次","男"),
		new UPath("在学者","1年次","女"),
		new UPath("在学者","2年次","男"),
		new UPath("在学者","2年次","女"),
		new UPath("在学者","3年次","男"),
		new UPath("在学者","3年次","女"),
		new UPath("在学者","4年次","男"),
		new UPath("在学者","4年次","女"),
		new UPath("在学者","5年次","男"),
		new UPath("在学者","5年次","女"),
		new UPath("在学者","6年次","男"),
		new UPath("在学者","6年次","女"),
		new UPath("休学者","男"),
		new UPath("休学者","女"),
		new UPath("休学者","1年次","男"),
		new UPath("休学者","1年次","女"),
		new UPath("休学者","2年次","男"),
		new UPath("休学者","2年次","女"),
		new UPath("休学者","3年次","男"),
		new UPath("休学者","3年次","女"),
		new UPath("休学者","4年次","男"),
		new UPath("休学者","4年次","女"),
		new UPath("休学者","5年次","男"),
		new UPath("休学者","5年次","女"),
		new UPath("休学者","6年次","男"),
		new UPath("休学者","6年次","女"),
	};
	
	/**
	 * Graduate schools use 研究科 and 専攻 where bachelor data uses 学部 and 学科; otherwise the flow
	 * matches import_bachelor.
	 */
	private void import_graduate(int year,UDict dict,String oname,String postfix) throws UTLFException {
		for (UDict divDict: dict.getObjectList(UDict.class,"研究科")) {
			String divName = oname + "|" + TextUtility.textToOneLine(divDict.getText("名称",""));
			propagate(divName,divDict,year,graduate_div_pitems,graduate_div_prep,postfix);
			for (UDict deptDict: divDict.getObjectList(UDict.class,"専攻")) {
				String deptName = divName + "|" + TextUtility.textToOneLine(deptDict.getText("名称",""));
				propagate(deptName,deptDict,year,graduate_dept_pitems,null,postfix);
			}
		}
	}

	////////////////////////////////////////////////////////////////

	private static final String [] post_graduate_pitems1 = {
	};
	private static final String [] post_graduate_pitems2 = {
		"産業",
		"職業",
	};
	/**
	 * Counts of graduates by years enrolled; post-graduation importing copies only these paths,
	 * since post_graduate_pitems1 is empty.
	 */
	private static final UPath [] post_graduate_pitems1_prep = {
			new UPath("卒業者在学年数","+0年"),
			new UPath("卒業者在学年数","+1年"),
			new UPath("卒業者在学年数","+2年"),
			new UPath("卒業者在学年数","+3年"),
			new UPath("卒業者在学年数","+4年"),
			new UPath("卒業者在学年数","その他"),
	};
	
	/**
	 * Adds v to the integer at p. A missing node counts as 0, and a node that is not an integer is
	 * replaced, starting from 0: for example, 7 already stored plus v=3 gives 10.
	 */
	private void accumulateNodeInteger(UDict dict,UPath p,long v) throws UTLFException {
		long value = 0;
		try {
			value = dict.getInteger(p, 0);
		} catch (UTLFException e) {
			// start from 0 when the node is not an integer
		}
		dict.putNodeObject(p, new UInteger(value + v));
	}
	
	/**
	 * Sums the integers at the given paths, treating each missing path as 0.
	 */
	private long getAccumulateValue(UDict dict,UPath [] paths) throws UTLFException {
		long value = 0;
		for (UPath p: paths) {
			value += dict.getInteger(p,0);
		}
		return value;
	}
	
	/**
	 * Derives career and degree totals from 状況別卒業者数 and accumulates them in category dictionary 1
	 * directly, not under GKC_KEY.
	 */
	private void propagateGraduator(String name,UDict dict,String postfix,int year) throws UTLFException {
		OrganizationDatabook databook = getDatabook(name);
		if (databook != null) {
			UDict dstDict = databook.getCategoryDict(1);
			// Total graduators is the male plus female count.
			long graduators = getAccumulateValue(dict,new UPath [] {
					new UPath("状況別卒業者数","男"),
					new UPath("状況別卒業者数","女"),
			});
			// Graduators who went on to further study, summed over the listed destinations and
			// both sexes.
			long successor = getAccumulateValue(dict,new UPath [] {
					new UPath("状況別卒業者数","大学院研究科","男"),
					new UPath("状況別卒業者数","大学院研究科","女"),
					new UPath("状況別卒業者数","大学学部","男"),
					new UPath("状況別卒業者数","大学学部","女"),
					new UPath("状況別卒業者数","短期大学本科","男"),
					new UPath("状況別卒業者数","短期大学本科","女"),
					new UPath("状況別卒業者数","専攻科","男"),
					new UPath("状況別卒業者数","専攻科","女"),
					new UPath("状況別卒業者数","別科","男"),
					new UPath("状況別卒業者数","別科","女"),
			});
			// Employment covers regular, non-regular and the 就職者(AE除) and 臨床研修医 categories.
			long employment = getAccumulateValue(dict,new UPath [] {
					new UPath("状況別卒業者数","就職者","正規","男"),
					new UPath("状況別卒業者数","就職者","正規","女"),
					new UPath("状況別卒業者数","就職者","非正規","男"),
					new UPath("状況別卒業者数","就職者","非正規","女"),
					new UPath("状況別卒業者数","就職者(AE除)","男"),
					new UPath("状況別卒業者数","就職者(AE除)","女"),
					new UPath("状況別卒業者数","臨床研修医","男"),
					new UPath("状況別卒業者数","臨床研修医","女"),
			});
			long retire = getAccumulateValue(dict,new UPath [] {
					new UPath("状況別卒業者数","大学院博士課程","満期退学"),
			});
			// The 満期退学 total is tried first and the male and female split only when it is 0, so a
			// file with both is not counted twice.
			if (retire == 0) {
				retire = getAccumulateValue(dict,new UPath [] {
						new UPath("状況別卒業者数","大学院博士課程","満期退学","男"),
						new UPath("状況別卒業者数","大学院博士課程","満期退学","女"),
				});
			}
			if (TextUtility.textIsValid(postfix)) {
				accumulateNodeInteger(dstDict,new UPath("進路","進学",postfix,""+year),successor);
				accumulateNodeInteger(dstDict,new UPath("進路","就職",postfix,""+year),employment);
				// その他 is what remains after further study and employment: 100 graduators, 20
				// successors and 70 employed give 10.
				accumulateNodeInteger(dstDict,new UPath("進路","その他",postfix,""+year),graduators - successor - employment);
				// Degree recipients are graduators minus those who left at the end of the course
				// without a degree; 学生出学数 counts all graduators.
				accumulateNodeInteger(dstDict,new UPath("学生学位取得数",postfix,""+year),graduators - retire);
				accumulateNodeInteger(dstDict,new UPath("学生出学数",postfix,""+year),graduators);
				if (retire > 0) {
					System.err.println("RETIRE: " + retire);
				}
				// Prints the running totals after accumulation, so they include earlier files for
				// the same year.
				System.err.println(dstDict.getInteger(new UPath("学生学位取得数",postfix,""+year), 0));
				System.err.println(dstDict.getInteger(new UPath("学生出学数",postfix,""+year), 0));
			} else {
				// Without a postfix the year follows the category directly, matching the paths
				// initialize removes.
				accumulateNodeInteger(dstDict,new UPath("進路","進学",""+year),successor);
				accumulateNodeInteger(dstDict,new UPath("進路","就職",""+year),employment);
				accumulateNodeInteger(dstDict,new UPath("進路","その他",""+year),graduators - successor - employment);
				accumulateNodeInteger(dstDict,new UPath("学生学位取得数",""+year),graduators - retire);
				accumulateNodeInteger(dstDict,new UPath("学生出学数",""+year),graduators);
			}
		} else if (!IDConversion.organizationIsVoid(name)) {
			System.err.println("ERROR : propagate : cannot find databook : " + name);
		}
	}

	private void import_post(int year,UDict dict,String oname,String postfix) throws UTLFException {
		// Faculty and graduate-school entries are read from the (2-1) table. Each faculty and each
		// department gets both its derived totals and its enrolment-year counts.
		for (UDict divDict: dict.getObjectList(UDict.class,new UPath("(2-1)","学部・研究科"))) {
			String divName = oname + "|" + TextUtility.textToOneLine(divDict.getText("名称",""));
			propagateGraduator(divName,divDict,postfix,year);
			propagate(divName,divDict,year,post_graduate_pitems1,post_graduate_pitems1_prep,postfix);
			for (UDict deptDict: divDict.getObjectList(UDict.class,"学科・専攻")) {
				String deptName = divName + "|" + TextUtility.textToOneLine(deptDict.getText("名称",""));
				propagateGraduator(deptName,deptDict,postfix,year);
				propagate(deptName,deptDict,year,post_graduate_pitems1,post_graduate_pitems1_prep,postfix);
			}
		}
	}
}
