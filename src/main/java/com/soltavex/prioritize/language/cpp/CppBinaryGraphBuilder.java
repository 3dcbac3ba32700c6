/*
 * Builds a call graph from compiled C++ binaries found under a directory. buildGraph collects the
 * files by extension and, for each one, runs objdump to tell Mach-O from other formats,
 * disassembles it to a text file, demangles it, and parses it into a map from each function symbol
 * to the sorted set of symbols it calls. The merged map, plus which binaries hold each symbol, is
 * written as a DOT file, its paths are normalized against the root and prefix, and it is imported
 * as a Graph. The objdump executable is resolved once in the constructor and shared by every later
 * call.
 */
package com.soltavex.prioritize.language.cpp;

import com.google.common.collect.Lists;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.utils.ArchiveUtils;
import com.soltavex.prioritize.common.utils.CommandUtils;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;
import com.soltavex.prioritize.method.MethodElementGenerator;

import io.mend.analysis.cpp.core.reachability.DotFileUtil;
import io.mend.core.file.SystemUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CppBinaryGraphBuilder {

	private static final Logger logger = LoggerFactory.getLogger(CppBinaryGraphBuilder.class);

	/**
	 * Mach-O disassembly marks a function with a line holding only its name and a trailing colon;
	 * group 1 is that name.
	 */
	private static final Pattern MACHO_SYMBOL_HEADER = Pattern.compile("^(.+):$");
	/**
	 * Group 1 is the call mnemonic and group 2 is the rest of the line, which is taken as the call
	 * target.
	 */
	private static final Pattern MACHO_CALL_INSTRUCTION = Pattern.compile("^\\s*[0-9a-f]+:[0-9a-f\\s]+(bl|call|callq)\\s+(.+)$");

	/**
	 * Other formats mark a function as a hex address followed by the name in angle brackets, such
	 * as "0000000000001139 <main>:", giving "main" as group 1.
	 */
	private static final Pattern DEFAULT_SYMBOL_HEADER = Pattern.compile("^[0-9a-f]+\\s<(.+)>:$");
	/**
	 * Group 2 is the name inside the angle brackets after the target address, so a line like "
	 * 1149:  e8 db ff ff ff  call 1129 <foo()>" yields "foo()".
	 */
	private static final Pattern DEFAULT_CALL_INSTRUCTION = Pattern.compile("^\\s*[0-9a-f]+:[0-9a-f\\s]+(bl|call|callq)\\s+[x0-9a-f]+\\s+<(.+)>$");

	/**
	 * Compared against the lowercased file name, so "LIBX.A" matches ".a".
	 */
	private static final Set<String> BINARY_EXTENSIONS = Set.of(".o", ".a", ".so", ".dylib", ".lib", ".dll", ".exe");

	private static final String STD_LIB_PREFIX = "std::";
	private static final String VOID_STD_LIB_PREFIX = "void std::";
	private static final String CLANG_CALL_TERMINATE = "___clang_call_terminate";
	private static final String UNWIND_RESUME = "__Unwind_Resume";
	private static final String STRLEN = "_strlen";
	private static final String CXA = "___cxa";
	private static final String BINARY = "binary";
	private static final String DEP_FILE_GRAPHS = "depFileGraphs";
	private static final String DOT_EXT = ".dot";
	private static final String HEX = "0x";
	private static final String GCC_EXCEPT_TABLE = "GCC_except_table";
	private static final String OUTLINED_FUNCTION = "OUTLINED_FUNCTION";
	private static final String MEND_OBJDUMP_BINARY = "MEND_OBJDUMP_BINARY";
	private static final String OBJDUMP = "objdump";
	private static final String BIN = "bin";
	private static final String CPP_DOWNLOAD_URL_PREFIX = "https://downloads.vendor.example/cpp/";
	private static final String PLUS_HEX = "+0x";
	private static final String VIRTUAL_THUNK = "virtual thunk";
	private static final String GLOBAL = "_GLOBAL";
	private static final String EMPTY_STRING = "";

	private final String objdumpPath;

	/**
	 * Resolving objdump here makes construction fail with a RuntimeException when no usable
	 * executable can be found or downloaded.
	 */
	public CppBinaryGraphBuilder() {
		this.objdumpPath = getObjdumpPath();
	}

	public Graph<MethodElement> buildGraph(Path rootDir, String prefix) throws IOException {
		TreeMap<String, TreeSet<String>> symbols = new TreeMap<>();
		Map<String, Set<String>> symbolToBinaries = new HashMap<>();

		logger.info("Processing binary files in directory: {}", rootDir);
		List<Path> binaries = collectBinaries(rootDir);
		for (Path binary : binaries) {
			TreeMap<String, TreeSet<String>> binarySymbols = parseBinarySymbols(binary);
			// If two binaries define the same symbol, the later binary's callee set replaces the
			// earlier one, while symbolToBinaries below keeps every binary that defined it.
			symbols.putAll(binarySymbols);
			for (String binarySymbol : binarySymbols.keySet()) {
				symbolToBinaries.putIfAbsent(binarySymbol, new HashSet<>());
				symbolToBinaries.get(binarySymbol).add(binary.toString());
			}
		}

		MethodElementGenerator methodElementGenerator = new MethodElementGenerator();
		DotGraphConverter<MethodElement> dotGraphConverter = new DotGraphConverter<>(methodElementGenerator);
		// This is the same directory that generateSymbolTable writes its objdump text files into.
		Path binarySymbols = TempDirUtils.cpp().resolve(BINARY);
		String requestId = CppSymbolUtils.getRequestId(rootDir, DEP_FILE_GRAPHS);

		DotFileUtil.write(symbols, symbolToBinaries, requestId, rootDir, binarySymbols);

		// Built from the same directory and request id that were passed to DotFileUtil.write.
		Path dotFilePath = binarySymbols.resolve(requestId + DOT_EXT);
		Map<String, Path> basePaths = getBasePaths(rootDir, prefix);
		CppSymbolUtils.normalizeDotFileContent(dotFilePath, basePaths, rootDir);
		return dotGraphConverter.importFromDot(dotFilePath);
	}

	private TreeMap<String, TreeSet<String>> parseBinarySymbols(Path binary) {
		// Any failure, including a non-zero objdump exit that yields a null table, ends in an
		// empty map, so one unreadable binary does not stop the others from being processed.
		try {
			boolean macho = isMacho(binary);
			logger.debug("Is mach-o file format: {}, {}", macho, binary);
			Path symbolTable = generateSymbolTable(binary, macho);
			if (symbolTable != null) {
				CppSymbolUtils.demangleSymbols(symbolTable);
				return parseSymbols(symbolTable, macho);
			}
		} catch (Exception e) {
			logger.warn("Error processing binary file {}: {}", binary, e.getMessage());
		}
		return new TreeMap<>();
	}

	private static List<Path> collectBinaries(Path directoryPath) throws IOException {
		List<Path> binaryFiles = new ArrayList<>();
		// Files.walk descends into every subdirectory, and the try block closes the stream after
		// the walk.
		try (Stream<Path> pathStream = Files.walk(directoryPath)) {
			pathStream.filter(Files::isRegularFile)
					.filter(path -> {
						String fileName = path.getFileName().toString().toLowerCase();
						return BINARY_EXTENSIONS.stream().anyMatch(fileName::endsWith);
					})
					.forEach(binaryFiles::add);
		}
		logger.info("Found {} eligible binary files", binaryFiles.size());
		return binaryFiles;
	}

	private Path generateSymbolTable(Path binary, boolean macho) throws IOException, InterruptedException {
		logger.debug("Generating symbol table for {}", binary);

		Path binarySymbols = TempDirUtils.cpp().resolve(BINARY);
		// The output name comes from the file name only, so binaries with the same name in
		// different directories reuse one file; each run overwrites it before it is parsed.
		Path symbolTable = binarySymbols.resolve(binary.getFileName() + "_objdump.txt");
		symbolTable.getParent().toFile().mkdirs();
		symbolTable.toFile().createNewFile();

		String binaryFilePath = binary.toAbsolutePath().toString();
		// The flag is chosen from isMacho, so the output layout matches the pattern pair that
		// parseSymbols later picks for the same flag.
		String objDumpFlag = macho ? "-dm" : "-d";

		ProcessBuilder objdumpProcessBuilder = new ProcessBuilder(objdumpPath, objDumpFlag, binaryFilePath);
		objdumpProcessBuilder.redirectOutput(symbolTable.toFile());
		// Error output is thrown away, so a failure shows up only as the exit code checked below.
		objdumpProcessBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
		Process objdumpProcess = objdumpProcessBuilder.start();

		int exitCode = objdumpProcess.waitFor();
		if (exitCode != 0) {
			logger.warn("Failed to generate symbol table for {}, exit code {}", binary, exitCode);
			return null;
		}

		return symbolTable;
	}

	private boolean isMacho(Path binary) throws IOException, InterruptedException {
		String binaryPath = binary.toAbsolutePath().toString();
		// Runs objdump with "-t" and uses only the format banner in its output to choose the
		// parser.
		List<String> command = Lists.newArrayList(objdumpPath, "-t", binaryPath);

		CommandUtils.CmdResponse response = CommandUtils.executeCommand(command);
		List<String> lines = response.getLines();

		for (String line : lines) {
			if (line.contains("file format mach-o")) {
				logger.info("Detected file format mach-o in {}", binary);
				return true;
			}
		}

		return false;
	}

	private static boolean isValidSymbol(String symbolName) {
		// Null and empty names are rejected, and so are runtime, exception-handling and std::
		// helpers, raw hex addresses, offset targets containing "+0x", outlined fragments, virtual
		// thunks and names containing "_GLOBAL". Rejected names are neither recorded as functions
		// nor as callees.
		return symbolName != null &&
				!symbolName.equals(CLANG_CALL_TERMINATE) &&
				!symbolName.equals(UNWIND_RESUME) &&
				!symbolName.equals(STRLEN) &&
				!symbolName.equals(EMPTY_STRING) &&
				!symbolName.startsWith(STD_LIB_PREFIX) &&
				!symbolName.startsWith(VOID_STD_LIB_PREFIX) &&
				!symbolName.startsWith(CXA) &&
				!symbolName.startsWith(HEX) &&
				!symbolName.startsWith(GCC_EXCEPT_TABLE) &&
				!symbolName.contains(OUTLINED_FUNCTION) &&
				!symbolName.contains(PLUS_HEX) &&
				!symbolName.contains(VIRTUAL_THUNK) &&
				!symbolName.contains(GLOBAL);
	}

	public static TreeMap<String, TreeSet<String>> parseSymbols(Path inputFile, boolean macho) throws IOException {
		logger.debug("Parsing symbol table: {}", inputFile);
		return macho ? parseMacho(inputFile) : parseDefault(inputFile);
	}

	/**
	 * Index 2 selects the target group, because group 1 of the call pattern holds the mnemonic.
	 */
	public static TreeMap<String, TreeSet<String>> parseMacho(Path inputFile) throws IOException {
		return parseSymbols(inputFile, MACHO_SYMBOL_HEADER, MACHO_CALL_INSTRUCTION, 2);
	}

	public static TreeMap<String, TreeSet<String>> parseDefault(Path inputFile) throws IOException {
		return parseSymbols(inputFile, DEFAULT_SYMBOL_HEADER, DEFAULT_CALL_INSTRUCTION, 2);
	}

	public static TreeMap<String, TreeSet<String>> parseSymbols(
			Path inputFile, Pattern symbolHeader, Pattern callInstruction, int callMatchIndex) throws IOException {

		TreeMap<String, TreeSet<String>> symbols = new TreeMap<>();
		// Tracks the function whose body is being read; call lines before the first accepted
		// header are skipped.
		String currentSymbol = null;
		List<String> lines = FileUtils.readLines(inputFile.toFile(), StandardCharsets.UTF_8);

		for (String line : lines) {
			Matcher symbolMatch = symbolHeader.matcher(line);
			if (symbolMatch.find()) {
				String symbolName = symbolMatch.group(1);
				if (isValidSymbol(symbolName)) {
					currentSymbol = symbolName;
					// putIfAbsent keeps a function with no calls as a key with an empty set, and
					// merges repeated headers for the same name instead of resetting them.
					symbols.putIfAbsent(currentSymbol, new TreeSet<>());
					continue;
				}
			}

			if (currentSymbol == null) continue;

			Matcher callMatch = callInstruction.matcher(line);
			if (callMatch.find()) {
				// Trimmed so that trailing whitespace in the disassembly does not create a
				// distinct callee name.
				String calledSymbol = callMatch.group(callMatchIndex).trim();
				if (isValidSymbol(calledSymbol)) {
					symbols.computeIfAbsent(currentSymbol, x -> new TreeSet<>()).add(calledSymbol);
				}
			}
		}

		return symbols;
	}

	private static Path getObjdumpBinary() {
		// A path given in this environment variable takes priority when it names a valid file.
		String envObjdumpBinary = System.getenv(MEND_OBJDUMP_BINARY);
		if (ValidationUtils.isValidFile(envObjdumpBinary)) {
			return Paths.get(envObjdumpBinary);
		}

		Path defaultObjdumpPath = defaultObjdumpPath();
		if (!ValidationUtils.isValidPath(defaultObjdumpPath)) {
			// The default location is filled by a download only when it is not already a valid
			// path; a failed download is just logged, and getObjdumpPath rejects the result if it
			// is still invalid.
			String url = CPP_DOWNLOAD_URL_PREFIX + SystemUtils.mkLastDirAndExeOrNull(OBJDUMP);
			logger.debug("Downloading objdump binary from: {}", url);

			try {
				URL source = new URL(url);
				FileUtils.copyURLToFile(source, defaultObjdumpPath.toFile());
			} catch (IOException e) {
				logger.debug("Failed to download objdump binary: {}", e.getMessage());
			}
		}

		return defaultObjdumpPath;
	}

	private static Path defaultObjdumpPath() {
		Path cppBinary = Paths.get(BIN, OBJDUMP);
		return TempDirUtils.reachabilityDir().resolve(cppBinary);
	}

	private static String getObjdumpPath() {
		Path objdumpBinary = getObjdumpBinary();
		logger.info("objdump binary path: {}", objdumpBinary);

		// Permissions are set before the validity check, which throws and so aborts construction
		// when the binary is unusable.
		ArchiveUtils.setPermissions(objdumpBinary);

		if (!ValidationUtils.isValidPath(objdumpBinary)) {
			throw new RuntimeException("Invalid objdump binary: " + objdumpBinary);
		}
		return objdumpBinary.toAbsolutePath().toString();
	}

	private static Map<String, Path> getBasePaths(Path rootDir, String prefix) {
		// Holds a single entry mapping the caller's prefix to the absolute root, used to normalize
		// paths in the DOT file.
		Map<String, Path> basePaths = new HashMap<>();
		basePaths.put(prefix, rootDir.toAbsolutePath());
		return basePaths;
	}
}
