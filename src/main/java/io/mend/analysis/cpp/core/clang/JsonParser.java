/*
 * Tokenizes JSON read from a Reader into a one-million-char buffer, returning one token per
 * nextValue call. A string in an object at a position where no name has been taken yet is stored
 * as the current name rather than returned, so the following value token carries its key. Colons
 * and commas are skipped without checking where they occur, so loose input such as "[1 2]" still
 * yields two ints. readNextObjectOrNull builds on nextValue, keeping a stack of TinyMap and
 * ArrayList containers to materialize one top-level object per call. The buffer position, text and
 * currentName are shared state that each call updates.
 */
package io.mend.analysis.cpp.core.clang;

import io.mend.core.util.TinyMap;
import io.mend.core.util.UnSynchronizedCanonifier;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * A small JSON tokenizer. It tracks whether the current parent is an object or an array,
 * so that strings inside objects are taken as names (see getCurrentName()).
 * At the end, it keeps returning EOF.
 */
@Slf4j
public class JsonParser {

    /**
     * ERROR covers a lowercase word other than true, false or null, and any unexpected character.
     * EOF is returned again on every call after the end of input.
     */
    public enum JsonToken {
        START_OBJECT,
        END_OBJECT,
        START_ARRAY,
        END_ARRAY,
        VALUE_FALSE,
        VALUE_TRUE,
        VALUE_NULL,
        VALUE_TEXT,
        VALUE_FLOAT,
        VALUE_INT,
        EOF,
        ERROR
    }

    private final Reader rdr;
    /**
     * Refilled from index 0 by fillBuffer, which overwrites the old contents.
     */
    private final char[] buffer;
    /**
     * Index of the next unread char. Local copies are written back here before each return.
     */
    private int posInInstance;
    /**
     * Number of valid chars in the buffer. Zero after a refill means end of input.
     */
    private int lenInInstance;

    /**
     * Whether the innermost open container is an object (true) or an array (false).
     * The innermost container is at index 0; the bottom element is a dummy for the top level.
     * Whenever a JSON object or array starts, an element is added at the front.
     * It is removed when the corresponding object/array ends.
     */
    private final List<Boolean> inObjectStack = new LinkedList<>();

    /**
     * Every decoded string passes through this before being stored in text.
     */
    private final UnSynchronizedCanonifier<String> stringCanonifier = new UnSynchronizedCanonifier<>();

    public JsonParser(Reader reader) {
        // dummy element for the top level
        inObjectStack.add(false);
        this.buffer = new char[1024*1024]; // 1M chars
        this.rdr = reader;
    }

    /**
     * Set only by string handling and cleared at the start of each nextValue call.
     */
    private String currentName;
    private String text;
    /**
     * Reused scratch buffer for numbers, words and strings.
     */
    private final StringBuilder sb = new StringBuilder();

    /**
     * Does one read, then keeps reading while ready() reports more data, up to the buffer
     * capacity. At end of stream it sets len to 0, which callers treat as EOF. Any partial token
     * must already be copied out before this runs.
     */
    private void fillBuffer() throws Exception {
        this.lenInInstance = rdr.read(buffer);
        if (-1 == lenInInstance) {
            this.posInInstance = 0;
            this.lenInInstance = 0;
            return;
        }
        while (this.lenInInstance < buffer.length && rdr.ready()) {
            int n = rdr.read(buffer, this.lenInInstance, buffer.length - this.lenInInstance);
            if (n < 0)
                break;
            this.lenInInstance += n;
        }
        this.posInInstance = 0;
    }

    /**
     * Clears text and currentName, skips whitespace, commas and colons, and returns the next
     * token. A name string is absorbed and scanning continues, so a key plus its value costs one
     * call.
     */
    public JsonToken nextValue() throws Exception {
        this.text = null;
        this.currentName = null;
        int pos = this.posInInstance;
        int len = this.lenInInstance;
        // We have to make a loop, because in case the input stream outputs
        // data a few bytes at a time, the parser must continue reading until
        // it gets a valid token.
        char[] buffer = this.buffer;
        loop:
        while (true) {
            if (pos == len) {
                this.fillBuffer();
                pos = this.posInInstance;
                len = this.lenInInstance;
                if (0 == len) {
                    this.posInInstance = pos;
                    return JsonToken.EOF;
                }
            }
            do {
                char ch = buffer[pos++];
                // Any char up to and including space counts as whitespace, control characters
                // included.
                if (ch <= ' ' || ',' == ch) { // skip whitespace and commas
                } else if (':' == ch) {
                } else if ("{}[]\"".indexOf(ch) >= 0) {
                    switch (ch) {
                        case '"':
                            // Syncs the position before the string helper runs, and reloads pos
                            // and len after it, because the helper may refill the buffer.
                            this.posInInstance = pos;
                            final JsonToken stringToken = mkTokenForStringOrNull();
                            pos = this.posInInstance;
                            len = this.lenInInstance;
                            if (null != stringToken)
                                return stringToken;
                            else
                                continue loop; // no string token (only current name)
                        case '{':
                            // The innermost container is kept at index 0, and closing braces pop
                            // it.
                            inObjectStack.add(0, true);
                            this.posInInstance = pos;
                            return JsonToken.START_OBJECT;
                        case '}':
                            inObjectStack.remove(0);
                            this.posInInstance = pos;
                            return JsonToken.END_OBJECT;
                        case '[':
                            inObjectStack.add(0, false);
                            this.posInInstance = pos;
                            return JsonToken.START_ARRAY;
                        case ']':
                            inObjectStack.remove(0);
                            this.posInInstance = pos;
                            return JsonToken.END_ARRAY;
                    } // switch
                } else if (('0' <= ch && ch <= '9') || ch == '-') {
                    boolean sawDotOrE = false;
                    sb.setLength(0);
                    sb.append(ch);
                    each_digit:
                    while (true) {
                        if (pos == len) {
                            // Refilling mid-number is fine, because every char seen so far is
                            // already in sb.
                            fillBuffer();
                            pos = this.posInInstance;
                            len = this.lenInInstance;
                            // The number ends at end of input.
                            if (0 == len)
                                break;
                        }
                        while (true) {
                            ch = buffer[pos++];
                            if (('0' <= ch && ch <= '9') || (ch == '-') || (ch == '.') || (ch == 'e') || (ch == 'E')) {
                                sb.append(ch);
                                sawDotOrE |= ('.' == ch || 'e' == ch || 'E' == ch);
                                if (pos < len)
                                    continue;
                                // pos == len
                                else
                                    continue each_digit;
                            } else {
                                // Steps back so the terminating char is read by the next call.
                                pos--;
                                break each_digit;
                            }
                        }
                    }
                    this.text = sb.toString();
                    this.posInInstance = pos;
                    if (sawDotOrE)
                        return JsonToken.VALUE_FLOAT;
                    else
                        return JsonToken.VALUE_INT;
                } else if ('a' <= ch && ch <= 'z') {
                    sb.setLength(0);
                    sb.append(ch);
                    each_letter:
                    while (true) {
                        if (pos == len) {
                            fillBuffer();
                            pos = this.posInInstance;
                            len = this.lenInInstance;
                            if (0 == len)
                                break;
                        }
                        while (true) {
                            ch = buffer[pos++];
                            if ('a' <= ch && ch <= 'z') {
                                sb.append(ch);
                                if (pos < len)
                                    continue;
                                // pos == len
                                else
                                    continue each_letter;
                            } else {
                                pos--;
                                break each_letter;
                            }
                        }
                    }
                    this.text = sb.toString();
                    this.posInInstance = pos;
                    final JsonToken result;
                    switch (this.text) {
                        case "true":
                            result = JsonToken.VALUE_TRUE;
                            break;
                        case "false":
                            result = JsonToken.VALUE_FALSE;
                            break;
                        case "null":
                            result = JsonToken.VALUE_NULL;
                            break;
                        default:
                            result = JsonToken.ERROR; // problem
                            break;
                    }
                    return result;
                }
                else {
                    // The offending char is consumed and exposed as the token text.
                    this.text = "" + ch;
                    this.posInInstance = pos;
                    return JsonToken.ERROR;
                }
            } while (pos != len);
        } // loop
    }

    /**
     * Expects posInInstance just past the opening quote. It copies raw chars into sb slice by
     * slice, notes where backslashes are, and skips the char after each backslash so that \" does
     * not end the string. Escapes are decoded afterwards. Returns EOF if input ends inside the
     * string, or null if the string became the current name.
     */
    private JsonToken mkTokenForStringOrNull() throws Exception {
        sb.setLength(0);
        // New positions go to the front. Backslashes are found left to right, so iteration visits
        // the rightmost first, and earlier positions stay valid as later escapes shrink the text.
        LinkedList<Integer> backslashPositionsBackToFront = new LinkedList<>();
        boolean sawABackslash = false;
        int startPos = this.posInInstance;
        char[] buffer = this.buffer;
        int pos = this.posInInstance;
        int len = this.lenInInstance;
        each_char:
        while (true) {
            char ch;
            if (pos == len) {
                // Flushes pending chars before fillBuffer overwrites them. The next slice then
                // starts at 0.
                int toBeUsed = pos - startPos;
                if (toBeUsed > 0)
                    sb.append(buffer, startPos, toBeUsed);
                startPos = 0;
                fillBuffer();
                pos = this.posInInstance;
                len = this.lenInInstance;
                if (0 == len)
                    return JsonToken.EOF;
            }
            while (true) {
                ch = buffer[pos++];
                if ('"' == ch)
                    break;
                if ('\\' == ch) {
                    // A backslash at the buffer's end is flushed together with the pending slice.
                    // After the refill, the escaped char sits at index 0 and is skipped below.
                    if (pos == len) {
                        int toBeUsed = pos - startPos;
                        if (toBeUsed > 0)
                            sb.append(buffer, startPos, toBeUsed);
                        startPos = 0;
                        fillBuffer();
                        pos = this.posInInstance;
                        len = this.lenInInstance;
                        if (0 == len)
                            return JsonToken.EOF;
                    }
                    break;
                }
                if (pos == len)
                    continue each_char;
            }
            if ('"' == ch) {
                // The minus one excludes the closing quote.
                int toBeUsed = pos - startPos - 1;
                if (toBeUsed > 0)
                    sb.append(buffer, startPos, toBeUsed);
                break;
            }
            // Position in sb coordinates. For example, with sb empty, startPos 10 and the
            // backslash at buffer index 14, the stored position is 4.
            backslashPositionsBackToFront.add(0, sb.length() + (pos - 1 - startPos));
            sawABackslash = true;
            // Skips the escaped char. pos never passes len, because a backslash at the last index
            // was handled by the refill above.
            pos++;
        } // while each_char
        if (sawABackslash) {
            for (int backslashPos : backslashPositionsBackToFront) {
                final char charBehindBackslash = sb.charAt(backslashPos + 1);
                switch (charBehindBackslash) {
                    default:
                        // Drops the backslash and keeps the next char, which covers \" and \\. For
                        // example, raw a\"b becomes a"b, and raw \\n becomes the two chars \n,
                        // because the second backslash was skipped and never recorded.
                        sb.delete(backslashPos, backslashPos + 1);
                        break;
                    case 'b':
                        sb.replace(backslashPos, backslashPos + 2, "\b");
                        break;
                    case 'f':
                        sb.replace(backslashPos, backslashPos + 2, "\f");
                        break;
                    case 'n':
                        sb.replace(backslashPos, backslashPos + 2, "\n");
                        break;
                    case 'r':
                        sb.replace(backslashPos, backslashPos + 2, "\r");
                        break;
                    case 't':
                        sb.replace(backslashPos, backslashPos + 2, "\t");
                        break;
                    case 'u':
                        if (backslashPos + 6 <= sb.length()) {
                            String hexChars = sb.substring(backslashPos + 2, backslashPos + 6);
                            char ch1 = (char) Integer.parseUnsignedInt(hexChars, 16);
                            sb.delete(backslashPos, backslashPos + 6);
                            sb.insert(backslashPos, ch1);
                        }
                        break;
                }
            }
        }
        this.text = stringCanonifier.get(sb.toString());
        this.posInInstance = pos;
        // Example: for {"kind":"Decl"}, the string "kind" arrives with no name set inside an
        // object, so it becomes the name. "Decl" then returns VALUE_TEXT with getCurrentName()
        // giving "kind".
        if (null == currentName && inObjectStack.size() > 0 && inObjectStack.get(0)) {
            currentName = this.text;
            return null;
        } else {
            return JsonToken.VALUE_TEXT;
        }
    }

    public String getCurrentName() {
        // Throws when no name is set, for example for values inside arrays or at the top level.
        if (null != currentName)
            return currentName;
        throw new IllegalArgumentException("null value for currentName");
    }

    public String getTextOrNull() {
        return this.text;
    }

    public double getDoubleValue() {
        // Valid only right after VALUE_FLOAT or VALUE_INT. Otherwise parseDouble throws.
        return Double.parseDouble(this.text);
    }

    public long getLongValue() {
        // An integer out of long range throws NumberFormatException.
        return Long.parseLong(this.text);
    }

    /**
     * Reads the next top-level JSON object into nested maps (TinyMap) and lists, or returns null at
     * the end of the stream or on a parse problem.
     */
    public Map<String, Object> readNextObjectOrNull(String logPrefix) {
        // Works for consecutive calls: each returns when its first object's braces balance,
        // leaving the rest of the input for the next call. For example, {"a":1}{"b":2} yields two
        // maps.
        try {
            JsonToken token = nextValue();
            // A top-level array or an immediate EOF is rejected, and that token is not given back.
            if (token != JsonToken.START_OBJECT) {
                log.warn("Expecting START_OBJECT, got {}", token);
                return null;
            }

            // The top container receives each new value: maps store it under getCurrentName(),
            // lists append it.
            final ArrayDeque<Object> stack = new ArrayDeque<>();
            // Stands for the opening brace already consumed above.
            stack.push(new TinyMap<String, Object>());
            while (true) {
                token = nextValue();
                switch (token) {
                    case START_OBJECT -> {
                        TinyMap<String, Object> obj = new TinyMap<>();
                        Object top_ = stack.peek();
                        if (top_ instanceof Map) {
                            Map top = (Map) top_;
                            top.put(getCurrentName(), obj);
                        } else {
                            List top = (List) top_;
                            top.add(obj);
                        }
                        stack.push(obj);
                    }
                    case END_OBJECT -> {
                        Map<String, Object> result = (Map<String, Object>) stack.pop();
                        // An empty stack means the top-level object just closed.
                        if (stack.size() == 0) {
                            return result;
                        }
                    }
                    case START_ARRAY -> {
                        ArrayList<Object> arr = new ArrayList<>();
                        Object top_ = stack.peek();
                        if (top_ instanceof Map) {
                            Map top = (Map) top_;
                            top.put(getCurrentName(), arr);
                        } else {
                            List top = (List) top_;
                            top.add(arr);
                        }
                        stack.push(arr);
                    }
                    case END_ARRAY -> {
                        stack.pop();
                    }
                    case VALUE_FALSE -> {
                        Object top_ = stack.peek();
                        if (top_ instanceof Map) {
                            Map top = (Map) top_;
                            top.put(getCurrentName(), false);
                        } else {
                            List top = (List) top_;
                            top.add(false);
                        }
                    }
                    case VALUE_TRUE -> {
                        Object top_ = stack.peek();
                        if (top_ instanceof Map) {
                            Map top = (Map) top_;
                            top.put(getCurrentName(), true);
                        } else {
                            List top = (List) top_;
                            top.add(true);
                        }
                    }
                    case VALUE_NULL -> {
                        Object top_ = stack.peek();
                        if (top_ instanceof Map) {
                            Map top = (Map) top_;
                            top.put(getCurrentName(), null);
                        } else {
                            List top = (List) top_;
                            top.add(null);
                        }
                    }
                    case VALUE_TEXT -> {
                        Object top_ = stack.peek();
                        if (top_ instanceof Map) {
                            Map top = (Map) top_;
                            top.put(getCurrentName(), getTextOrNull());
                        } else {
                            List top = (List) top_;
                            top.add(getTextOrNull());
                        }
                    }
                    case VALUE_FLOAT -> {
                        Object top_ = stack.peek();
                        if (top_ instanceof Map) {
                            Map top = (Map) top_;
                            top.put(getCurrentName(), getDoubleValue());
                        } else {
                            List top = (List) top_;
                            top.add(getDoubleValue());
                        }
                    }
                    case VALUE_INT -> {
                        Object top_ = stack.peek();
                        if (top_ instanceof Map) {
                            Map top = (Map) top_;
                            // Integers are stored as Long and floats as Double.
                            top.put(getCurrentName(), getLongValue());
                        } else {
                            List top = (List) top_;
                            top.add(getLongValue());
                        }
                    }
                    default -> {
                        // EOF or ERROR inside an object ends here and is caught below, leaving the
                        // reader partway through that object.
                        throw new IllegalArgumentException("Unexpected value: " + token);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including malformed numbers or a missing name, is logged and turned
            // into null.
            log.warn("Problem parsing JSON stream", ex);
            return null;
        }
    }
}
