package io.mend.analysis.cpp.core.clang;

import io.mend.core.exceptions.TimeoutRuntimeException;
import io.mend.core.parser.AstNode;
import io.mend.core.parser.CharacterIndexToRowAndColumnConversion;
import io.mend.core.parser.IParseResult;
import io.mend.core.parser.ParseContext;
import io.mend.core.util.FqnUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class QualTypeParsing {

    /**
     * @return Returns whether the given type is an unnamed enum, struct or union
     */
    public static boolean isUnnamedEnumStructOrUnion(String qualTypeOrEmpty) {
        // Matches the spellings clang prints for anonymous enums, structs and unions, either as
        // the leading tag or nested after a scope qualifier.
        return qualTypeOrEmpty.startsWith("enum (unnamed enum at") ||
                qualTypeOrEmpty.startsWith("struct (unnamed struct at") ||
                qualTypeOrEmpty.startsWith("union (unnamed union at") ||
                qualTypeOrEmpty.contains("::(unnamed at");
    }

    /**
     * Ten seconds as a relative budget; the absolute deadline is computed per call from the
     * current time.
     */
    private static final long RELATIVE_TIMEOUT_IN_MILLIS = 10 * 1000;

    /**
     * @return Returns an AST for the given qualType if it can be parsed and not too many parsing steps are necessary;
     * {@code null} is returned if parsing fails or too many parsing steps are necessary. Too many equals
     * the given limit for parser steps.
     */
    public static AstNode<QualTypeAstNodeType> parseQualTypeOrNull(String rawQualType, long maxGenericParsingSteps,
                                                                   QualTypeAlreadyParsedUnsuccessfullySupport qualTypeAlreadyParsedUnsuccessfullySupport) {
        // Template arguments are stripped before any check, so a qualType whose only "unnamed" or
        // "typeof" text sits inside angle brackets is still parsed.
        rawQualType = removeTypeArguments(rawQualType);
        // Types that cannot yield a usable name (typeof, unnamed, dependent, anonymous) are
        // rejected up front and, unlike parse failures, are not registered as unsuccessful.
        if (rawQualType.isEmpty() || rawQualType.contains("typeof") || rawQualType.contains("unnamed") || rawQualType.contains("<dependent type>") || rawQualType.contains("anonymous")) {
            return null;
        }
        String qualType = rawQualType;
        // Failures are cached by the stripped string, so a type that failed once is never parsed
        // again through the same support object.
        if (qualTypeAlreadyParsedUnsuccessfullySupport.alreadyHasBeenParsedUnsuccessfully(qualType)) {
            return null;
        }

        ParseContext<QualTypeAstNodeType> pc = new ParseContext<>(new CharacterIndexToRowAndColumnConversion(
                "clang qualType", qualType), 0);

        IParseResult<QualTypeAstNodeType> result;
        try {
            // The parser gets both a wall-clock deadline and a step limit; exceeding the deadline
            // throws, while other failures come back as a non-AST result.
            result = QualTypeAstNodeType.mkGenericParser().parse(QualTypeAstNodeType.Root, pc, System.currentTimeMillis() + RELATIVE_TIMEOUT_IN_MILLIS,
                    "parsing clang qualType", RELATIVE_TIMEOUT_IN_MILLIS, maxGenericParsingSteps);
        } catch (TimeoutRuntimeException ex) {
            log.warn("Parsing qualType '{}' took more than {} ms, aborting", qualType, RELATIVE_TIMEOUT_IN_MILLIS);
            result = null;
        }
        // Any result that is not an AstNode, including null after a timeout, counts as a failure
        // and is cached.
        if (result instanceof AstNode astNodeResult) {
            return astNodeResult;
        } else {
            log.debug("Unable to parse as qualType: '{}'", qualType);
            qualTypeAlreadyParsedUnsuccessfullySupport.registerUnsuccessfullyParsed(qualType);
            return null;
        }
    }

    /**
     * @param fqn the given FQN
     * @return Returns the string provided as input but without template arguments anywhere, the call
     * {@code removeTypeArgumentsFromFqn("Vec<CVec<CString>>::set<CVec<CString>, i32>")} returns {@code "Vec::set"},
     * and not just {@code "Vec::set<CVec<CString>, i32>"}
     */
    public static String removeTypeArguments(String fqn) {
        return FqnUtils.removeTypeArgumentsFromFqn(fqn);
    }

    public static String mkArraySize(AstNode<QualTypeAstNodeType> constExprOrNull, String txt) {
        // Returns the source text covered by the size expression; with "int[4]" and a node
        // spanning index 4 to 5 this yields "4".
        return null == constExprOrNull ? "noSize" : txt.substring(constExprOrNull.getStartIdx(), constExprOrNull.getEndIdx());
    }

    /**
     * Returns the first direct child, in child order, whose type is among the given ones;
     * grandchildren are not searched.
     */
    public static AstNode<QualTypeAstNodeType> getFirstChildForTypeOrNull(AstNode<QualTypeAstNodeType> node, QualTypeAstNodeType... types) {
        for (AstNode<QualTypeAstNodeType> ch : node.getChildren()) {
            if (inArray(ch.getType(), types)) {
                return ch;
            }
        }
        return null;
    }

    public static List<AstNode<QualTypeAstNodeType>> getChildrenForType(AstNode<QualTypeAstNodeType> node, QualTypeAstNodeType... types) {
        return node.getChildren().stream().filter(ch -> inArray(ch.getType(), types)).toList();
    }

    private static boolean inArray(QualTypeAstNodeType needle, QualTypeAstNodeType[] haystack) {
        for (QualTypeAstNodeType candidate : haystack) {
            if (needle == candidate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove the last e.g. ` **` chunk from a string like `uint8_t * **`; used to remove the last pointer layer from
     * (Parsed) qual types.
     * @return Returns the string without the last pointer layer or {@code null} if there is none.
     */
    public static String removeOnePointerLayerOrNull(String qualType) {
        // Only the last asterisk matters; for "uint8_t * **" the result is "uint8_t * *".
        int lastAsteriskIdx = qualType.lastIndexOf('*');
        if (lastAsteriskIdx == -1) return null;
        String afterAsterisk = qualType.substring(lastAsteriskIdx + 1);
        // Any character other than whitespace or word characters after the last asterisk, such as
        // ")" or "[", means the pointer is nested in a larger declarator, so null is returned.
        if (afterAsterisk.matches(".*[^\\s\\w].*")) return null; // something else was behind, no simple pointer type
        return qualType.substring(0, lastAsteriskIdx).trim();
    }

    /**
     * @return Returns the string without the last array constraint like `uint8_t *(x)[4]` resp. `uint8_t *[]` or
     * {@code null} if there is none. Works only for unparsed qualtypes like `unsigned *[]`!
     */
    public static String removeOneArrayLayerOrNull(String qualType) {
        int lastBracketIdx = qualType.lastIndexOf('[');
        if (lastBracketIdx == -1) {
            return null;
        }
        String afterBracket = qualType.substring(lastBracketIdx + 1).trim();
        // Only digits may appear between the last "[" and a closing "]" at the very end;
        // "int[4][5]" yields "int[4]", "int (*)[4]" yields "int (*)", and "int[N]" yields null.
        if (!afterBracket.matches("^[0-9]*\\]$")) {
            return null; // more than one array constraint found/not at the end
        }
        // Remove the layer and return what's left
        return qualType.substring(0, lastBracketIdx).trim();
    }

    /**
     * @return Returns whether the given qualType is an array type like `int[]`
     */
    public static boolean isArrayQualType(String qualType) {
        // A "(" anywhere excludes the type, so pointers to arrays and function types are not array
        // types here.
        return qualType.matches("^[^(]*\\[\\d*\\]\\s*$");
    }

    /**
     * Caller-supplied cache of qualTypes known to fail, which lets repeated failures be skipped
     * without parsing.
     */
    public interface QualTypeAlreadyParsedUnsuccessfullySupport {
        boolean alreadyHasBeenParsedUnsuccessfully(String qualType);
        void registerUnsuccessfullyParsed(String qualType);
    }

}
