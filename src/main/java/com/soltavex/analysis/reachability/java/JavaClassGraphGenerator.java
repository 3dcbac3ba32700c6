/*
 * Passes a JavaClassGraphFactory to the ClassGraphGenerator constructor.
 */
package com.soltavex.analysis.reachability.java;

import com.soltavex.analysis.reachability.ClassGraphGenerator;

public class JavaClassGraphGenerator extends ClassGraphGenerator {
    public JavaClassGraphGenerator() {
        super(new JavaClassGraphFactory());
    }
}
