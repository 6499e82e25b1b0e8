/*
 * Copies yearly admission statistics from UTLF files in one directory into organization
 * dictionaries. importENT walks a fixed range of years. For each year it opens four files, plus an
 * autumn graduate file for a range that starts later, and passes each file to importENTUTLF with a
 * base path and an item table. importENTUTLF works out each record's organization and drops
 * records whose dictionary getDictionary cannot find. It stores every listed item it finds under a
 * path that ends in the year. Each entry of an item table is a key path into a record and also
 * becomes part of the target path.
 */
import java.io.File;
import java.io.IOException;

import jp.ac.tokushima_u.db.databook.IDConversion;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;

class Importer_ENT extends EdbDatabook.DOP_ImportFile {

	/**
	 * Always reports success, because importENT catches its I/O and UTLF errors and only prints
	 * them.
	 */
	@Override
	public boolean doImportFile(File dir) throws UTLFException, IOException {
		importENT(dir);
		return true;
	}

	public void importENTUTLF(int year,UPath path,String sub,String[][] items,UTLF u) throws UTLFException {
		// Course or program names that may follow a bar at the end of the organization text.
		String[] subids = new String[]{
			"昼間コース",
			"夜間主コース",
			"博士前期課程",
			"博士後期課程",
			"修士課程",
			"博士課程"};
		for (UDict dict : u.getObjectList(UDict.class)) {
			String id = dict.getNodeObject("組織").getText();
			String subid = null;
			// 組織名の末尾に "|コース・課程名" があれば切り離して subid とする
			for (String suffix : subids) {
				if (id.endsWith("|"+suffix)) {
					subid = suffix;
					// Cuts off the suffix and its bar, so the kept length is the suffix length
					// plus one shorter. For example, "X|夜間主コース" becomes "X" with subid "夜間主コース".
					id = id.substring(0, id.length()-suffix.length()-1);
					if (id != null) id = IDConversion.organizationConversion(id);
					break;
				}
			}
			if (id != null) id = IDConversion.organizationConversion(id);
			// A null result from the conversion skips the record without a message.
			if (id != null) {
				// Organizations that have no dictionary are logged with the year and id, then
				// skipped.
				UDict odict = getDictionary(id);
				if (odict == null) {
					System.err.println("importENTUTLF: cannot find : "+year+":"+id);
					continue;
				}
				for (int j = 0;j < items.length;j++) {
					UObject uo = dict.getNodeObject(new UPath(items[j]));
					// Items missing from this record leave the target untouched.
					if (uo == null) continue;
					// The target path is the base path, then subid and sub when they are set, then
					// the item keys, then the year. For example:
					// 教育/入試(学部)/夜間主コース/都道府県別/志願者/県内/2005.
					UPath npath = new UPath(path);
					if (subid != null) npath = new UPath(npath,subid);
					if (sub != null) npath = new UPath(npath,sub);
					npath = new UPath(npath,new UPath(items[j]));
					npath = new UPath(npath,""+year);
					odict.putNodeObject(npath,uo);
				}
			}
		}
	}
	
	static String[][] ent_summary_items = new String[][]{
		new String[]{"募集人員"},
		new String[]{"志願者"},
		new String[]{"志願者","女性"},
		new String[]{"志願倍率"},
		new String[]{"欠席者"},
		new String[]{"欠席者","女性"},
		new String[]{"欠席率"},
		new String[]{"受験者"},
		new String[]{"受験者","女性"},
		new String[]{"受験倍率"},
		new String[]{"合格者"},
		new String[]{"合格者","女性"},
		new String[]{"合格倍率"},
		new String[]{"入学辞退者"},
		new String[]{"入学辞退者","女性"},
		new String[]{"入学辞退率"},
		new String[]{"入学者"},
		new String[]{"入学者","女性"},
	};
	static String[][] ent_gsummary_items = new String[][]{
		new String[]{"定員"},
		new String[]{"志願者","本学出身","外国人"},
		new String[]{"志願者","本学出身","外国人","女性"},
		new String[]{"志願者","本学出身","日本人"},
		new String[]{"志願者","本学出身","日本人","女性"},
		new String[]{"志願者","本学以外出身","外国人"},
		new String[]{"志願者","本学以外出身","外国人","女性"},
		new String[]{"志願者","本学以外出身","日本人"},
		new String[]{"志願者","本学以外出身","日本人","女性"},
		new String[]{"志願者","外国人"},
		new String[]{"志願者","外国人","女性"},
		new String[]{"志願者","日本人"},
		new String[]{"志願者","日本人","女性"},
		new String[]{"入学者","本学出身","外国人"},
		new String[]{"入学者","本学出身","外国人","女性"},
		new String[]{"入学者","本学出身","日本人"},
		new String[]{"入学者","本学出身","日本人","女性"},
		new String[]{"入学者","本学以外出身","外国人"},
		new String[]{"入学者","本学以外出身","外国人","女性"},
		new String[]{"入学者","本学以外出身","日本人"},
		new String[]{"入学者","本学以外出身","日本人","女性"},
		new String[]{"入学者","外国人"},
		new String[]{"入学者","外国人","女性"},
		new String[]{"入学者","日本人"},
		new String[]{"入学者","日本人","女性"},
	};
	static String[][] ent_gsummary_autumn_items = new String[][]{
		new String[]{"志願者","秋期"},
		new String[]{"入学者","秋期"},
	};
	static String[][] ent_inpref_items = new String[][]{
		new String[]{"志願者"},
		new String[]{"志願者","県内"},
		new String[]{"志願者","県外"},
		new String[]{"志願者","県内割合"},
		new String[]{"合格者"},
		new String[]{"合格者","県内"},
		new String[]{"合格者","県外"},
		new String[]{"合格者","県内割合"},
		new String[]{"入学者"},
		new String[]{"入学者","県内"},
		new String[]{"入学者","県外"},
		new String[]{"入学者","県内割合"},
	};
	static String[][] ent_ntimes_items = new String[][]{
		new String[]{"志願者"},
		new String[]{"志願者","現役"},
		new String[]{"志願者","1浪"},
		new String[]{"志願者","2浪"},
		new String[]{"志願者","3浪"},
		new String[]{"志願者","4浪"},
		new String[]{"志願者","浪人割合"},
		new String[]{"志願者","その他"},
		new String[]{"合格者"},
		new String[]{"合格者","現役"},
		new String[]{"合格者","1浪"},
		new String[]{"合格者","2浪"},
		new String[]{"合格者","3浪"},
		new String[]{"合格者","4浪"},
		new String[]{"合格者","浪人割合"},
		new String[]{"合格者","その他"},
		new String[]{"入学者"},
		new String[]{"入学者","現役"},
		new String[]{"入学者","1浪"},
		new String[]{"入学者","2浪"},
		new String[]{"入学者","3浪"},
		new String[]{"入学者","4浪"},
		new String[]{"入学者","浪人割合"},
		new String[]{"入学者","その他"},
	};

	public void importENT(File dir) {
		// One try block covers both loops, so the first missing or unreadable file stops all later
		// files and years, and the error is only printed.
		try {
			// 学部・大学院
			for (int year = 2000;year <= 2022;year++) {
				// 学部: 志願・入学概況
				importENTUTLF(year,new UPath("教育","入試(学部)"),null,ent_summary_items,new UTLF(new File(dir+"/"+year+"-summary.utlf")));
				// 大学院概況
				importENTUTLF(year,new UPath("教育","入試(大学院)"),null,ent_gsummary_items,new UTLF(new File(dir+"/"+year+"-gsummary.utlf")));
				// 学部: 都道府県別
				importENTUTLF(year,new UPath("教育","入試(学部)"),"都道府県別",ent_inpref_items,new UTLF(new File(dir+"/"+year+"-inpref.utlf")));
				// 学部: 受験回数別
				importENTUTLF(year,new UPath("教育","入試(学部)"),"受験回数",ent_ntimes_items,new UTLF(new File(dir+"/"+year+"-ntimes.utlf")));
			}
			// 大学院秋期
			for (int year = 2006;year <= 2022;year++) {
				// Autumn graduate files are read only from 2006 onward.
				importENTUTLF(year,new UPath("教育","入試(大学院)"),null,ent_gsummary_autumn_items,new UTLF(new File(dir+"/"+year+"-gsummary-autumn.utlf")));
			}
		} catch (IOException ex) {
			System.err.println(ex);
		} catch (UTLFException ex) {
			System.err.println(ex);
		}
	}
	
}
