package io.mend.analysis.csharp.core;

import com.google.gson.Gson;

import io.mend.core.file.FileUtil;
import io.mend.core.parser.CharacterIndexToRowAndColumnConversion;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

/**
 * Contains the parse data for one CSharp file:
 * <ul>
 *     <li>The root of the AST read from the corresponding .ast file</li>
 *     <li>
 *         A {@link CharacterIndexToRowAndColumnConversion} object that converts character indices into row/column
 *         information on that CSharp source file.
 *     </li>
 * </ul>
 */
public class CSharpParseDataForOneFile
{
    private final CSharpFileAstNode root;
    private final CharacterIndexToRowAndColumnConversion characterIndexToRowAndColumnConversion;

    /**
     * Reads the source file and its AST file.
     *
     * @param csSourceFile path to some *.cs file.
     * @param csharpFileToAstFile given some source file, computes the path for the corresponding .ast file.
     * @return an object of this type.
     * @throws IOException if something went wrong when trying to read the source or AST file.
     */
    public static CSharpParseDataForOneFile mk(Path csSourceFile, Function<Path,Path> csharpFileToAstFile) throws IOException
    {
        String txt = FileUtil.mkStringGuessingEncodingOrNull(csSourceFile);
        if (null == txt)
            throw new IOException("Unable to read " + csSourceFile);
        return new CSharpParseDataForOneFile(csSourceFile, txt, csharpFileToAstFile);
    }

    private CSharpParseDataForOneFile(Path sourceFile, String text, Function<Path, Path> csharpFileToAstFile) throws IOException
    {
        this.characterIndexToRowAndColumnConversion = new CharacterIndexToRowAndColumnConversion(sourceFile.toString(), text);
        this.root = mkFileAstNode(sourceFile, csharpFileToAstFile, text);
        // If the root's start plus length, halved, equals the text length, all AST positions are
        // taken as doubled and halved below; e.g. s=0, l=200 against a 100-character text.
        boolean halvePositions = (root.s + root.l) / 2 == text.length(); // positions are halved if the root's extent is twice the text length
        // Parent pointers, shared text and position halving need the whole tree to be read first,
        // so this runs after the AST is loaded.
        setParentPointersRecursively(this.root, null, text, halvePositions);
    }

    private static CSharpFileAstNode mkFileAstNode(Path csSourceFile, Function<Path, Path> csharpFileToAstFile, String txt) throws IOException
    {
        Path astFile = csharpFileToAstFile.apply(csSourceFile);
        if (null == astFile)
            throw new IOException("Unable to determine AST for .cs file '" + csSourceFile + "'.");
        try (BufferedReader rdr = Files.newBufferedReader(astFile, StandardCharsets.UTF_8))
        {
            // The .ast file is read as UTF-8 JSON, while the source file's encoding is guessed.
            return new Gson().fromJson(rdr, CSharpFileAstNode.class);
        }
    }

    private static void setParentPointersRecursively(CSharpAstNode astNode, CSharpAstNode parentOrNull, String txt, boolean halvePositions)
    {
        astNode.parentOrNull = parentOrNull;
        astNode.txt = txt;
        if (halvePositions)
        {
            // Integer division, so an odd doubled value loses its last bit.
            astNode.s /= 2;
            astNode.l /= 2;
        }
        for (CSharpAstNode child : astNode.getChildren())
        {
            setParentPointersRecursively(child, astNode, txt, halvePositions);
        }
    }

    public CharacterIndexToRowAndColumnConversion getCharacterIndexToRowAndColumnConversion()
    {
        return this.characterIndexToRowAndColumnConversion;
    }

    public CSharpFileAstNode getRoot()
    {
        return this.root;
    }
}
