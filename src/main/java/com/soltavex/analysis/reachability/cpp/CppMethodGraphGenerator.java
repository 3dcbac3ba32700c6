/*
 * Method graph generator whose constructor passes it the C++ graph factory.
 */
package com.soltavex.analysis.reachability.cpp;

import com.soltavex.analysis.reachability.MethodGraphGenerator;

public class CppMethodGraphGenerator extends MethodGraphGenerator {

	public CppMethodGraphGenerator() {
		super(new CppMethodGraphFactory());
	}
}
