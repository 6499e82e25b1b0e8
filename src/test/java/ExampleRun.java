/*
 * Gives each test its own temporary copy of the example folder and runs EdbDatabook there as a
 * child process, the same way a user would. Construct it first, then call run or command, then
 * read results with dict or text. Each run overwrites out and err with that run's standard output
 * and standard error. dict and text reopen data/organization-evaluation.utlf on every call, so
 * they always see the base file left by the latest run.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UPath;

/**
 * 例 (example/) を一時フォルダに写し、利用者と同じく EdbDatabook を別のプロセスで起動する。
 */
class ExampleRun {
	final Path dir;
	String out = "", err = "";

	ExampleRun() throws IOException {
		dir = Files.createTempDirectory("databook");
		Path src = Paths.get("example");
		try (Stream<Path> s = Files.walk(src)) {
			// The cast lets the stream's iterator drive a for-each loop. Files.walk yields a
			// directory before its contents, so createDirectories always runs before the files
			// inside it are copied.
			for (Path p : (Iterable<Path>)s::iterator) {
				// The source folder itself relativizes to an empty path, which resolves to dir.
				// Going through toString lets a relative path be resolved against dir.
				Path d = dir.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(d);
				else
					Files.copy(p, d);
			}
		}
	}

	/** java -Dedb.file=data/edb.utlf -Dutlf.repository=repository EdbDatabook args... を例のフォルダで実行し、終了状態を返す。 */
	int run(String... args) throws IOException, InterruptedException {
		// Uses the java binary of the running JVM. Under Maven Surefire the classpath is taken
		// from surefire.test.class.path; otherwise it falls back to java.class.path. The -D
		// options are relative paths, so they resolve against the working directory set below.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dedb.file=data/edb.utlf", "-Dutlf.repository=repository", "-Dlog4j2.statusLoggerLevel=OFF",
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "EdbDatabook"));
		cmd.addAll(Arrays.asList(args));
		File o = dir.resolve("stdout.txt").toFile(), e = dir.resolve("stderr.txt").toFile();
		// Output goes to files rather than pipes, so a chatty child cannot block. waitFor returns
		// the child's exit status, and each run overwrites both files.
		int rc = new ProcessBuilder(cmd).directory(dir.toFile()).redirectOutput(o).redirectError(e).start().waitFor();
		out = Files.readString(o.toPath(), StandardCharsets.UTF_8);
		err = Files.readString(e.toPath(), StandardCharsets.UTF_8);
		return rc;
	}

	/** 例の設定で command を実行する。 */
	int command(String command) throws IOException, InterruptedException {
		// conf.utlf and graph.utlf are resolved against the example copy, because the child runs
		// with that folder as its working directory.
		return run("-conf", "conf.utlf", "-graph-conf", "graph.utlf", command);
	}

	/** 基本ファイルの組織 id の辞書。 */
	UDict dict(String id) throws Exception {
		return new UTLF(dir.resolve("data/organization-evaluation.utlf").toFile()).getContentDict().getDict(id);
	}

	/** 組織 id の辞書の path の値の文字列 (無ければ null)。 */
	String text(String id, String... path) throws Exception {
		UObject o = dict(id).getNodeObject(new UPath(path));
		// Returns null when no object exists at the path.
		return o == null ? null : o.getText();
	}
}
