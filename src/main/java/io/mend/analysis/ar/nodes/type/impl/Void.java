/*
 * Declares a serializable class whose private constructor keeps it from being instantiated from
 * other classes.
 */
package io.mend.analysis.ar.nodes.type.impl;

import java.io.Serializable;

public class Void implements Serializable {

    private static final long serialVersionUID = -4994003088611387997L;

    private Void() { }
}
