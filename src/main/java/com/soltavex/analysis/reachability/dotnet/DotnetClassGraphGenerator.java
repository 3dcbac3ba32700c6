/*
 * Class graph generator configured with the .NET class graph factory.
 */
package com.soltavex.analysis.reachability.dotnet;

import com.soltavex.analysis.reachability.ClassGraphGenerator;

public class DotnetClassGraphGenerator extends ClassGraphGenerator {
    public DotnetClassGraphGenerator() {
        super(new DotnetClassGraphFactory());
    }
}
