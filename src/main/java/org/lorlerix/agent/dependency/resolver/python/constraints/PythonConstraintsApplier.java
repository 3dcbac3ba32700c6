package org.lorlerix.agent.dependency.resolver.python.constraints;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.metrics.Metrics;
import org.lorlerix.utils.metrics.enums.Metric;

/**
 * Applies {@code constraints.txt} files belonging to a requirements file as
 * version constraints on its resolved dependencies.
 *
 * <p>Scope:
 * <ul>
 *   <li>Disabled unless constructed with {@code enabled = true}.</li>
 *   <li>An exact operator ({@code ==}) overrides the version on matching dependencies.</li>
 *   <li>Range operators ({@code <} {@code <=} {@code >} {@code >=} {@code !=})
 *       never change a resolved version; a violation is only logged as a warning.</li>
 *   <li>Other operators (such as {@code ~=} and {@code ===}) are ignored.</li>
 * </ul>
 *
 * A {@code constraints.txt} in the same directory as the requirements file is found
 * implicitly; other files must be referenced by a {@code -c} directive in a
 * {@code .txt} requirements file. Each discovered file is parsed once and the
 * constraints it yields are merged into a single list.
 */
public class PythonConstraintsApplier {

    /** Constraints-file name discovered next to a requirements file. */
    static final String CONSTRAINTS_FILENAME = "constraints.txt";

    /** A {@code -c} directive; group(1) is the referenced path. */
    private static final Pattern DASH_C_DIRECTIVE = Pattern.compile("^\\s*-c\\s+(.+?)\\s*$");

    private final Logger logger = LoggerFactory.getLogger(PythonConstraintsApplier.class);

    private final boolean enabled;
    /** Cache of parsed constraint files, keyed by absolute path — a file referenced by
     *  several requirements files is parsed once. */
    private final Map<Path, List<PythonConstraint>> parsedByFile = new HashMap<>();

    public PythonConstraintsApplier(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Apply the constraints discovered for one requirements file onto the already
     * resolved dependencies of that same file.
     *
     * <p>No-op when disabled / no constraints file / no dependencies.
     *
     * @param bomFilePath path of the requirements file the deps were resolved from
     * @param deps        the resolved root dependencies for that file (mutated in place)
     */
    public void applyToBom(String bomFilePath, Collection<DependencyInfo> deps) {
        if (!enabled || bomFilePath == null || deps == null || deps.isEmpty()) {
            return;
        }
        Path bomPath = resolveBomPath(bomFilePath);
        if (bomPath == null) {
            return;
        }
        Set<Path> files = discoverConstraintsFiles(bomPath);
        if (files.isEmpty()) {
            return; // no constraints.txt next to (or explicitly referenced by) this file
        }
        List<PythonConstraint> all = new ArrayList<>();
        for (Path file : files) {
            // The cache is keyed by normalized absolute path and lives as long as this instance,
            // so changes to a file after its first parse are not seen.
            List<PythonConstraint> fromFile = parsedByFile.computeIfAbsent(file, this::parseFile);
            if (!fromFile.isEmpty()) {
                logger.info("Applying constraints from {} to dependencies of {}", file, bomFilePath);
                all.addAll(fromFile);
            }
        }
        if (all.isEmpty()) {
            return; // no constraints at all, nothing to apply
        }
        // Constraints are applied in discovery order: the sibling file first, then -c targets.
        // With two == pins for one name, the last one wins.
        ApplyCounts counts = applyConstraints(deps, all);
        logger.info("Applied {} constraints ({} overrides, {} violations) from {} for {}",
                all.size(), counts.overrides, counts.violations, CONSTRAINTS_FILENAME, bomFilePath);
        // This metric is set only when at least one constraint was parsed, even if no override or
        // violation happened.
        Metrics.getInstance().put(Metric.CONSTRAINTS_APPLIED, true);
    }

    /**
     * Every constraints file that applies to the given requirements file (its sibling
     * {@code constraints.txt} and any file it references with {@code -c}). Does not touch
     * dependencies. Returns an empty list when disabled.
     */
    public List<String> constraintsFilesFor(String bomFilePath) {
        if (!enabled || bomFilePath == null) {
            return Collections.emptyList();
        }
        Path bomPath = resolveBomPath(bomFilePath);
        if (bomPath == null) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (Path file : discoverConstraintsFiles(bomPath)) {
            out.add(file.toString());
        }
        return out;
    }

    private Path resolveBomPath(String bomFilePath) {
        // Absolute and normalized, so the sibling lookup is unambiguous
        try {
            return Paths.get(bomFilePath).toAbsolutePath().normalize();
        } catch (Exception e) {
            logger.debug("{}: cannot resolve BOM path {}: {}", CONSTRAINTS_FILENAME, bomFilePath, e.getMessage());
            return null;
        }
    }

    /**
     * Files that apply to {@code bomFile}: the sibling {@link #CONSTRAINTS_FILENAME} in the
     * same directory plus, when the requirements file is a {@code .txt} file, every
     * {@code -c <path>} it references (resolved relative to that same directory).
     * Missing targets are skipped silently.
     */
    Set<Path> discoverConstraintsFiles(Path bomFile) {
        Set<Path> out = new LinkedHashSet<>();
        Path bomDir = bomFile.getParent();
        if (bomDir == null) {
            return out;
        }
        Path sibling = bomDir.resolve(CONSTRAINTS_FILENAME);
        // The sibling entry is added first, and the set removes a -c reference that resolves to
        // the same file.
        if (Files.isRegularFile(sibling)) {
            out.add(sibling.toAbsolutePath().normalize());
        }
        // -c directives are only read from text requirements files
        if (bomFile.getFileName() != null
                && bomFile.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".txt")
                && Files.isRegularFile(bomFile)) {
            for (String ref : readDashCDirectives(bomFile)) {
                // A ref that is already absolute replaces bomDir when resolved; relative refs are
                // resolved against the requirements file's directory, not the working directory.
                Path resolved = bomDir.resolve(ref).toAbsolutePath().normalize();
                if (Files.isRegularFile(resolved)) {
                    out.add(resolved);
                }
            }
        }
        return out;
    }

    /** {@code -c <path>} directive targets in a requirements file, verbatim. */
    private List<String> readDashCDirectives(Path requirementsFile) {
        List<String> out = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(requirementsFile, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The comment is stripped first, so "-c other.txt # note" still yields
                // "other.txt".
                Matcher m = DASH_C_DIRECTIVE.matcher(stripComment(line));
                if (m.matches()) {
                    out.add(m.group(1));
                }
            }
        } catch (IOException e) {
            logger.debug("{}: cannot read {} for -c directives: {}", CONSTRAINTS_FILENAME, requirementsFile, e.getMessage());
        }
        return out;
    }

    /** Parse a single constraints file into pins/ranges (env markers ignored). */
    List<PythonConstraint> parseFile(Path file) {
        List<PythonConstraint> out = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.addAll(parseLine(line));
            }
        } catch (IOException e) {
            logger.debug("{}: cannot read {}: {}", CONSTRAINTS_FILENAME, file, e.getMessage());
            // An unreadable file yields an empty list, and that empty result is cached too.
            return Collections.emptyList();
        }
        return out;
    }

    /**
     * Parse one constraints line, which may carry a compound version expression
     * ({@code Django>=4.0,<5,!=5.17}) — one {@link PythonConstraint} is produced per
     * operator/version term. Returns an empty list for blanks, comments, pip options,
     * the {@code ===} operator, and any expression with an unrecognized operator.
     */
    List<PythonConstraint> parseLine(String rawLine) {
        if (rawLine == null) {
            return Collections.emptyList();
        }
        String line = stripComment(rawLine);
        line = stripEnvMarker(line).trim();
        // A leading '-' marks a pip option line such as -c or -r; no constraint is taken from it.
        if (line.isEmpty() || line.startsWith("-")) {
            return Collections.emptyList();
        }
        // This must run before findFirstOperator, because splitOperator would read "===1.0" as
        // "==" with version "=1.0".
        if (line.contains("===")) {
            return Collections.emptyList();
        }
        int opStart = findFirstOperator(line);
        if (opStart < 0) {
            return Collections.emptyList();
        }
        // Everything before the first operator character is the name, so "Django>=4.0" gives
        // "Django"; a line with no operator is not a constraint.
        String name = line.substring(0, opStart).trim();
        String expr = line.substring(opStart).trim();
        if (name.isEmpty()) {
            return Collections.emptyList();
        }
        String normalizedName = PythonVersionUtils.normalizeName(name);
        List<String[]> pieces = PythonVersionUtils.splitCompound(expr);
        // One unknown term, such as ~=, discards the whole line and not only that term.
        if (pieces == null) {
            return Collections.emptyList();
        }
        List<PythonConstraint> out = new ArrayList<>(pieces.size());
        for (String[] opVer : pieces) {
            String op = opVer[0];
            String ver = opVer[1];
            // A term such as ">=" with no version is skipped, and the other terms on the line are
            // kept.
            if (ver.isEmpty()) {
                continue;
            }
            out.add(new PythonConstraint(normalizedName, op, ver));
        }
        return out;
    }

    /** Outcome counters for the INFO-level summary. */
    static final class ApplyCounts {
        int overrides;
        int violations;
    }

    /**
     * For each dependency whose name matches a constraint: override the version on an
     * {@code ==} pin, or log a non-compliance warning for a range. Name matching is over
     * the normalized group id at the root and, recursively, under children.
     */
    ApplyCounts applyConstraints(Collection<DependencyInfo> deps, List<PythonConstraint> constraints) {
        Map<String, List<DependencyInfo>> byName = indexByNormalizedName(deps);
        ApplyCounts counts = new ApplyCounts();
        for (PythonConstraint c : constraints) {
            List<DependencyInfo> matches = byName.get(c.getNormalizedName());
            if (matches == null) {
                continue;
            }
            for (DependencyInfo dep : matches) {
                // An exact pin is applied to every match, whether it is a root or a descendant.
                if ("==".equals(c.getOperator())) {
                    // Exact pin: override the version when it differs
                    if (!c.getVersion().equals(dep.getVersion())) {
                        logger.debug("applying {} pin for '{}': {} -> {}",
                                CONSTRAINTS_FILENAME, c.getNormalizedName(), dep.getVersion(), c.getVersion());
                        dep.setVersion(c.getVersion());
                        // The system path referred to the previous version
                        dep.setSystemPath(null);
                        counts.overrides++;
                    }
                    continue;
                }
                // Range constraint is a validator: never enforce, only report.
                String installed = dep.getVersion();
                // A dependency with no version is not checked against a range.
                if (installed != null && !installed.isEmpty()
                        && !PythonVersionUtils.satisfies(installed, c.getOperator(), c.getVersion())) {
                    logger.warn("{}: '{}' version {} does not comply with constraint {}{}",
                            CONSTRAINTS_FILENAME, c.getNormalizedName(), installed, c.getOperator(), c.getVersion());
                    counts.violations++;
                }
            }
        }
        return counts;
    }

    /** Index dependencies (incl. all descendants) by their PEP 503-normalized name. */
    private static Map<String, List<DependencyInfo>> indexByNormalizedName(Collection<DependencyInfo> deps) {
        Map<String, List<DependencyInfo>> out = new HashMap<>();
        indexInto(out, deps);
        return out;
    }

    private static void indexInto(Map<String, List<DependencyInfo>> out, Collection<DependencyInfo> deps) {
        for (DependencyInfo dep : deps) {
            // groupId carries the package name
            String raw = dep.getGroupId();
            if (raw != null) {
                String key = PythonVersionUtils.normalizeName(raw);
                out.computeIfAbsent(key, k -> new ArrayList<>()).add(dep);
            }
            // The recursion assumes getChildren() never returns null; the same dependency can be
            // indexed under its name more than once if it occurs in several places.
            indexInto(out, dep.getChildren());
        }
    }

    private static String stripComment(String line) {
        int hash = line.indexOf('#');
        return hash >= 0 ? line.substring(0, hash) : line;
    }

    /** Drop a trailing ;environment-marker. */
    private static String stripEnvMarker(String line) {
        int semi = line.indexOf(';');
        return semi >= 0 ? line.substring(0, semi) : line;
    }

    /**
     * Characters that may begin a PEP 440 version specifier.
     */
    private static int findFirstOperator(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // This scans for the first operator character wherever it is. A name must not contain
            // '=' '<' '>' '!' or '~'.
            if (c == '=' || c == '<' || c == '>' || c == '!' || c == '~') {
                return i;
            }
        }
        return -1;
    }
}
