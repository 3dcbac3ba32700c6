package io.mend.analysis.csharp.core;

import io.mend.analysis.externaltypeinfo.csharp.CsFqnUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates FQNs ending in something like [], [][], [,] (2-dim array), [,,] (3-dim array), etc.
 * into the FQN of the array proxy type, with the number of dimensions appended and the
 * translated element type as type argument.
 */
public class CSharpNativeArrayToProxyFqnTranslation
{
    /**
     * Matches only a trailing group of one pair of brackets with commas; a greedy group(1) leaves
     * the last bracket pair for group(2), so "T[][,]" is read as an element "T[]" with a
     * 2-dimensional outer array.
     */
    private static final Pattern ENDS_IN_ARRAY = Pattern.compile("(.*)(\\[,*\\])");

    /**
     * Translates the FQN if it ends in something like [], [][], [][][], [,][], etc; else does nothing.
     * @param fqn a fully qualified name (FQN) that comes from somewhere in analysis.
     * @return the translated FQN.
     */
    public static String translate(String fqn)
    {
        Matcher matcher = ENDS_IN_ARRAY.matcher(fqn);
        // The dimension count is commas + 1, e.g. "[,,]" gives 3, and the element type is
        // translated recursively, so nested arrays become nested proxies.
        return matcher.matches() ?
                CsFqnUtil.FQN_OF_ARRAY_PROXY + (commaCount(matcher.group(2))+1) + "<" + translate(matcher.group(1)) + ">" :
                fqn;
    }

    private static int commaCount(String brackets)
    {
        int result = 0;
        for (int i = 0, sz = brackets.length(); i < sz; ++i)
        {
            if (brackets.charAt(i) == ',')
                ++result;
        }
        return result;
    }
}
