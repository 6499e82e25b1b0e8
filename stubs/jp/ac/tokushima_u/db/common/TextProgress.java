/* Stand-in for the db.common library's TextProgress (written for this project): progress dots on a stream. */
package jp.ac.tokushima_u.db.common;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

/** Prints a dot every stepsPerDot steps and breaks the line after dotsPerLine dots; end() prints the count. */
public class TextProgress {
	private final PrintStream out;
	private final int dotsPerLine, stepsPerDot;
	private final AtomicInteger count = new AtomicInteger();

	public TextProgress(PrintStream out, int dotsPerLine, int stepsPerDot) {
		this.out = out;
		this.dotsPerLine = Math.max(1, dotsPerLine);
		this.stepsPerDot = Math.max(1, stepsPerDot);
	}

	public void begin() {
		count.set(0);
	}

	public int incrementAndGet() {
		int n = count.incrementAndGet();
		if (n % stepsPerDot == 0) synchronized (out) {
			out.print((n / stepsPerDot) % dotsPerLine == 0 ? ".\n" : ".");
			out.flush();
		}
		return n;
	}

	public void end() {
		out.println(" (" + count.get() + ")");
	}
}
