/*
 * Builds a grammar for the C++ type strings that Clang prints, with one enum constant per grammar
 * node kind. Each constant carries the AST suppression mode handed to the parser.
 * fillInParserRegistry maps each constant to a ParserFragment built from GenericParser
 * combinators, and rules refer to each other through sym(), so they can be recursive.
 * mkGenericParser is the entry point: it returns a new parser with every rule registered, and
 * parsing starts from Root.
 */
package io.mend.analysis.cpp.core.clang;

import io.mend.core.parser.AstNodeSuppressionMode;
import io.mend.core.parser.GenericParser;
import io.mend.core.parser.IAstNodeType;
import io.mend.core.parser.ParserFragment;

import java.util.Map;

public enum QualTypeAstNodeType implements IAstNodeType {
    // To parse C++ types as spit out by Clang's -ast-dump
    S(AstNodeSuppressionMode.SELF),
    Root,
    QualType,
    Qualifiers,
    Qualifier,
    BaseType, // primitive, struct, union, enum, void or typedef type
    PrimitiveTypes,
    PrimitiveType,
    VoidType,
    StructType, UnionType, EnumType,
    DerivedTypes(AstNodeSuppressionMode.SELF),
    DerivedType(AstNodeSuppressionMode.SELF),
    PointerType,
    BlockType,
    ReferenceType,
    ArrayType,
    FunctionType, FunctionPointerType, BuiltinFnType, OverloadedFunctionType,
    FuncAttr,
    ParameterList(AstNodeSuppressionMode.SELF),
    Parameter,
    ThreeDots,
    TypedefName,
    TypeArgumentList,
    Identifier,
    IdentifierSegment,
    ConstantExpression,

    ;

    private final AstNodeSuppressionMode astSuppressionMode;

    /**
     * Default for constants declared without arguments, so only the four SELF constants pass a
     * mode explicitly.
     */
    QualTypeAstNodeType() {
        this(AstNodeSuppressionMode.NONE);
    }

    QualTypeAstNodeType(AstNodeSuppressionMode astSuppressionMode) {
        this.astSuppressionMode = astSuppressionMode;
    }

    @Override
    public AstNodeSuppressionMode getAstNodeSuppressionMode() {
        return astSuppressionMode;
    }

    /**
     * Writes one rule per node kind into the map returned by getLiveRegistry. Rules are looked up
     * by symbol, so their order of insertion does not matter for forward references such as
     * QualType naming BaseType.
     */
    private static void fillInParserRegistry(GenericParser<QualTypeAstNodeType> parser) {
        final Map<QualTypeAstNodeType, ParserFragment<QualTypeAstNodeType>> registry = parser.getLiveRegistry();
        // The short alias and the local copies of the constants below let each rule read like a
        // grammar line.
        final var gen = parser;

        final var S = QualTypeAstNodeType.S;
        // Optional whitespace shared by many rules, so spaces around qualifiers, brackets and
        // commas may appear or be absent.
        final ParserFragment<QualTypeAstNodeType> optS = gen.opt(gen.seq(gen.sym(S), gen.commit()));
        final var Root = QualTypeAstNodeType.Root;
        final var QualType = QualTypeAstNodeType.QualType;
        final var Qualifiers = QualTypeAstNodeType.Qualifiers;
        final var Qualifier = QualTypeAstNodeType.Qualifier;
        final var BaseType = QualTypeAstNodeType.BaseType;
        final var PrimitiveTypes = QualTypeAstNodeType.PrimitiveTypes;
        final var PrimitiveType = QualTypeAstNodeType.PrimitiveType;
        final var VoidType = QualTypeAstNodeType.VoidType;
        final var StructType = QualTypeAstNodeType.StructType;
        final var UnionType = QualTypeAstNodeType.UnionType;
        final var EnumType = QualTypeAstNodeType.EnumType;
        final var DerivedTypes = QualTypeAstNodeType.DerivedTypes;
        final var DerivedType = QualTypeAstNodeType.DerivedType;
        final var PointerType = QualTypeAstNodeType.PointerType;
        final var BlockType = QualTypeAstNodeType.BlockType;
        final var ReferenceType = QualTypeAstNodeType.ReferenceType;
        final var ArrayType = QualTypeAstNodeType.ArrayType;
        final var FunctionType = QualTypeAstNodeType.FunctionType;
        final var FunctionPointerType = QualTypeAstNodeType.FunctionPointerType;
        final var BuiltinFnType = QualTypeAstNodeType.BuiltinFnType;
        final var OverloadedFunctionType = QualTypeAstNodeType.OverloadedFunctionType;
        final var FuncAttr = QualTypeAstNodeType.FuncAttr;
        final var ParameterList = QualTypeAstNodeType.ParameterList;
        final var Parameter = QualTypeAstNodeType.Parameter;
        final var ThreeDots = QualTypeAstNodeType.ThreeDots;
        final var TypedefName = QualTypeAstNodeType.TypedefName;
        final var TypeArgumentList = QualTypeAstNodeType.TypeArgumentList;
        final var Identifier = QualTypeAstNodeType.Identifier;
        final var IdentifierSegment = QualTypeAstNodeType.IdentifierSegment;
        final var ConstantExpression = QualTypeAstNodeType.ConstantExpression;


        registry.put(S, gen.regex("[ \\t\\r\\n]+", ""));
        // The endOfString requirement means the whole input must form one QualType, with no
        // trailing text left over.
        registry.put(Root, gen.seq(gen.sym(QualType), gen.endOfString()));
        // For example, "const char *" parses as Qualifiers "const", then BaseType PrimitiveTypes
        // "char", then DerivedTypes holding one PointerType "*".
        registry.put(QualType, gen.choice(
                gen.seq(gen.sym(BuiltinFnType), gen.commit()),
                gen.seq(gen.sym(OverloadedFunctionType), gen.commit()),
                gen.seq(
                        optS,
                        gen.opt(gen.sym(Qualifiers)),
                        optS,
                        gen.sym(BaseType),
                        optS,
                        gen.opt(gen.sym(DerivedTypes)),
                        optS)));
        // Clang prints these two placeholders in place of a real type, so they are matched whole
        // and skip the qualifier and base-type structure.
        registry.put(BuiltinFnType, gen.lit("<builtin fn type>"));
        registry.put(OverloadedFunctionType, gen.lit("<overloaded function type>"));
        // Two or more qualifiers need whitespace between them, for example "const volatile".
        registry.put(Qualifiers, gen.seq(gen.sym(Qualifier), gen.star(gen.seq(gen.sym(S), gen.sym(Qualifier)))));
        registry.put(Qualifier, gen.choice(
                gen.lit("const"),
                gen.lit("volatile"),
                gen.lit("restrict"),
                gen.lit("_Nullable"),
                gen.lit("_Nonnull")
                ));
        // TypedefName is the last alternative and accepts any Identifier, so it covers names that
        // none of the keyword-based branches match.
        registry.put(BaseType, gen.choice(
                gen.seq(gen.sym(PrimitiveTypes), gen.commit()),
                gen.seq(gen.sym(StructType), gen.commit()),
                gen.seq(gen.sym(UnionType), gen.commit()),
                gen.seq(gen.sym(EnumType), gen.commit()),
                gen.seq(gen.sym(VoidType), gen.commit()),
                gen.seq(gen.sym(TypedefName))
        ));
        // The S symbol demands whitespace after the keyword, and Identifier may be scoped, so
        // "struct ns::Foo" matches.
        registry.put(StructType, gen.seq(gen.lit("struct"), gen.sym(S), gen.sym(Identifier)));
        registry.put(UnionType, gen.seq(gen.lit("union"), gen.sym(S), gen.sym(Identifier)));
        registry.put(EnumType, gen.seq(gen.lit("enum"), gen.sym(S), gen.sym(Identifier)));
        // For example, "unsigned long long" gives three PrimitiveType nodes separated by S.
        registry.put(PrimitiveTypes, gen.seq(gen.sym(PrimitiveType), gen.star(gen.seq(gen.sym(S), gen.sym(PrimitiveType)))));
        // The \b word boundary keeps a keyword from matching the start of a longer name. "integer"
        // fails int\b because "e" follows, so the name goes to TypedefName instead.
        registry.put(PrimitiveType, gen.choice(
                gen.regex("bool\\b", ""),
                gen.regex("_Bool\\b", ""),
                gen.regex("char\\b", ""), gen.regex("short\\b", ""), gen.regex("int\\b", ""), gen.regex("long\\b", ""), gen.regex("float\\b", ""), gen.regex("double\\b", ""),
                gen.regex("signed\\b", ""), gen.regex("unsigned\\b", ""), gen.regex("_Complex\\b", "")));
        registry.put(VoidType, gen.regex("void\\b", ""));
        // Derived parts can chain, for example "*[4]" gives a PointerType followed by an
        // ArrayType.
        registry.put(DerivedTypes, gen.seq(gen.sym(DerivedType), gen.star(gen.seq(optS, gen.sym(DerivedType)))));
        registry.put(DerivedType, gen.choice(
                gen.sym(PointerType),
                gen.sym(BlockType),
                gen.sym(ReferenceType),
                gen.sym(ArrayType),
                gen.sym(FunctionType),
                gen.sym(FunctionPointerType)));
        // Qualifiers after the star belong to the pointer itself, as in "* const".
        registry.put(PointerType, gen.seq(gen.lit("*"), optS, gen.opt(gen.sym(Qualifiers))));
        registry.put(BlockType, gen.seq(gen.lit("^"), optS, gen.opt(gen.sym(Qualifiers))));
        // With "&&" listed first, an rvalue reference can be matched as a single ReferenceType.
        registry.put(ReferenceType, gen.choice(gen.lit("&&"), gen.lit("&")));
        // The size is optional, so both "[]" and "[10]" match. ConstantExpression accepts only
        // digits.
        registry.put(ArrayType, gen.seq(gen.lit("["), optS, gen.opt(gen.sym(ConstantExpression)), optS, gen.lit("]")));
        // The optional leading group holds only qualifiers in parentheses, unlike
        // FunctionPointerType, whose group must contain a "*".
        registry.put(FunctionType, gen.choice(gen.seq(
                gen.opt(gen.seq(gen.lit("("), gen.opt(gen.sym(Qualifiers)), gen.lit(")"))),
                // The way clang dumps things, you can have a function for which there is no name???
                gen.lit("("), optS, gen.opt(gen.sym(ParameterList)), optS, gen.lit(")"),
                gen.star(gen.seq(optS, gen.sym(FuncAttr)))
        )));
        // Matches forms such as "(*)(int, char)": a parenthesised star with optional qualifiers,
        // then the parameter list.
        registry.put(FunctionPointerType, gen.choice(gen.seq(
                gen.opt(gen.seq(gen.lit("("), gen.lit("*"), gen.opt(gen.sym(Qualifiers)), gen.lit(")"))),
                gen.lit("("), optS, gen.opt(gen.sym(ParameterList)), optS, gen.lit(")"),
                gen.star(gen.seq(optS, gen.sym(FuncAttr)))
        )));
        // Accepts trailing attributes such as "noexcept", "throw()", "throw(...)" and
        // "__attribute__((name))".
        registry.put(FuncAttr, gen.choice(
                gen.seq(gen.lit("__attribute__(("), gen.sym(Identifier), gen.lit("))")),
                gen.lit("noexcept"),
                gen.seq(gen.lit("throw("), gen.opt(gen.sym(ThreeDots)), gen.lit(")"))
        ));
        // Commas may have whitespace on either side.
        registry.put(ParameterList, gen.seq(gen.sym(Parameter),
                gen.star(gen.seq(optS, gen.lit(","), optS, gen.sym(Parameter)))
        ));
        // ThreeDots is tried before QualType. Parameters recurse into QualType, so a parameter can
        // itself be a pointer or function type.
        registry.put(Parameter, gen.choice(gen.seq(gen.sym(ThreeDots), gen.commit()), gen.sym(QualType)));
        registry.put(ThreeDots, gen.lit("..."));
        registry.put(TypedefName, gen.sym(Identifier));
        // A comma-separated list of full QualTypes in angle brackets, with the separators and
        // brackets allowing surrounding whitespace.
        registry.put(TypeArgumentList, gen.seq(
                gen.lit("<"), gen.commit(),
                optS, gen.sym(QualType),
                gen.star(gen.seq(optS, gen.lit(","), optS, gen.sym(QualType))),
                optS, gen.lit(">")
        ));
        // For example, "std::vector" gives the segments "std" and "vector" joined by "::".
        registry.put(Identifier, gen.seq(gen.sym(IdentifierSegment),
                gen.star(gen.seq(gen.lit("::"), gen.sym(IdentifierSegment)))));
        // Segments stop at "::", spaces, brackets and punctuation, so "ns::Foo" gives two
        // segments. Angle brackets are allowed, but QualTypeParsing strips template arguments
        // before parsing, so none reach this rule.
        registry.put(IdentifierSegment, gen.regex("[^|=,:&\\*. \\t\\r\\n'\"()\\[\\]{}]+", ""));
        registry.put(ConstantExpression, gen.regex("[0-9]+", ""));
    }

    /**
     * Each call builds a separate parser and registry, so callers do not share rule state.
     */
    public static GenericParser<QualTypeAstNodeType> mkGenericParser() {
        final var result = new GenericParser<QualTypeAstNodeType>();
        fillInParserRegistry(result);
        return result;
    }
}
