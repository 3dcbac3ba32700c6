/*
 * Turns a Python dependency into file graph nodes and edges that are merged into a target graph.
 * Module information is gathered once; then source roots are chosen, and a separate file graph is
 * built for each root and merged with its edges reversed. Roots come from package metadata found
 * under the artifact, or under a conda directory when PythonFileGraphUtils.isConda accepts the
 * artifact path. Outside conda, the artifact directory itself is the fallback root. Finding roots
 * can create directories and copy files on disk.
 */
package com.soltavex.analysis.reachability.python;

import com.soltavex.analysis.reachability.GraphBuilder;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.ValidationUtils;
import com.soltavex.prioritize.language.python.PythonFileGraphUtils;

import io.mend.analysis.python.core.reachability.PythonModuleInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonFileGraphBuilder implements GraphBuilder<FileElement> {

	private static final Logger logger = LoggerFactory.getLogger(PythonFileGraphBuilder.class);

	private static final String DEP_FILE_GRAPHS = "depFileGraphs";
	private static final String PY_EXT = ".py";
	private static final String PKG_INFO = "PKG-INFO";
	/**
	 * Matches a metadata line such as "Name: requests" and captures the text after the prefix.
	 */
	private static final String NAME_REGEX = "^Name: (.+)$";

	@Override
	public void loadInto(Graph<FileElement> graph, Dependency dependency) throws IOException {
		List<PythonModuleInfo> pythonModuleInfos = PythonFileGraphUtils.getPythonModuleInfos(dependency, false);
		Set<Path> srcRoots = getValidSrcRoots(dependency);
		// With no roots, for example when the artifact is null, nothing is added to the graph.
		for(Path srcRoot : srcRoots) {
			Graph<FileElement> fileGraph = PythonFileGraphUtils.buildFileGraph(DEP_FILE_GRAPHS, srcRoot, pythonModuleInfos);
			graph.addEdges(fileGraph.getReversedEdges());
			graph.addNodes(fileGraph.getNodes());
		}
	}

	private Set<Path> getValidSrcRoots(Dependency dependency) throws IOException {
		File artifact = dependency.getArtifact();
		// A null artifact yields an empty root set rather than an exception.
		if (artifact != null) {
			String systemPath = artifact.getAbsolutePath();
			if(PythonFileGraphUtils.isConda(systemPath)) {
				// Conda paths have no fallback: if no metadata roots are found, the result is
				// empty.
				return handleConda(systemPath);
			} else {
				Path packageDir = artifact.toPath();
				Set<Path> pkgInfoSrcRoots = getPkgInfoSrcRoots(packageDir);
				if(!pkgInfoSrcRoots.isEmpty()){
					return pkgInfoSrcRoots;
				} else {
					// Without metadata roots, the package directory itself becomes the single
					// root.
					return Collections.singleton(packageDir);
				}
			}
		}
		return new HashSet<>();
	}

	private Set<Path> getPkgInfoSrcRoots(Path packageDir) throws IOException {
		Set<String> packageInfos = PythonFileGraphUtils.findPackageInfos(packageDir);
		// Each metadata path found yields its own root set; the sets are flattened into one, and
		// duplicate paths are dropped.
		return packageInfos.stream()
			.map(Paths::get)
			.map(PythonFileGraphBuilder::getPkgInfoSrcRoot)
			.flatMap(Collection::stream)
			.collect(Collectors.toSet());
	}

	private Set<Path> handleConda(String systemPath) throws IOException {
		Path condaDir = PythonFileGraphUtils.getCondaDir(systemPath);
		return getPkgInfoSrcRoots(condaDir);
	}

	/**
	 * Tries three sources in order and returns the first non-empty one. First come top-level paths
	 * that isValidPath accepts. Next come directories made for top-level single .py files. Last is
	 * the PKG-INFO Name entry, resolved under packageDir and used only if it exists on disk.
	 */
	public static Set<Path> getPkgInfoSrcRoot(Path packageDir) {
		Set<String> topLevelPaths = PythonFileGraphUtils.parseTopLevelPaths(packageDir.toString());
		Set<Path> topLevelDirs = getTopLevelDirs(topLevelPaths);
		if(!topLevelDirs.isEmpty()){
			return topLevelDirs;
		}
		Set<Path> topLevelFileDirs = getTopLevelFileDirs(topLevelPaths);
		if(!topLevelFileDirs.isEmpty()){
			return topLevelFileDirs;
		}
		Path pkgInfo = packageDir.resolve(PKG_INFO);
		String pkgInfoName = parsePkgInfoName(pkgInfo);
		if(pkgInfoName != null){
			Path topLevelPath = packageDir.resolve(pkgInfoName);
			if(topLevelPath.toFile().exists()){
				return Collections.singleton(topLevelPath);
			}
		}
        return new HashSet<>();
    }

	private static String parsePkgInfoName(Path pkgInfo) {
		// Returns the capture from the first matching line; a missing PKG-INFO is logged at debug
		// level and gives null.
		try (Scanner scan = new Scanner(pkgInfo.toFile())) {
			while (scan.hasNext()) {
				String line = scan.nextLine();
				Pattern pattern = Pattern.compile(NAME_REGEX);
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					return matcher.group(1);
				}
			}
		} catch (FileNotFoundException e) {
			logger.debug("Failed to parse pkg-info file {}", pkgInfo);
		}
		return null;
	}

	private static Set<Path> getTopLevelFileDirs(Set<String> topLevelPaths) {
		Set<Path> result = new HashSet<>();
		for(String topLevelPath : topLevelPaths){
			Path topLevelFileDir = getTopLevelFileDir(topLevelPath);
			// Keeps only paths for which a directory was just created and now exists.
			if(topLevelFileDir != null && topLevelFileDir.toFile().exists()){
				result.add(topLevelFileDir);
			}
		}
		return result;
	}

	private static Path getTopLevelFileDir(String topLevelPath) {
		try {
			File topLevelDir = new File(topLevelPath);
			File topLevelFile = new File(topLevelPath + PY_EXT);
			File destFile = new File(topLevelDir, topLevelFile.getName());
			// Acts only when the directory is absent and a same-named .py file exists. For
			// "lib/six" with lib/six.py present, it creates lib/six and copies the file to
			// lib/six/six.py, so the module gets its own root. If the directory already exists,
			// the method returns null.
			if(!topLevelDir.exists() && topLevelFile.exists()){
				topLevelDir.mkdirs();
				FileUtils.copyFile(topLevelFile, destFile);
				return topLevelDir.toPath();
			}
		} catch (Exception e){
			// Any failure, such as a failed copy, is logged at debug level and treated as no
			// result.
			logger.debug("Unable to get top level file in {}", topLevelPath, e);
		}
		return null;
	}

	private static Set<Path> getTopLevelDirs(Set<String> topLevelPaths) {
		// Keeps top-level paths exactly as given, filtered only by ValidationUtils.isValidPath.
		return topLevelPaths.stream()
			.map(Paths::get)
			.filter(ValidationUtils::isValidPath)
			.collect(Collectors.toSet());
	}

}
