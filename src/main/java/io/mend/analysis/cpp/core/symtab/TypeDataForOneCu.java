/*
 * Collects the enum, struct, class, union and typedef declarations of one compilation unit's Clang
 * AST and computes their sizes. Callers pass each declaration node to registerDataForTypeDecl,
 * which turns it into a DefinedTypeData (name, fields, underlying or aliased type) and hands it to
 * a SizeOfUtils owned by this object. Once all declarations are registered, fillInTypeSizes asks
 * that same SizeOfUtils for the size of every registered name. Nodes with no name get a generated
 * one built from their file, line and column, which the static helpers derive through a per-node
 * offset-to-row/column conversion.
 */
package io.mend.analysis.cpp.core.symtab;

import io.mend.analysis.cpp.core.clang.CppAstNode;
import io.mend.analysis.cpp.core.clang.CppAstUtil;
import io.mend.analysis.cpp.core.clang.CppFqnUtilCore;
import io.mend.analysis.cpp.core.clang.CppParseDataForOneFile;
import io.mend.analysis.cpp.core.clang.QualTypeParsing;
import io.mend.core.parser.CharacterIndexToRowAndColumnConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Utility class for C/C++ symbol table: collects info about the types defined in a single
 * compilation unit and computes their sizes.
 */
public class TypeDataForOneCu {

    /**
     * Builds, for a node, the conversion from character offsets to rows and columns of its file;
     * used only to name anonymous declarations.
     */
    private final Function<CppAstNode, CharacterIndexToRowAndColumnConversion> characterIndexToRowAndColumnConversionFactory;
    /**
     * Holds every DefinedTypeData registered so far and is the only place sizes are computed, so
     * registration must come before fillInTypeSizes.
     */
    private final SizeOfUtils sizeOfUtils;

    public enum TypeDataKind {
        STRUCT, CLASS, UNION, ENUM, TYPEDEF;

        /**
         * Only the record tags map to a kind; "enum", "typedef" or any other tag gives null, which
         * makes mkDefinedTypeDataForRecordOrNull skip the record.
         */
        public static TypeDataKind mkOrNull(String tagName) {
            return switch (tagName) {
                case "struct" -> STRUCT;
                case "class" -> CLASS;
                case "union" -> UNION;
                default -> null;
            };
        }
    }

    /**
     * A type defined in the unit: an enum, struct, class, union or typedef
     */
    public record DefinedTypeData(
            String astId,
            String name,
            String typeFqnOrNull,
            List<FieldData> fields,
            String qualTypeOrNull,
            TypeDataKind kind
    ) {}

    /**
     * A field of a struct or union, or an enumerated constant
     */
    public record FieldData(
            String name,
            String qualType
    ) {}

    public TypeDataForOneCu(
            CppParseDataForOneFile ppuParseData,
            long maxParsingStepsCount
    ) {
        super();
        this.characterIndexToRowAndColumnConversionFactory = (CppAstNode node) ->
                ppuParseData.mkCharacterIndexToRowAndColumnConversion(node);
        // Remembers the qual type strings reported as failed to parse; the set lives as long as
        // this object, so a failure recorded while sizing one type is visible when sizing any
        // later one.
        QualTypeParsing.QualTypeAlreadyParsedUnsuccessfullySupport qualTypeAlreadyParsedUnsuccessfullySupport =
                new QualTypeParsing.QualTypeAlreadyParsedUnsuccessfullySupport() {
                    private final Set<String> qualTypesAlreadyParsedUnsuccessfully = new HashSet<>();
                    @Override public boolean alreadyHasBeenParsedUnsuccessfully(String qualType) {
                        return qualTypesAlreadyParsedUnsuccessfully.contains(qualType);
                    }
                    @Override public void registerUnsuccessfullyParsed(String qualType) {
                        qualTypesAlreadyParsedUnsuccessfully.add(qualType);
                    }
                };
        sizeOfUtils = new SizeOfUtils(
                Map.of(),
                maxParsingStepsCount,
                qualTypeAlreadyParsedUnsuccessfullySupport,
                // 4 when Windows headers are included, 8 otherwise
                ppuParseData.foundWindowsHeadersInclude() ? 4L : 8L
        );
    }

    /**
     * Implicit nodes and node kinds other than the four handled below register nothing; at most
     * one DefinedTypeData is registered per call.
     */
    public void registerDataForTypeDecl(CppAstNode node) {

        if (node.isImplicit) {
            return;
        }

        // For an EnumDecl these are the enumerators; record branches build their own list instead.
        var fieldDataList = new ArrayList<FieldData>();
        mkFieldAstNodesAndFillFieldDataList(node, fieldDataList, characterIndexToRowAndColumnConversionFactory);
        var typeFqnOrNull = CppAstUtil.mkTypeFqnOrNull(node);

        DefinedTypeData definedTypeDataOrNull = null;

        switch (node.kind) {

            case "EnumDecl" -> {
                var enumName = mkNameOrNull(node, "enum", characterIndexToRowAndColumnConversionFactory);
                // The namespace prefix is inserted between the tag and the name; when it is empty,
                // an enum named Color becomes "enum Color".
                var fullName = "enum " + CppAstUtil.mkNamespacePfixForQualTypeOrEmpty(node) + enumName;
                var enumBaseQualTypeOrEmpty = "";
                if (null != node.fixedUnderlyingType) {
                    enumBaseQualTypeOrEmpty = node.fixedUnderlyingType.getQualTypeOrEmpty(true);
                }
                // an enum without an explicitly declared underlying type behaves as if it were declared on 'int'
                if (enumBaseQualTypeOrEmpty.isEmpty()) {
                    enumBaseQualTypeOrEmpty = "int";
                }
                // For an enum the qual type slot carries the underlying integer type rather than
                // the enum's own type.
                definedTypeDataOrNull = new DefinedTypeData(node.id, fullName, typeFqnOrNull, fieldDataList, enumBaseQualTypeOrEmpty, TypeDataKind.ENUM);
            }

            // C records also pick up fields reached through anonymous nested members; C++ records
            // do not.
            case "RecordDecl" -> definedTypeDataOrNull = mkDefinedTypeDataForRecordOrNull(node, typeFqnOrNull, true);

            case "CXXRecordDecl" -> definedTypeDataOrNull = mkDefinedTypeDataForRecordOrNull(node, typeFqnOrNull, false);

            // A typedef is registered only when it has a name and a non-empty aliased type, and it
            // never carries fields.
            case "TypedefDecl" -> {
                var typedefName = mkNameOrNull(node, characterIndexToRowAndColumnConversionFactory);
                if (null != typedefName) {
                    var qualType = node.getQualTypeOrEmpty(true);
                    if (!qualType.isEmpty()) {
                        definedTypeDataOrNull = new DefinedTypeData(node.id, typedefName, typeFqnOrNull, List.of(), qualType, TypeDataKind.TYPEDEF);
                    }
                }
            }

            default -> {
            }
        }
        if (null != definedTypeDataOrNull) {
            sizeOfUtils.registerDefinedTypeData(definedTypeDataOrNull);
        }
    }

    /**
     * Returns null when the record has no tag, the tag is not struct, class or union, or no name
     * can be made for it.
     */
    private DefinedTypeData mkDefinedTypeDataForRecordOrNull(
            CppAstNode node,
            String typeFqnOrNull,
            boolean isCRatherThanCxxRecord
    ) {
        // the full name is the tag used followed by the record name;
        // anonymous records get a name generated from their file and position
        String tagUsed = node.tagUsed;
        if (null == tagUsed) {
            return null;
        }
        TypeDataKind typeDataKind = TypeDataKind.mkOrNull(tagUsed);
        if (null == typeDataKind) {
            return null;
        }
        var recordName = mkNameOrNull(node, tagUsed, characterIndexToRowAndColumnConversionFactory);
        if (null == recordName) {
            return null;
        }
        // Unlike enums, no namespace prefix is added: struct Point becomes "struct Point".
        var fullName = tagUsed + " " + recordName;
        var fieldDataList = new ArrayList<FieldData>();
        mkFieldAstNodesAndFillFieldDataList(node, fieldDataList, characterIndexToRowAndColumnConversionFactory);
        if (isCRatherThanCxxRecord) {
            // fields reached through anonymous nested content are only collected for C records
            fillInFieldDataForAnonymousContent(
                    node, fieldDataList, characterIndexToRowAndColumnConversionFactory);
        }
        // Records carry no qual type; their size has to come from their fields.
        return new DefinedTypeData(node.id, fullName, typeFqnOrNull, fieldDataList, null, typeDataKind);
    }

    /**
     * Loads data for fields of anonymous content to the given accumulator parameter.<br/>
     * There have to be 'IndirectFieldDecl' children in the given node to have anything loaded.
     *
     * @param node node to *search* for indirect field declarations *inside* it
     * 
     * @param fieldDataListAccu
     *  where to add found data
     *  
     * @param characterIndexToRowAndColumnConversionFactory
     *  object for getting conversion of character offsets to row and column
     */
    public static void fillInFieldDataForAnonymousContent(
            CppAstNode node,
            List<FieldData> fieldDataListAccu,
            Function<CppAstNode, CharacterIndexToRowAndColumnConversion> characterIndexToRowAndColumnConversionFactory
    ) {
        var indirectFieldAstNodes = new ArrayList<CppAstNode>();
        var childDeclarations = new HashMap<String, CppAstNode>();
        CppAstUtil.collectChildrenWithKindName(node, "IndirectFieldDecl", indirectFieldAstNodes);
        // Without indirect fields there is nothing to resolve, so nested records are not scanned
        // at all.
        if (indirectFieldAstNodes.isEmpty()) {
            return;
        }

        var childRecords = new ArrayList<CppAstNode>();
        var childFieldAstNodes = new ArrayList<CppAstNode>();

        // load nested RecordDecl children which *have* a name
        CppAstUtil.collectChildrenWithKindName(node, "RecordDecl", childRecords);
        for (var childRecord: childRecords) {
            // Unnamed nested records with no source range are skipped, so their fields are not
            // available as fallbacks.
            if (null != mkNameOrNull(childRecord, characterIndexToRowAndColumnConversionFactory)) {
                // load the non-implicit FieldDecl children of that RecordDecl
                CppAstUtil.collectNoImplicitChildrenWithKindName(childRecord, "FieldDecl", childFieldAstNodes);
            }
        }

        // index those fields by name
        for (var childField: childFieldAstNodes) {
            var childFieldName = mkNameOrNull(childField, characterIndexToRowAndColumnConversionFactory);
            if (null != childFieldName) {
                // If two nested records declare a field with the same name, the later one
                // overwrites the earlier in this index.
                childDeclarations.put(childFieldName, childField);
            }
        }

        // load data for indirect field nodes
        for (var indirectFieldAstNode: indirectFieldAstNodes) {
            var fieldName = mkNameOrNull(indirectFieldAstNode, characterIndexToRowAndColumnConversionFactory);
            if (null == fieldName) {
                continue;
            }

            // An indirect field that has its own qual type uses it directly; the index is
            // consulted only when it is empty.
            var fieldQualType = indirectFieldAstNode.getQualTypeOrEmpty(true);
            if (fieldQualType.isEmpty()) {
                // fall back to the type of the nested field with the same name
                var childDeclaration = childDeclarations.get(fieldName);
                if (null != childDeclaration) {
                    fieldQualType = childDeclaration.getQualTypeOrEmpty(true);
                }
            }
            // The field is added even if no type was found, leaving an empty qual type.
            fieldDataListAccu.add(new FieldData(fieldName, fieldQualType));
        }
    }

    /**
     * @return the collected field AST nodes
     */
    public static List<CppAstNode> mkFieldAstNodesAndFillFieldDataList(
            CppAstNode enumUnionStructOrClassDeclNode,
            List<FieldData> fieldDataAccu,
            Function<CppAstNode, CharacterIndexToRowAndColumnConversion> characterIndexToRowAndColumnConversionFactory
    ) {
        List<CppAstNode> fieldAstNodesAccu = new LinkedList<>();
        // Enum constants and record fields are collected by different AST kinds; the rest of the
        // method treats both alike.
        var fieldKindName = ("EnumDecl".equals(enumUnionStructOrClassDeclNode.kind)) ? "EnumConstantDecl" : "FieldDecl";
        CppAstUtil.collectNoImplicitChildrenWithKindName(enumUnionStructOrClassDeclNode, fieldKindName, fieldAstNodesAccu);
        for (var fieldAstNode: fieldAstNodesAccu) {
            // Only fields with neither a name nor a usable source position are dropped from the
            // data list, though they remain in the returned node list.
            var fieldName = mkNameOrNull(fieldAstNode, characterIndexToRowAndColumnConversionFactory);
            if (null == fieldName) {
                continue;
            }
            var fieldQualType = fieldAstNode.getQualTypeOrEmpty(false);
            fieldDataAccu.add(new FieldData(fieldName, fieldQualType));
        }
        // An empty result is returned as an immutable empty list; otherwise the mutable
        // accumulator itself is returned.
        return fieldAstNodesAccu.isEmpty() ? List.of() : fieldAstNodesAccu;
    }

    /**
     * Keys are the registered full names such as "struct Point"; types whose size comes back as -1
     * are left out, and an existing key in the map is overwritten.
     */
    public void fillInTypeSizes(Map<String, Long> qualTypeToSizeMapAccu) {
        for (var definedTypeData : sizeOfUtils.getTypeDataList()) {
            var qualType = definedTypeData.name;
            if (null != qualType) {
                var size = sizeOfUtils.computeSizeOf(qualType);
                if (-1 != size) {
                    qualTypeToSizeMapAccu.put(qualType, size);
                }
            }
        }
    }

    public static String mkNameOrNull(
            CppAstNode node,
            Function<CppAstNode, CharacterIndexToRowAndColumnConversion> characterIndexToRowAndColumnConversionFactory
    ) {
        // Same naming as the tagged overload, but a generated name for an anonymous node does not
        // include a tag.
        return mkNameOrNull(node, null, characterIndexToRowAndColumnConversionFactory);
    }

    /**
     * A node's own AST name always wins; otherwise a name is generated from the file (or
     * "unknown"), row and column of the start of its range, and null is returned if the range or
     * its start is absent.
     */
    public static String mkNameOrNull(
            CppAstNode node,
            String typeTagOrNull,
            Function<CppAstNode, CharacterIndexToRowAndColumnConversion> characterIndexToRowAndColumnConversionFactory
    ) {
        var  name = node.name;
        if (null != name) {
            return name;
        }

        var range = node.range;
        if (null == range) {
            return null;
        }
        var startPos = range.begin;
        if (null == startPos) {
            return null;
        }

        var file = CppAstUtil.mkFileNameOrDefault(node, "unknown");
        // Line and column are both taken from the start offset, so two anonymous declarations
        // beginning at the same place in the same file get the same name.
        var line = mkLine(node, startPos.offset, characterIndexToRowAndColumnConversionFactory);
        var col = mkColumn(node, startPos.offset, characterIndexToRowAndColumnConversionFactory);

        return (null == typeTagOrNull)
                ? CppFqnUtilCore.mkAnonymousClangName(file, line, col)
                : CppFqnUtilCore.mkAnonymousClangName(typeTagOrNull, file, line, col);
    }

    public static int mkLine(
            CppAstNode node,
            int pos,
            Function<CppAstNode, CharacterIndexToRowAndColumnConversion> characterIndexToRowAndColumnConversionFactory
    ) {
        // The factory is applied on every call, so mkLine and mkColumn each obtain their own
        // conversion for the node.
        var characterIndexToRowAndColumnConversion = characterIndexToRowAndColumnConversionFactory.apply(node);
        return characterIndexToRowAndColumnConversion.getRow(pos);
    }

    public static int mkColumn(
            CppAstNode node,
            int pos,
            Function<CppAstNode, CharacterIndexToRowAndColumnConversion> characterIndexToRowAndColumnConversionFactory
    ) {
        var characterIndexToRowAndColumnConversion = characterIndexToRowAndColumnConversionFactory.apply(node);
        return characterIndexToRowAndColumnConversion.getColumn(pos);
    }
}
