/* Stand-in for the logistics library's Scopus (written for this project): the id handler of Scopus serial
 * responses, kept as UTLF files in the utlf.repository folder (see Logistics.createRepositoryClient). */
package jp.ac.tokushima_u.db.logistics;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class Scopus {
	/** name: the handler's name; pattern: the local id with $1, $2, ... for the variable parts (each one
	 * path segment, captured in order); constructor: makes the handler object from the retrieved UTLF. */
	public static class SerialIdHandler<T> {
		public final String name;
		private final Pattern regex;
		private final BiFunction<UTLF, PrintWriter, T> constructor;

		public SerialIdHandler(String name, String pattern, BiFunction<UTLF, PrintWriter, T> constructor) {
			this.name = name;
			this.constructor = constructor;
			StringBuilder sb = new StringBuilder();
			Matcher m = Pattern.compile("\\$\\d+").matcher(pattern);
			int last = 0;
			while (m.find()) {
				sb.append(Pattern.quote(pattern.substring(last, m.start()))).append("([^/]+)");
				last = m.end();
			}
			regex = Pattern.compile(sb.append(Pattern.quote(pattern.substring(last))).toString());
		}

		/** The id when utlfid's local id matches the pattern, else null. */
		@SuppressWarnings("rawtypes")
		public Logistics.Id<SerialIdHandler> createId(UTLFId utlfid) {
			if (utlfid==null)
				return null;
			Matcher m = regex.matcher(utlfid.getLocalId());
			if (!m.matches())
				return null;
			String[] captures = new String[m.groupCount()];
			for (int i = 0; i<captures.length; i++)
				captures[i] = m.group(i+1);
			return new Logistics.Id<SerialIdHandler>(utlfid.getLocalId(), utlfid.getDomain(), captures);
		}

		/** The handler object made from the UTLF of id in the repository; null (reported to log) when it cannot be read. */
		@SuppressWarnings("rawtypes")
		public T resolveAndCreateUTLFHandler(Logistics.Id<SerialIdHandler> id, PrintWriter log) {
			log = Logistics.validateLogger(log);
			try {
				UTLF utlf = Logistics.createRepositoryClient(true, false).retrieve(id);
				if (utlf!=null)
					return constructor.apply(utlf, log);
				log.println("Scopus."+name+": not in the repository: "+id);
			} catch (IOException | UTLFException e) {
				log.println("Scopus."+name+": "+id+": "+e);
			}
			return null;
		}
	}
}
