package io.mend.core.parser;

import io.mend.core.collections.LLWithLength;
import io.mend.core.exceptions.TimeoutRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Helper class for implementing a parser.
 * <p>
 * The production rules of the symbols are registered in the live registry (see {@link #getLiveRegistry()}),
 * built from the parser fragments offered by this class, e. g. {@link #seq(ParserFragment[])},
 * {@link #choice(ParserFragment, ParserFragment[])}, {@link #star(ParserFragment)} and {@link #lit(String)}.
 * Then a call to
 * {@link #parse(IAstNodeType, ParseContext, long, String, long, long)}
 * is made. The result of the parse method is an {@link IParseResult}.
 * <p>
 * The parser keeps a list of parser fragments that still have to be executed. It uses ChoicePoint
 * instances on a stack {@link #choicePoints} to remember choices that may have to be undone later.
 * In order to undo a choice if necessary, the parsing state is remembered: the
 * {@link ParseContext} instance that encodes the current parsing state, the list of parser fragments
 * that have to be done in order to finish the current choice and the ast nodes that have been
 * adopted while following the choice.
 * <p>
 * Instances of {@link AstNode} are used to represent parsed results.
 *
 * @param <T> type of enumeration for encoding the different productions during parsing.
 */
@Slf4j
public class GenericParser<T extends IAstNodeType> {
    private final Map<T, ParserFragment<T>> registry = new HashMap<>();

    private final Stack<ChoicePoint<T>> choicePoints = new Stack<>();

    private LLWithLength<ParserFragment<T>> toBeDoneOrNull = null;


    public Map<T, ParserFragment<T>> getLiveRegistry() {
        return registry;
    }

    /**
     * Reset parser for parsing a new parser entry point
     */
    private void reset() {
        choicePoints.clear();
        toBeDoneOrNull = null;
    }

    public IParseResult<T> parse(T symbol, final ParseContext<T> pc, final long absoluteTimeoutMillis, String timeoutPfixForLogging,
                                 long relativeTimeoutMillisForLogging, long maxStepCount) {
        try {
            return parse_inner(symbol, pc, absoluteTimeoutMillis, timeoutPfixForLogging,
                    relativeTimeoutMillisForLogging, maxStepCount);
        } catch (final TimeoutRuntimeException ex) {
            // Timeouts are rethrown so callers can tell them apart; every other throwable is
            // logged and turned into an error result.
            throw ex;
        } catch (final Throwable ex) {
            log.warn("Caught throwable while parsing '{}' with start symbol '{}'", pc.getDescriptionForLog(), symbol.toString(), ex);
            return new ErrorParseResult<>("Caught throwable of class '" + ex.getClass().getName() + "'");
        }
    }

    private IParseResult<T> parse_inner(T symbol, final ParseContext<T> pc, final long absoluteTimeoutMillis, String timeoutPfixForLogging,
                                        long relativeTimeoutMillisForLogging, long maxStepCount) {
        debugOutput(pc, "Start parsing {}", pc.getDescriptionForLog());
        try {
            // Reset on entry and in finally, since the choice point stack and the to-be-done list
            // are instance fields shared by all parses of this parser, which therefore must not
            // run parses concurrently.
            reset();

            // The initial parser fragment could already fail without consuming a character.
            final IParseResult<T> result = sym(symbol).exec(pc);
            if (null != result) {
                return result;
            }

            long stepNo = 0;
            ScanToBeDone:
            while (null != toBeDoneOrNull || !choicePoints.isEmpty()) {
                while (null != toBeDoneOrNull) {
                    // Every executed fragment counts as one step, including structural ones like
                    // seq and choice, so maxStepCount bounds total work rather than consumed
                    // characters.
                    if (++stepNo > maxStepCount) {
                        return new MaximalParsingStepCountReachedErrorParseResult<>("Maximal parsing step count of " + maxStepCount
                                + " has been exceeded");
                    }

                    // The timeout is checked only between fragment executions, so a single slow
                    // fragment such as a regex over a long text is not interrupted.
                    if (System.currentTimeMillis() >= absoluteTimeoutMillis) {
                        log.warn(timeoutPfixForLogging + " parsing stopped prematurely since timeout ({} ms) has been reached for: {}",
                                relativeTimeoutMillisForLogging, pc.getDescriptionForLog() );
                        throw new TimeoutRuntimeException();
                    }

                    if (doDebugOutput(pc)) {
                        debugOutput(pc, "Step {}: parse context {}", stepNo, pc);
                        debugOutput(pc, "Step {}: #choice points: {}, #toBeDone: {}, #astNodesInConstruction: {}:[{}], #openTags: {}:[{}]",
                                stepNo, choicePoints.size(), LLWithLength.size(toBeDoneOrNull),
                                pc.getAstNodesInConstruction().size(), mkAstNodesLogEntry(pc.getAstNodesInConstruction()),
                                pc.getOpenTags().size(), mkOpenTagsLogEntry(pc.getOpenTags()));
                    }

                    final ParserFragment<T> oneToBeDone = toBeDoneOrNull.elem();
                    toBeDoneOrNull = toBeDoneOrNull.nxtOrNull();
                    final IParseResult<T> result1 = oneToBeDone.exec(pc);
                    debugOutput(pc, "Step {}: executed {}: {} - processing '{}', {}", stepNo, oneToBeDone, result1,
                            mkInnermostAstNodeInConstrucionNameOrEmpty(pc), pc.mkRowAndColumnText());
                    if (null == result1) {
                        continue;
                    }
                    // An ast node is only returned by postprocessSymbolSemantics when the
                    // outermost node is finished, which ends the parse successfully even if
                    // fragments or choice points remain.
                    if (result1 instanceof AstNode) {
                        return result1;
                    }
                    // An error abandons the remaining to-be-done list; the outer loop then resumes
                    // from the topmost choice point, or ends with an error result if none is left.
                    if (result1 instanceof ErrorParseResult) {
                        // fall through and try the next choice point
                        toBeDoneOrNull = null;
                    }
                }
                while (!choicePoints.isEmpty()) {
                    final ChoicePoint<T> curChoicePoint = choicePoints.pop();
                    // Adoptions recorded under this choice point are undone before trying its next
                    // alternative, otherwise nodes from the failed branch would remain children in
                    // the tree.
                    curChoicePoint.deregisterAdoptedAstNodes();
                    if (!curChoicePoint.choices().isEmpty()) {
                        // Alternatives are tried in registration order; the choice point is pushed
                        // back only while further alternatives remain, so an exhausted point is
                        // dropped from the stack.
                        final ParserFragment<T> nextChoice = curChoicePoint.choices().remove(0);
                        if (!curChoicePoint.choices.isEmpty()) {
                            // we have to remember that there are further choices
                            choicePoints.push(curChoicePoint);
                        }
                        // The to-be-done list saved at choice time is restored first, then the
                        // next alternative is pushed on top of it, so the alternative runs before
                        // the continuation.
                        toBeDoneOrNull = curChoicePoint.toBeDoneAfterChoice();
                        pushToBeDone(nextChoice);
                        // The parse context is reset from the clone held by the choice point,
                        // which undoes index moves, open tags and ast nodes in construction made
                        // while following the failed alternative.
                        pc.resetFrom(curChoicePoint.pcForChoices());
                        continue ScanToBeDone;
                    }
                }
            }
            // Reached when every alternative was exhausted without the outermost ast node being
            // completed; the reported position is the furthest row and column reached by the
            // context.
            return new ErrorParseResult<>("Unexpectedly no result from parser - parsing stopped at "
                    + pc.mkMaxRowAndColumnText()
            );
        } finally {
            reset();
            debugOutput(pc, "Finished parsing {}", pc.getDescriptionForLog());
        }
    }

    private String mkAstNodesLogEntry(Stack<AstNode<T>> astNodesInConstruction) {
        final StringBuilder sb = new StringBuilder();
        for (int i = astNodesInConstruction.size() - 1; i >= 0; i--) {
            if (0 != sb.length()) {
                sb.append(", ");
            }
            final AstNode<T> astNode = astNodesInConstruction.get(i);
            sb.append(astNode.getType().toString() + "[" + astNode.getStartIdx() + ":" + astNode.getEndIdx() + "]");
        }
        return sb.toString();
    }

    private String mkOpenTagsLogEntry(List<String> openTags) {
        final StringBuilder sb = new StringBuilder();
        for (int i = openTags.size() - 1; i >= 0; i--) {
            if (0 != sb.length()) {
                sb.append(", ");
            }
            final String openTag = openTags.get(i);
            sb.append(openTag);
        }
        return sb.toString();
    }

    @SuppressWarnings("varargs")
    @SafeVarargs
    public final ParserFragment<T> seq(final ParserFragment<T>... pfs) {
        // Fragments are kept on a stack-like to-be-done list, so the sequence elements are pushed
        // in reverse order to have the first element executed first.
        return new ParserFragment<T>(() -> "seq(" + String.join(",", Arrays.asList(pfs).stream().map(pf -> pf.getRole()).toList()) + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                // Pushing from last to first leaves pfs[0] at the head of the list; for seq(a,b,c)
                // the list reads a, b, c, then whatever was pending before.
                for (int i = pfs.length - 1; i >= 0; i--) {
                    pushToBeDone(pfs[i]);
                }
                return null;
            }
        };
    }

    /**
     * Star that does not commit after each repetition.
     * <p>
     * In contrast to {@link #star(ParserFragment)}, the choice points created for the repetitions
     * stay available, so a later parse error can backtrack to a smaller number of repetitions.
     *
     * @param pf element to be manifolded
     * @return parser fragment implementing a non-committing star
     */
    public ParserFragment<T> nonCommittingStar(final ParserFragment<T> pf) {
        return nonCommittingStar(pf, -1);
    }

    public ParserFragment<T> nonCommittingStar(final ParserFragment<T> pf, final int idxForProgressCheckOrMinus1) {
        return new ParserFragment<T>(() -> "nonCommitingStar(" + pf.getRole() + "," + idxForProgressCheckOrMinus1 + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                // avoid infinite loop if the idx is not progressing
                if (idxForProgressCheckOrMinus1 == pc.getIdx()) {
                    return null;
                }
                // No commit follows pf here, so each repetition leaves its opt choice point open
                // and a later error can backtrack to fewer repetitions.
                return opt(
                        seq(
                                pf,
                                nonCommittingStar(pf, pc.getIdx())
                        )
                ).exec(pc);
            }
        };
    }

    public ParserFragment<T> star(final ParserFragment<T> pf) {
        return star(pf, -1);
    }

    public ParserFragment<T> star(final ParserFragment<T> pf, final int idxForProgressCheckOrMinus1) {
        return new ParserFragment<T>(() -> "star(" + pf.getRole() + "," + idxForProgressCheckOrMinus1 + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                // avoid infinite loop if the idx is not progressing
                if (idxForProgressCheckOrMinus1 == pc.getIdx()) {
                    return null;
                }
                // The commit after pf clears the opt choice point of this repetition, and those
                // pushed after it, once pf has matched, so a later error does not backtrack to
                // fewer repetitions.
                return opt(
                        seq(
                                pf,
                                commit(),
                                star(pf, pc.getIdx())
                        )
                ).exec(pc);
            }
        };
    }

    public ParserFragment<T> reluctantStar(final ParserFragment<T> pf) {
        return reluctantStar(pf, -1);
    }

    public ParserFragment<T> reluctantStar(final ParserFragment<T> pf, final int idxForProgressCheckOrMinus1) {
        return new ParserFragment<T>(() -> "reluctantStar(" + pf.getRole() + "," + idxForProgressCheckOrMinus1 + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                // avoid infinite loop if the idx is not progressing
                if (idxForProgressCheckOrMinus1 == pc.getIdx()) {
                    return null;
                }
                // Like star, but reluctantOpt tries the empty alternative first, so repetitions
                // are only added when the rest of the parse fails.
                return reluctantOpt(
                        seq(
                                pf,
                                commit(),
                                reluctantStar(pf, pc.getIdx())
                        )
                ).exec(pc);
            }
        };
    }

    public ParserFragment<T> plus(final ParserFragment<T> pf) {
        return new ParserFragment<T>(() -> "plus(" + pf.getRole() + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                return seq(
                        pf,
                        star(pf)
                ).exec(pc);
            }
        };
    }

    public ParserFragment<T> reluctantPlus(final ParserFragment<T> pf) {
        return new ParserFragment<T>(() -> "reluctantPlus(" + pf.getRole() + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                return seq(
                        pf,
                        reluctantStar(pf)
                ).exec(pc);
            }
        };
    }

    public ParserFragment<T> opt(final ParserFragment<T> pf) {
        return new ParserFragment<T>(() -> "opt(" + pf.getRole() + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                return choice(
                        pf,
                        empty()
                ).exec(pc);
            }
        };
    }

    public ParserFragment<T> reluctantOpt(final ParserFragment<T> pf) {
        return new ParserFragment<T>(() -> "reluctantOpt(" + pf.getRole() + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                // The empty alternative comes first, so pf is only tried after backtracking.
                return choice(
                        empty(),
                        pf
                ).exec(pc);
            }
        };
    }

    @SuppressWarnings("varargs")
    @SafeVarargs
    public final ParserFragment<T> choice(final ParserFragment<T> pf, final ParserFragment<T>... pfs) {
        return new ParserFragment<T>(() -> "choice(" + pf.getRole()
                + String.join("", Arrays.asList(pfs).stream().map(furtherPf -> "," + furtherPf.getRole()).toList())
                + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                // The choice point stores a clone of the parse context and the current to-be-done
                // list before pf is pushed, so backtracking resumes exactly where this choice
                // started with the next alternative.
                choicePoints.push(new ChoicePoint<T>(
                        new ArrayList<>(Arrays.asList(pfs)),
                        pc.clone(),
                        toBeDoneOrNull,
                        new ArrayList<AstNode<T>>()
                ));
                pushToBeDone(pf);
                return null;
            }
        };
    }

    public ParserFragment<T> lit(final String literal) {
        return new ParserFragment<T>(() -> "lit(" + literal + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                final int beginIdx = pc.getIdx();
                if (pc.getTxt().startsWith(literal, beginIdx)) {
                    final int endIdx = beginIdx + literal.length();
                    pc.setIdx(endIdx);
                    return null;
                } else {
                    return new ErrorParseResult<>(
                            "No match for literal at " + pc.mkRowAndColumnText() + ": " + literal);
                }
            }
        };
    }

    public ParserFragment<T> litIgnoringCase(final String literal) {
        return new ParserFragment<T>(() -> "litIgnoringCase(" + literal + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                final int beginIdx = pc.getIdx();
                // The end index is clamped to the text length, so a literal running past the end
                // compares a shorter substring and fails.
                final int endIdx = Math.min(beginIdx + literal.length(), pc.getTxt().length());
                // while simple, this is performance-wise not optimal if a mismatch happens early.
                final String lowerCase = pc.getTxt().substring(beginIdx, endIdx).toLowerCase();
                if (lowerCase.equals(literal.toLowerCase())) {
                    pc.setIdx(endIdx);
                    return null;
                } else {
                    return new ErrorParseResult<>("No match for litIgnoringCase at " + pc.mkRowAndColumnText() + ": " + literal);
                }
            }
        };
    }

    public ParserFragment<T> upToLiteral(final String literal) {
        return new ParserFragment<T>(() -> "upToLiteral(" + literal + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                final int idx = pc.getTxt().indexOf(literal, pc.getIdx());
                if (-1 == idx) {
                    return new ErrorParseResult<>("No match for literal after " + pc.mkRowAndColumnText() + ": " + literal);
                } else {
                    pc.setIdx(idx);
                    return null;
                }
            }
        };
    }

    public ParserFragment<T> upToLiteralIgnoringCase(final String literal) {
        final String lowerCaseLiteral = literal.toLowerCase();
        return new ParserFragment<T>(() -> "upToLiteralIgnoringCase(" + literal + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                // The search runs on the lowercased text, whose indices may differ from the
                // original text when lowercasing changes string length, so the position is
                // recomputed on the original text below.
                final int idx = pc.getTxtLowerCase().indexOf(lowerCaseLiteral, pc.getIdx());
                if (-1 == idx) {
                    return new ErrorParseResult<>("No match for literal (ignoring case) after " + pc.mkRowAndColumnText() + ": " + literal);
                } else {
                    final int idxInOrgText = getIdxForUpToLiteralIgnoringCase(pc, lowerCaseLiteral);
                    if (idxInOrgText == -1) {
                        return new ErrorParseResult<>("Error when calculating literal matching position in original text after "
                                + pc.mkRowAndColumnText() + ": " + literal);                        
                    }
                    pc.setIdx(idxInOrgText);
                    return null;
                }
            }
        };
    }
    
    public ParserFragment<T> upToAndIncludingLiteral(final String literal) {
        return new ParserFragment<T>(() -> "upToAndIncludingLiteral(" + literal + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                final int idx = pc.getTxt().indexOf(literal, pc.getIdx());
                if (-1 == idx) {
                    return new ErrorParseResult<>("No match for up-to-and-including literal after " + pc.mkRowAndColumnText() + ": " + literal);
                } else {
                    pc.setIdx(idx + literal.length());
                    return null;
                }
            }
        };
    }

    public ParserFragment<T> upToAndIncludingLiteralIgnoringCase(final String literal) {
        final String lowerCaseLiteral = literal.toLowerCase();
        return new ParserFragment<T>(() -> "upToAndIncludingLiteralIgnoringCase(" + literal + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                final int idx = pc.getTxtLowerCase().indexOf(lowerCaseLiteral, pc.getIdx());
                if (-1 == idx) {
                    return new ErrorParseResult<>("No match for up-to-and-including literal (ignoring case) after " + pc.mkRowAndColumnText() + ": " + literal);
                } else {
                    final int idxInOrgText = getIdxForUpToLiteralIgnoringCase(pc, lowerCaseLiteral);
                    if (idxInOrgText == -1) {
                        return new ErrorParseResult<>("Error when calculating literal matching position in original text after " 
                                + pc.mkRowAndColumnText() + ": " + literal);                    
                    }
                    pc.setIdx(idxInOrgText + literal.length());
                    return null;
                }
            }
        };
    }

    /**
     * Calculate the start index in the original text of the first case-insensitive match of a literal
     * passed as lowercase-string, searching from the current position of the parse context.
     * 
     * @param pc parse context
     * @param lowerCaseLiteral literal whose position has to be calculated 
     * @return the start position of the match in the original text, or -1 if there is none
     */
    private int getIdxForUpToLiteralIgnoringCase(final ParseContext<T> pc, final String lowerCaseLiteral) {
        // Scans char by char comparing lowercase forms; on a mismatch after a partial match it
        // restarts one character after the partial match start, since idx is incremented below.
        // For "aab" searched for "ab", the mismatch at index 1 restarts there and the match is
        // found at index 1.
        int idx = pc.getIdx();
        int posToBeMatchedInLiteral = 0;
        int matchedPosLiteralStarts = -1;
        final String orgText = pc.getTxt(); 
        while (idx < orgText.length()) {
            char literalChar = lowerCaseLiteral.charAt(posToBeMatchedInLiteral);
            char orgChar = pc.getTxt().charAt(idx);
            if (Character.toLowerCase(literalChar) == Character.toLowerCase(orgChar)) {
                if (matchedPosLiteralStarts == -1) {
                    matchedPosLiteralStarts = idx;
                }
                posToBeMatchedInLiteral++;
                if(posToBeMatchedInLiteral == lowerCaseLiteral.length()) {
                    return matchedPosLiteralStarts;
                }
            } else {
                if (matchedPosLiteralStarts != -1) {
                    // restart the search right after the start of the failed partial match
                    idx = matchedPosLiteralStarts;
                }
                posToBeMatchedInLiteral = 0;
                matchedPosLiteralStarts = -1;              
            }
            idx++;
        }
        return -1;
    }

    public ParserFragment<T> regex(final String regex, final String lookAheadLiteralOrEmpty) {
        // group 1 is the match; the optional look-ahead literal and the rest of the text follow it
        final Pattern pattern = Pattern.compile("(" + regex + ")" + (lookAheadLiteralOrEmpty.isEmpty() ? "" : Pattern.quote(lookAheadLiteralOrEmpty)) + ".*", Pattern.DOTALL);
        return new ParserFragment<T>(() -> "regex(" + regex + ")") {

            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                final int beginIdx = pc.getIdx();
                // The remaining text is copied on every call, so the cost grows with the text
                // length after the current index.
                final String substring = pc.getTxt().substring(beginIdx);
                final Matcher matcher = pattern.matcher(substring);
                if (matcher.matches()) {
                    final String match = matcher.group(1);
                    final int endIdx = beginIdx + match.length();
                    pc.setIdx(endIdx);
                    return null;
                } else {
                    return new ErrorParseResult<>("No match for regex at " + pc.mkRowAndColumnText() + ": " + regex);
                }
            }
        };
    }

    public ParserFragment<T> endOfString() {
        return new ParserFragment<T>(() -> "endOfString()") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                if (pc.getIdx() == pc.getTxt().length()) {
                    return null;
                } else {
                    return new ErrorParseResult<>("Not at end of string at " + pc.mkRowAndColumnText());
                }
            }
        };
    }

    public ParserFragment<T> javaIdentifier() {
        return new ParserFragment<T>(() -> "javaIdentifier()") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                final int beginIdx = pc.getIdx();
                int idx = beginIdx;
                final int len = pc.getTxt().length();
                while (idx < len) {
                    final char ch = pc.getTxt().charAt(idx);
                    // The first character must be a valid identifier start and later ones
                    // identifier parts; at least one character is required.
                    if (!(idx == pc.getIdx() ? Character.isJavaIdentifierStart(ch) : Character.isJavaIdentifierPart(ch))) {
                        break;
                    }
                    idx++;
                }
                if (idx > pc.getIdx()) {
                    pc.setIdx(idx);
                    return null;
                } else {
                    return new ErrorParseResult<>("No Java identifier at " + pc.mkRowAndColumnText());
                }
            }
        };
    }


    public ParserFragment<T> commit() {
        return new CommitParserFragment();
    }

    public ParserFragment<T> pushOpenTag() {
        return new ParserFragment<T>(() -> "pushOpenTag()") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                final String tag = mkTag(pc);
                pc.pushOpenTag(tag);
                return null;
            }
        };
    }

    public ParserFragment<T> checkThatOpenTagMatchesAndPop() {
        return new ParserFragment<T>(() -> "checkThatOpenTagMatchesAndPop()") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                final String tag = mkTag(pc);
                final String lastOpenTagOrNull = pc.popOpenTagOrNull();
                // The topmost open tag is popped even when it does not match; backtracking
                // restores it from the cloned context.
                if (null != lastOpenTagOrNull && lastOpenTagOrNull.equals(tag)) {
                    return null;
                } else {
                    return new ErrorParseResult<>("Close tag '" + tag + "' does not match open tag at " + pc.mkRowAndColumnText());
                }
            }
        };
    }

    public ParserFragment<T> checkThatOpenTagMatchesIgnoringCaseAndPop() {
        return new ParserFragment<T>(() -> "checkThatOpenTagMatchesIgnoringCaseAndPop()") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                final String tag = mkTag(pc);
                final String lastOpenTagOrNull = pc.popOpenTagOrNull();
                if (null != lastOpenTagOrNull && lastOpenTagOrNull.toLowerCase().equals(tag.toLowerCase())) {
                    return null;
                } else {
                    return new ErrorParseResult<>("Close tag '" + tag + "' does not match (ignoring case) open tag '" + lastOpenTagOrNull + "' at " + pc.mkRowAndColumnText());
                }
            }
        };
    }

    public ParserFragment<T> registerPosition(String name) {
        return new ParserFragment<T>(() -> "registerPosition(" + name + ")") {
            @Override
            public IParseResult<T> exec(ParseContext<T> pc) {
                pc.setValue(name, pc.getIdx());
                return null;
            }
        };
    }

    public ParserFragment<T> set(String name, int value) {
        return new ParserFragment<T>(() -> "set(" + name + "," + value + ")") {
            @Override
            public IParseResult<T> exec(ParseContext<T> pc) {
                pc.setValue(name, value);
                return null;
            }
        };
    }

    public ParserFragment<T> test(String name) {
        return new ParserFragment<T>(() -> "test(" + name + ")") {
            @Override
            public IParseResult<T> exec(ParseContext<T> pc) {
                // Any value other than zero passes the test.
                if (pc.getValue(name) != 0) {
                    return null;
                } else {
                    return new ErrorParseResult<>("Test for " + name + " not successful at " + pc.mkRowAndColumnText());
                }
            }
        };
    }

    /**
     * Parser fragment that always fails with the given message.
     *
     * @param msg message returned into the parse result
     * @return parser fragment
     */
    public ParserFragment<T> fail(final String msg) {
        return new ParserFragment<T>(() -> "fail(" + msg + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                return new ErrorParseResult<>("At " + pc.mkRowAndColumnText() + ": " + msg);
            }
        };
    }

    public ParserFragment<T> empty() {
        return new ParserFragment<T>(() -> "empty()") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                return null;
            }
        };
    }

    /**
     * Add a parser fragment for unicode characters like ° and Ö.
     * It is the easiest way to define them without forcing the programmer to maintain an additional list of 
     * symbols on its own supposed to be accepted by the parser.
     * 
     * @param num exclusive lower bound of the character code to be matched
     * @return parser fragment for ° and Ö-like characters.
     */
    public ParserFragment<T> unicodeCharacterWithCodeAbove(int num) {
        return new ParserFragment<T>(() -> "unicodeCharacterWithCodeAbove(" + num + ")") {
            @Override
            public IParseResult<T> exec(ParseContext<T> pc) {
                final int beginIdx = pc.getIdx();
                // Compares a single UTF-16 char, so a supplementary character is consumed one
                // surrogate at a time.
                if (beginIdx < pc.getTxt().length() && pc.getTxt().charAt(beginIdx) > num) {
                    pc.setIdx(beginIdx + 1);
                    return null;
                } else {
                    return new ErrorParseResult<>("No match for unicode character with code above " + num);
                }
            }
        };
    }


    public ParserFragment<T> sym(final T symbol) {
        return new ParserFragment<T>(() -> "sym(" + symbol + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                final ParserFragment<T> pf = registry.get(symbol);
                if (null == pf) {
                    return new ErrorParseResult<>("No parser fragment found for "
                            + symbol + " at " + pc.mkRowAndColumnText());
                }
                // For nodes that are not suppressed, a node starting at the current index is
                // opened and its postprocessing is pushed before pf, so it runs after pf has
                // finished.
                if (AstNodeSuppressionMode.SELF != symbol.getAstNodeSuppressionMode()) {
                    final AstNode<T> astNode = new AstNode<T>(symbol, pc.getIdx(), 0);
                    pc.getAstNodesInConstruction().push(astNode);
                    pushToBeDone(postprocessSymbolSemantics());
                }
                pushToBeDone(pf);
                return null;
            }
        };
    }

    /**
     * Wrap the given pf into a group (of symbol type).
     *
     * @param symbol symbol that is being wrapped
     * @param pf     pf of the symbol
     * @return wrapped pf, i. e. pf wrapped in a ast node of type symbol
     */
    public ParserFragment<T> wrapAs(final T symbol, final ParserFragment<T> pf) {
        return new ParserFragment<T>(() -> "wrapAs(" + symbol + "," + pf.getRole() + ")") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                if (AstNodeSuppressionMode.SELF != symbol.getAstNodeSuppressionMode()) {
                    final AstNode<T> astNode = new AstNode<T>(symbol, pc.getIdx(), 0);
                    pc.getAstNodesInConstruction().push(astNode);
                    pushToBeDone(postprocessSymbolSemantics());
                }
                pushToBeDone(pf);
                return null;
            }
        };
    }

    public ParserFragment<T> postprocessSymbolSemantics() {
        return new ParserFragment<T>(() -> "postprocessSymbolSemantics()") {
            @Override
            public IParseResult<T> exec(final ParseContext<T> pc) {
                final Stack<AstNode<T>> astNodesInConstruction = pc.getAstNodesInConstruction();
                if (astNodesInConstruction.isEmpty()) {
                    return new ErrorParseResult<>("No ast node available at " + pc.mkRowAndColumnText());
                }
                final AstNode<T> popped = astNodesInConstruction.pop();
                // A SELF_AND_CHILDREN node is discarded together with all children adopted into
                // it.
                if (AstNodeSuppressionMode.SELF_AND_CHILDREN == popped.getType().getAstNodeSuppressionMode()) {
                    return null;
                }
                popped.setEndIdx(pc.getIdx());
                // The popped node is the outermost one when the stack becomes empty; returning it
                // ends the parse.
                if (astNodesInConstruction.isEmpty()) {
                    return popped;
                } else {
                    debugOutput(pc, "Finished processing {}, added to parent {}", popped, astNodesInConstruction.peek());
                    astNodesInConstruction.peek().adoptChild(popped);
                    // remember the adoption so that it can be undone on backtracking
                    if (!choicePoints.isEmpty()) {
                        final ChoicePoint<T> tos = choicePoints.get(choicePoints.size()-1);
                        tos.registerAdoptedAstNode(popped);
                    }
                    return null;
                }
            }
        };
    }

    /**
     * Parser that matches only if pf does not match (equivalent to predicate {@code not} in PEG or lookahead {@code (?!  )} in regex); does not consume anything.
     *
     * @param pf production rule for the fragment that should not match
     * @return parser fragment
     */
    public ParserFragment<T> noMatch(final ParserFragment<T> pf) {
        return new ParserFragment<T>(() -> "noMatch(" + pf.getRole() + ")") {
            @Override
            public IParseResult<T> exec(ParseContext<T> pc) {
                // if a parse error occurs in pf - pick the non-choice
                choicePoints.push(new ChoicePoint<T>(
                        new ArrayList<ParserFragment<T>>(List.of(empty())),
                        pc.clone(),
                        toBeDoneOrNull,
                        new ArrayList<AstNode<T>>()
                ));
                // Fragments are pushed in reverse, so pf runs first; if it matches, the commit
                // removes the empty alternative and fail then makes noMatch fail.
                pushToBeDone(fail("noMatch did not fail"));
                pushToBeDone(commit());
                pushToBeDone(pf);
                return null;
            }
        };
    }

    /**
     * Parser that matches only if pf matches, but does not consume anything (positive lookahead).
     *
     * @param pf production rule for the fragment that has to match
     * @return parser fragment
     */
    public ParserFragment<T> nonConsumingMatch(final ParserFragment<T> pf) {
        return new ParserFragment<T>(() -> "nonConsumingMatch(" + pf.getRole() + ")") {
            @Override
            public IParseResult<T> exec(ParseContext<T> pc) {
                // A double negative lookahead succeeds exactly when pf matches, and both noMatch
                // levels restore the context, so nothing is consumed.
                return noMatch(noMatch(pf)).exec(pc);
            }
        };
    }

    public ParserFragment<T> upToClosingTagWithPoppedTopmostTagIgnoringCase() {
        return new ParserFragment<T>(() -> "upToClosingTagWithPoppedTopmostTagIgnoringCase()") {
            @Override
            public IParseResult<T> exec(ParseContext<T> pc) {
                final String tos = pc.popOpenTagOrNull();
                // Pops the topmost tag and searches for its closing tag; if no tag is open, the
                // searched literal contains "null".
                return upToLiteralIgnoringCase("</" + tos + ">").exec(pc);
            }
        };
    }

    public ParserFragment<T> popOpenTag() {
        return new ParserFragment<T>(() -> "popTag()") {
            @Override
            public IParseResult<T> exec(ParseContext<T> pc) {
                pc.popOpenTagOrNull();
                return null;
            }
        };
    }

    private void pushToBeDone(ParserFragment<T> pf) {
        // A commit without an index is bound to the choice point topmost at the time it is
        // scheduled, not when it runs; with an empty stack it stays unbound and does nothing.
        if (pf instanceof GenericParser<T>.CommitParserFragment cpf
                && (cpf.choicePointIdxOrMinus1 == -1 && !choicePoints.isEmpty())) {
            pf = new CommitParserFragment(choicePoints.size() - 1);
        }
        toBeDoneOrNull = LLWithLength.mk(pf, toBeDoneOrNull);
    }

    private String mkTag(final ParseContext<T> pc) {
        final String txt = pc.getTxt();
        // The tag starts at the position saved under "tagStart", which
        // registerPosition("tagStart") must have set earlier; leading '<' and '/' characters are
        // skipped.
        final int startIdx = pc.getValue("tagStart");
        final int endIdx = pc.getIdx();
        int i = startIdx;
        // skip over the </ characters
        while (i < endIdx) {
            final char ch = txt.charAt(i);
            if ('<' != ch && '/' != ch) {
                break;
            }
            i++;
        }
        // the tag name ends at '>' or whitespace
        int j = i;
        while (j < endIdx) {
            final char ch = txt.charAt(j);
            if ('>' == ch || Character.isWhitespace(ch)) {
                break;
            }
            j++;
        }
        return txt.substring(i, j);
    }

    /**
     * Clears the remaining choices of the choice point that was topmost when the commit was scheduled,
     * as well as those of all choice points pushed after it, so they are no longer backtracked.
     */
    private class CommitParserFragment extends ParserFragment<T> {
        private final ChoicePoint<T> choicePointToClearOrNull;

        private final int choicePointIdxOrMinus1;

        public CommitParserFragment() {
            this(-1);
        }

        public CommitParserFragment(int choicePointIdxOrMinus1) {
            super(() -> "commit()");
            // A commit built with a choice point index captures the choice point at that index
            // on the stack at construction time, so the index must be valid when the fragment
            // is created.
            this.choicePointToClearOrNull = -1 == choicePointIdxOrMinus1 ? null : choicePoints.get(choicePointIdxOrMinus1);
            this.choicePointIdxOrMinus1 = choicePointIdxOrMinus1;
        }

        @Override
        public IParseResult<T> exec(final ParseContext<T> pc) {
            // Clearing the choices leaves the choice point on the stack but makes the backtracking
            // loop discard it.
            if (null != choicePointToClearOrNull) {
                choicePointToClearOrNull.choices.clear();
                // if the choice point is still on the stack, also clear the choice points pushed after it
                if (choicePointIdxOrMinus1 != -1 && choicePointIdxOrMinus1 < choicePoints.size()) {
                    if (choicePoints.get(choicePointIdxOrMinus1) == choicePointToClearOrNull) {
                        final int sz = choicePoints.size();
                        for (int i = sz - 1; i > choicePointIdxOrMinus1; i--) {
                            choicePoints.get(i).choices.clear();
                        }
                    }
                }
            }

            return null;
        }

    }

    /**
     * Remember a choice as well as all information required for undoing the choice.
     *
     * @param <T> symbol type of the parser the choice will be used for
     */
    record ChoicePoint<T extends IAstNodeType>(ArrayList<ParserFragment<T>> choices, ParseContext<T> pcForChoices,
                                               LLWithLength<ParserFragment<T>> toBeDoneAfterChoice,
                                               ArrayList<AstNode<T>> adoptedAstNodes) {
        public void registerAdoptedAstNode(AstNode<T> popped) {
            adoptedAstNodes.add(popped);
        }

        /**
         * Removes the ast nodes adopted while following this choice from their parents,
         * so that they do not occur in the ast after backtracking.
         */
        public void deregisterAdoptedAstNodes() {
            for (final AstNode<T> adoptedAstNode : adoptedAstNodes) {
                final AstNode<T> parent = adoptedAstNode.getParentOrNull();
                if (null != parent) {
                    parent.removeChild(adoptedAstNode);
                }
            }
            adoptedAstNodes.clear();
        }
    }

    /***
     * No-op parser fragment, e. g. as a place for a breakpoint when debugging.
     * @return parser fragment
     */
    public ParserFragment<T> debug() {
        return new ParserFragment<T>(() -> "debug()") {
            @Override
            public IParseResult<T> exec(ParseContext<T> pc) {
                return null;
            }
        };
    }

    private static <T extends IAstNodeType> String mkInnermostAstNodeInConstrucionNameOrEmpty(final ParseContext<T> pc) {
        final Stack<AstNode<T>> astNodeStack = pc.getAstNodesInConstruction();
        if (astNodeStack.isEmpty()) {
            return "";
        } else {
            final AstNode<T> tos = astNodeStack.peek();
            return tos.getType().toString();
        }
    }

    void debugOutput(final ParseContext<T> pc, final String format, final Object ... args) {
        if (doDebugOutput(pc)) {
            log.info(format, args);
        }
    }

    /**
     * Returns true if debug output for the parse context is desired.
     * @param pc parse context to be checked
     * @return true if output is desired, false otherwise
     */
    boolean doDebugOutput(final ParseContext<T> pc) {
        // currently, any debug output is disabled by hard coding.
        pc.getIdx();
        return false;
    }
}
