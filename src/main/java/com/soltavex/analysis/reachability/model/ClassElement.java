/*
 * Graph node for a class that keeps its package and simple name apart; equality and hashing come
 * from those two parts, not from the node's stored value.
 */
package com.soltavex.analysis.reachability.model;

import com.google.common.base.Strings;
import com.soltavex.analysis.reachability.graph.Node;

import java.util.Objects;

public class ClassElement extends Node {

    public static final String REFLECTION_LOADER = "ref_loader";
    public static final String CONCRETE = "concrete";

    private final String className;
    private final String packageName;

    public ClassElement(String packageName, String className) {
        // With an empty package the stored value starts with a dot: ("", "Foo") stores ".Foo",
        // while getFullyQualifiedName returns "Foo".
        super(packageName + "." + className);
        this.className = className;
        this.packageName = packageName;
    }

    public ClassElement(String fqn) {
        super(fqn);
        String value = getValue();
        // Splits at the last dot: "com.acme.Foo" gives package "com.acme" and class "Foo"; "Foo"
        // alone gets an empty package.
        int lastIdxOfDot = value.lastIndexOf(".");
        if (lastIdxOfDot == -1){
            className = value;
            packageName = "";
        } else {
            className = value.substring(lastIdxOfDot + 1);
            packageName = value.substring(0, lastIdxOfDot);
        }
    }

    @Override
	public String getFullyQualifiedName() {
        if (Strings.isNullOrEmpty(packageName)){
            return className;
        } else {
            return packageName + "." + className;
        }
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClassElement that = (ClassElement) o;
        // Only class and package are compared, so new ClassElement("", "Foo") equals new
        // ClassElement("Foo") even though their stored values differ.
        return Objects.equals(className, that.className) && Objects.equals(packageName, that.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, packageName);
    }

    @Override
	public String toString() {
		return getFullyQualifiedName();
	}

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }


}
