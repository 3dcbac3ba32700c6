/*
 * Callback that gathers framework-specific data from one Python file's parse data.
 */
package io.mend.analysis.python.core;

public interface IPythonFrameworkDataCollector {
    void collectData(final PythonParseDataForOneFile parseData);
}
