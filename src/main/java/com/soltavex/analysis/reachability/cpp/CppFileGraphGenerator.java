/*
 * File graph generator configured with the C++ file graph factory.
 */
package com.soltavex.analysis.reachability.cpp;

import com.soltavex.analysis.reachability.FileGraphGenerator;

public class CppFileGraphGenerator extends FileGraphGenerator {
    public CppFileGraphGenerator() {
        super(new CppFileGraphFactory());
    }
}
