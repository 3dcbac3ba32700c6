/*
 * Static lookup from Language to Parser for the whole program, in which the first parser
 * registered for a language is kept.
 */
package io.mend.analysis.ar.parser;

import io.mend.analysis.ar.parser.exceptions.ParserNotFoundException;
import io.mend.core.Language;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps the registered parser for each language.
 */
public class ParserMapper {
    private static final Map<Language, Parser> parsers = new EnumMap<>(Language.class);

    private ParserMapper() {
    }

    /**
     * putIfAbsent ignores a second registration for the same language.
     */
    public static void setParser(Language language, Parser parser) {
        parsers.putIfAbsent(language, parser);
    }

    /**
     * An unregistered language throws ParserNotFoundException rather than returning null.
     */
    public static Parser getParser(Language language) throws ParserNotFoundException {
        if (!parsers.containsKey(language)) {
            throw new ParserNotFoundException("Parser error: parser not found for language " + language);
        } else {
            return parsers.get(language);
        }
    }
}
