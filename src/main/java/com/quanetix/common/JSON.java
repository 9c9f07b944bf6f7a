package com.quanetix.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;

/**
 * Class that implements standard Java primitives as JSON
 */
public final class JSON {
    /**
     * @return Java primitive built from JSON
     *
     * @param str JSON string
     */
    public static Object convert(String str) {
        // The constructor already reads the first token, so parseAny can start at once; empty or
        // all-whitespace input leaves the token at '\0', which parseAny rejects.
        Parser parser = new Parser(str);
        Object value = parser.parseAny();
        // Only whitespace or comments may follow the value, so "1 2" or "[1]]" is rejected.
        Parser.check(parser.token == '\0');
        return value;
    }

    /**
     * @return JSON built from Java primitive
     *
     * @param src Java primitive
     */
    public static String convert(Object src) {
        // A call whose argument is statically typed String picks the parsing overload, so text
        // meant to be written as a JSON string has to be passed typed as Object.
        StringBuilder sb = new StringBuilder();
        build(src, sb);
        return sb.toString();
    }

    /**
     * List and Map are tested before the scalars and recurse back here for each element. Integer,
     * Short and Byte print like Long, and Double.toString of a finite value always has a '.', as
     * in 2.0 or 1.0E10, so such values read back as Double while whole numbers read back as Long.
     */
    private static void build(Object src, StringBuilder sb) {
        if (src == null)
            sb.append("null");
        else if (src instanceof List<?>)
            buildList((List<Object>) src, sb);
        else if(src instanceof Map<?, ?>)
            buildMap((Map<String, Object>) src, sb);
        else if(src instanceof Boolean)
            sb.append((Boolean)src ? "true" : "false");
        else if(src instanceof Long)
            sb.append(((Long)src).toString());
        else if(src instanceof Integer)
            sb.append(((Integer)src).toString());
        else if(src instanceof Short)
            sb.append(((Short)src).toString());
        else if(src instanceof Byte)
            sb.append(((Byte)src).toString());
        else if(src instanceof Double)
            sb.append(((Double)src).toString());
        else if(src instanceof Float)
            sb.append(((Float)src).toString());
        else if(src instanceof String){
            buildString((String) src, sb);
        }
        // Any other number (BigDecimal, BigInteger...) is written as its digits, anything else
        // (Character...) as the string of its text.
        else if(src instanceof Number)
            sb.append(src.toString());
        else
            buildString(src.toString(), sb);
    }

    /**
     * Wraps the text in quotes and escapes only the quote, the backslash and characters below 32;
     * everything else, including '/' and non-ASCII characters, is copied unchanged.
     */
    private static void buildString(String src, StringBuilder sb) {
        sb.append('"');
        final int len = src.length();
        for (int i = 0; i < len; ++i) {
            char c = src.charAt(i);
            switch (c) {
                case '"':
                    sb.append('\\');
                    sb.append('"');
                    break;
                case '\\':
                    sb.append('\\');
                    sb.append('\\');
                    break;
                case '\b':
                    sb.append('\\');
                    sb.append('b');
                    break;
                case '\f':
                    sb.append('\\');
                    sb.append('f');
                    break;
                case '\n':
                    sb.append('\\');
                    sb.append('n');
                    break;
                case '\r':
                    sb.append('\\');
                    sb.append('r');
                    break;
                case '\t':
                    sb.append('\\');
                    sb.append('t');
                    break;
                default:
                    if (c <= 31) {
                        sb.append('\\');
                        sb.append('u');
                        sb.append('0');
                        sb.append('0');
                        sb.append(HEX.upChars[(c>>4)&15]);
                        sb.append(HEX.upChars[c&15]);
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        sb.append('"');
    }

    /**
     * Each key goes through buildString, so keys must be non-null Strings or a ClassCastException
     * or NullPointerException follows. Entries come out in the map's own iteration order, with a
     * comma before each entry but the first.
     */
    private static void buildMap(Map<String, Object> src, StringBuilder sb) {
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> entry : src.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            buildString(entry.getKey(), sb);
            sb.append(':');
            build(entry.getValue(), sb);
        }
        sb.append('}');
    }

    private static void buildList(List<Object> src, StringBuilder sb) {
        sb.append('[');
        boolean first = true;
        for (Object value : src) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            build(value, sb);
        }
        sb.append(']');
    }

    /**
     * Tokenizer and parser share state: c is the lookahead character, token the kind of the
     * current token and tokenValue its text. Kinds are the punctuation character itself, '"' for a
     * string, '0' for an integer, 'e' for a number holding '.', 'e' or 'E', and 'n', 't' or 'f'
     * for a word; '\0' marks end of input.
     */
    private static final class Parser {
        private String src;

        /**
         * Position of the next character to read; c already holds the one before it.
         */
        private int index;

        private char c;

        private char token;

        /**
         * Only string, number and word tokens set this; punctuation leaves the earlier value in
         * place, which parseObject relies on.
         */
        private String tokenValue;

        Parser(String src) {
            this.src = src;
            index = 0;
            // Seeding c with a space makes the first skipWhiteSpace call fetch the first real
            // character.
            c = ' ';
            token = ' ';
            getNextToken();
        }

        static void check(boolean result) {
            if (!result)
                throw new InputMismatchException("JSON conversion error");
        }

        private char currentChar() {
            return c;
        }

        /**
         * Every parse step reads the token through here, so input ending inside a value fails with
         * InputMismatchException.
         */
        private char currentToken() {
            check(token != '\0');
            return token;
        }

        /**
         * Once past the end, c stays '\0'; a NUL character within the text is likewise taken as
         * the end.
         */
        private void getNextChar() {
            if (index >= src.length())
                c = '\0';
            else
                c = src.charAt(index++);
        }

        /**
         * Collects a run of digits, signs, '.' and exponent letters without checking their order,
         * and marks the token 'e' if any '.', 'e' or 'E' appears: "-12" stays '0' but "1e3"
         * becomes 'e'.
         */
        private void readNumber() {
            token = '0';
            StringBuilder sb = new StringBuilder();
            while(true) {
                char c = currentChar();
                if ((c >= '0' && c <= '9') || c == '.' || c == 'E' || c == 'e' || c == '+' || c == '-') {
                    if (c == '.' || c == 'E' || c == 'e')
                        token = 'e';
                    sb.append(c);
                    getNextChar();
                } else
                    break;
            }
            tokenValue = sb.toString();
        }

        /**
         * Character.isWhitespace accepts more characters than JSON's space, tab, CR and LF.
         * Reaching the end also sets token to '\0'.
         */
        private void skipWhiteSpace() {
            while(true) {
                char c = currentChar();
                if (c == '\0') {
                    token = '\0';
                    break;
                }
                else if(!Character.isWhitespace(c))
                    break;
                getNextChar();
            }
        }

        /**
         * Stops on the line break without consuming it; the next whitespace skip in getNextToken
         * removes it.
         */
        private void skipLineComment() {
            while(true) {
                char c = currentChar();
                if (c == '\0') {
                    token = '\0';
                    break;
                }
                else if(c == '\n' || c == '\r')
                    break;
                getNextChar();
            }
        }

        private void skipBlockComment() {
            getNextChar();
            while(true) {
                char c = currentChar();
                if (c == '\0') {
                    token = '\0';
                    break;
                }
                else if(c == '*') {
                    getNextChar();
                    // Only a '*' followed by '/' ends the comment; the character after any other
                    // '*' is looked at again, so "**/" ends it too.
                    if (currentChar() == '/') {
                        getNextChar();
                        break;
                    }
                    continue;
                }
                getNextChar();
            }
        }

        /**
         * A '/' followed by anything but '*' or '/' fails the check.
         */
        private void skipComment() {
            check(currentChar() == '/');
            getNextChar();
            if (currentChar() == '*')
                skipBlockComment();
            else {
                check(currentChar() == '/');
                skipLineComment();
            }
        }

        /**
         * Reads only lowercase ASCII letters, so "nullx" becomes the word "nullx" and is rejected
         * later, while "null1" gives "null" then a number token.
         */
        private void readTokenValue() {
            StringBuilder sb = new StringBuilder();
            while(true) {
                char c = currentChar();
                if (c == '\0') {
                    tokenValue = sb.toString();
                    return;
                } else if (c >= 'a' && c <= 'z') {
                    sb.append(c);
                    getNextChar();
                } else {
                    tokenValue = sb.toString();
                    return;
                }
            }
        }

        private void readString() {
            StringBuilder sb = new StringBuilder();
                getNextChar();
            while(currentChar() != '\"') {
                // end of input before the closing quote
                check(currentChar() != '\0');
                char c = currentChar();
                getNextChar();
                if (c == '\\') {
                    c = currentChar();
                    getNextChar();
                    switch (c) {
                        // Besides JSON's own escapes, an escaped single quote is also accepted.
                        case '\'':
                        case '\\':
                        case '/':
                        case '\"':
                            break;
                        case 'b':
                            c = '\b';
                            break;
                        case 'f':
                            c = '\f';
                            break;
                        case 'n':
                            c = '\n';
                            break;
                        case 'r':
                            c = '\r';
                            break;
                        case 't':
                            c = '\t';
                            break;
                        case 'u':
                            int x1 = HEX.from(currentChar());
                            getNextChar();
                            int x2 = HEX.from(currentChar());
                            getNextChar();
                            int x3 = HEX.from(currentChar());
                            getNextChar();
                            int x4 = HEX.from(currentChar());
                            getNextChar();
                            // The four values from HEX.from are packed at 12, 8, 4 and 0 bits,
                            // first digit highest, into one UTF-16 char.
                            c = (char)(x1 << 12 | x2 << 8 | x3 << 4 | x4);
                            break;
                        default:
                            // Any other escaped character, including end of input right after a
                            // backslash, fails.
                            check(false);
                            break;
                    }
                }
                sb.append(c);
            }
            tokenValue = sb.toString();
            getNextChar();
        }

        /**
         * Loops only to skip comments: each pass skips whitespace and a comment sends control
         * round again. The token is first set to the current character, which stays the kind for
         * punctuation and words while readNumber overwrites it. Punctuation and unknown characters
         * are consumed one at a time, so an unknown character becomes a token that parseAny
         * rejects.
         */
        private void getNextToken() {
            while(true) {
                skipWhiteSpace();
                if (currentChar() == '/')
                    skipComment();
                else
                {
                    token = currentChar();
                    if (currentChar() >= '0' && currentChar() <= '9') {
                        readNumber();
                        return;
                    }
                    switch (currentChar()) {
                        case '\"':
                            readString();
                            return;
                        case 'e':
                        case '+':
                        case '-':
                        case '.':
                        case 'E':
                            readNumber();
                            return;
                        case 'n':
                        case 't':
                        case 'f':
                            readTokenValue();
                            return;
                        default:
                            getNextChar();
                            break;
                    }
                    return;
                }
            }

        }

        /**
         * Chooses the value parser from the token kind; each parser consumes its own tokens and
         * leaves the following token current.
         */
        Object parseAny() {
            char token = currentToken();
            Object value;
            switch (token) {
                case '[':
                    value = parseArray();
                    break;
                case '{':
                    value = parseObject();
                    break;
                case '\"':
                    value = parseString();
                    break;
                case '0':
                case 'e':
                    value = parseNumber();
                    break;
                case 'n':
                    value = parseNull();
                    break;
                case 'f':
                case 't':
                    value = parseBoolean();
                    break;
                default:
                    check(false);
                    value = null;
                    break;
            }
            return value;
        }

        /**
         * Checking for ']' again after a comma lets a trailing comma pass, so "[1,]" gives a
         * one-element list, while "[,]" fails in parseAny.
         */
        private ArrayList<Object> parseArray() {
            ArrayList<Object> array = new ArrayList<>();
            getNextToken();
            while(true) {
                if (currentToken() == ']') {
                    getNextToken();
                    break;
                }
                Object any = parseAny();
                array.add(any);
                if (currentToken() == ']') {
                    getNextToken();
                    break;
                }
                check(currentToken() == ',');
                getNextToken();
            }
            return array;
        }

        /**
         * A duplicate key keeps its last value, and key order is lost in the HashMap. A trailing
         * comma is accepted as in parseArray.
         */
        Map<String, Object> parseObject() {
            Map<String, Object> map = new HashMap<>();
            getNextToken();
            while(true) {
                if (currentToken() == '}') {
                    getNextToken();
                    break;
                }
                check(currentToken() == '\"');
                getNextToken();

                // tokenValue still holds the key, because the ':' token read just now is
                // punctuation and does not replace it.
                String key = tokenValue;
                check(currentToken() == ':');
                getNextToken();

                Object any = parseAny();
                map.put(key, any);
                if (currentToken() == '}') {
                    getNextToken();
                    break;
                }
                check(currentToken() == ',');
                getNextToken();
            }
            return map;
        }

        private String parseString() {
            String result = tokenValue;
            getNextToken();
            return result;
        }

        private Boolean parseBoolean() {
            // The token kind picks the expected word, so "tru" or "fase" fails the check.
            boolean result = (currentToken() == 't');
            check(tokenValue.equals(result ? "true" : "false"));
            getNextToken();
            return result;
        }

        private Object parseNull() {
            check(tokenValue.equals("null"));
            getNextToken();
            return null;
        }

        private Object parseNumber() {
            // Malformed text such as "1-2", or an integer beyond the long range, makes
            // Long.valueOf or Double.valueOf throw NumberFormatException rather than
            // InputMismatchException.
            boolean flt = (currentToken() == 'e');
            Object result;
            if(flt)
                result = Double.valueOf(tokenValue);
            else
                result = Long.valueOf(tokenValue);
            getNextToken();
            return result;
        }

    }
}
