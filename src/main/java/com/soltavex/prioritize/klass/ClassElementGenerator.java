/*
 * Node factory for class-level graphs: each call wraps the given string value, unchanged, in a new
 * ClassElement.
 */
package com.soltavex.prioritize.klass;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.NodeGenerator;

import org.springframework.stereotype.Component;

@Component
public class ClassElementGenerator implements NodeGenerator<ClassElement> {
    @Override
    public ClassElement get(String value) {
        return new ClassElement(value);
    }
}
