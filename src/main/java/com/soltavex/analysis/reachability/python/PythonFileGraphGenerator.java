/*
 * Plugs the Python file graph factory into the shared file graph generator.
 */
package com.soltavex.analysis.reachability.python;

import com.soltavex.analysis.reachability.FileGraphGenerator;

public class PythonFileGraphGenerator extends FileGraphGenerator {

    public PythonFileGraphGenerator() {
        super(new PythonFileGraphFactory());
    }

}
