/*
 * Callback receiving a psiFilePath and the file name Clang reported for it.
 */
package io.mend.analysis.cpp.core.clang;

public interface IRefedFileRegistration {
    void fileSeen(String psiFilePath, String clangReportedFile);
}
