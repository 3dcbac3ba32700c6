package io.mend.analysis.csharp.core;

import io.mend.core.util.DoNotObfuscate;

/**
 * Gson fills this field by its name from the JSON, so renaming it breaks reading.
 */
@DoNotObfuscate // field names must match the JSON the AST is read from
public class CSharpFileAstNode extends CSharpAstNode
{
    public String p; // "p" for "path" of the input file

    public String pathOrNull() { return p; }
}
