/*
 * Plugs the JavaScript file graph factory into the shared file graph generator.
 */
package com.soltavex.analysis.reachability.js;

import com.soltavex.analysis.reachability.FileGraphGenerator;

public class JSFileGraphGenerator extends FileGraphGenerator {


    public JSFileGraphGenerator() {
        super(new JSFileGraphFactory());
    }
}
