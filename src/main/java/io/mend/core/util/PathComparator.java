/*
 * Orders paths by their string form with every backslash turned into a forward slash, so "a\b" and
 * "a/b" compare equal.
 */
package io.mend.core.util;

import java.nio.file.Path;
import java.util.Comparator;

public class PathComparator implements Comparator<Path> {
  public static final PathComparator INSTANCE = new PathComparator();

  @Override
  public int compare(Path p1, Path p2) {
    return p1.toString()
            .replace('\\', '/')
            .compareTo(p2.toString()
                    .replace('\\', '/'));
  }
}
