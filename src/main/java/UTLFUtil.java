/*
 * Builds nested UDict indexes from UTLF content by grouping an array of dicts on the text values
 * of successive path keys. The File overload reads a UTLF file, takes the array stored under the
 * empty key and hands it to the array overload. That overload groups one level per path key and
 * recurses on the rest of the path. Two small helpers read an integer at a path with a fallback,
 * and ensure a dict exists under a key.
 */
import java.io.File;
import java.io.IOException;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class UTLFUtil {
  /**
   * Returns v unchanged when no node exists at path, otherwise the text at that node parsed by
   * TextUtility.textToInteger.
   */
  static int getHierarchyInteger(UDict dict, UPath path, int v) {
    UObject vo = dict.getNodeObject(path);
    if (vo!=null)
      v = TextUtility.textToInteger(vo.getText());
    return v;
  }

  /**
   * Returns the dict stored under kn in pdict, creating an empty one when the key is absent; a
   * non-dict value there moves under the empty key of the new dict.
   */
  static UDict makeDict(UDict pdict, String kn) {
    UDict  dict;
    UObject uo = pdict.getObject(kn);
    if (uo==null) {
      pdict.putObject(kn, dict = new UDict());
    } else if (!uo.isDict()) {
      pdict.removeObject(kn);
      dict = new UDict();
      dict.putObject("", uo);
      pdict.putObject(kn, dict);
    } else
      dict = uo.asDict();
    return dict;
  }

  /**
   * Example: with path (a,b), dicts {a:1,b:x}, {a:1,b:y} and {a:2,b:x} give {1:{x:[..],y:[..]},
   * 2:{x:[..]}}. Elements that are not dicts or lack the key are dropped.
   */
  static UDict makeHierarchyDict(UArray array, UPath path) {
    UDict  ndict = new UDict();
    String kn = path.car();
    for (UObject o : array) {
      if (o==null || !o.isDict())
        continue;
      UObject co = o.asDict().getObject(kn);
      if (co==null)
        continue;
      // Several elements can share one key text, and getObjectList reads them back as a list for
      // the next level.
      ndict.addObject(co.getText(), o);
    }
    if (path.size()==1)
      return ndict;
    UPath  npath = path.cdr();
    UDict  nndict = new UDict();
    for (String key : ndict.getKeySet())
      nndict.putObject(key,
                       makeHierarchyDict(new UArray(ndict.getObjectList(UObject.class, key)), npath));
    return nndict;
  }
  /**
   * Returns null when the content dict or its array is missing, or when reading fails, in which
   * case the exception is printed to stderr.
   */
  static UDict makeHierarchyDict(File file, UPath path) {
    try {
      UTLF        u = new UTLF(file);
      UDict       dict = u.getContentDict();
      if (dict==null)
        return null;
      UObject uo = dict.getObject("");
      if (uo==null || !uo.isArray())
        return null;
      return makeHierarchyDict(uo.asArray(), path);
    } catch (UTLFException ex) {
      System.err.println(ex);
    } catch (IOException ex) {
      System.err.println(ex);
    }
    return null;
  }
}
