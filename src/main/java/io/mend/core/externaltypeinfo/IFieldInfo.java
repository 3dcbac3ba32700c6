/*
 * Describes one field by name, static flag and fully qualified type name.
 */
package io.mend.core.externaltypeinfo;

public interface IFieldInfo {
    String getName();
    boolean isStatic();
    String getTypeFqn();
}
