/*
 * Recursive-descent JSON reader over one string, with a single cursor, position, shared by every
 * method. parseValue dispatches on the next character to parseObject, an inline array loop,
 * parseString, the three literals, or a number scanner. Objects become LinkedHashMap in source
 * order, arrays become ArrayList, and numbers stay as their source text. parseValue reports
 * failure with FAILURE_SENTINEL because null is a legal value, while parseObject and parseString
 * return null. position is not restored after a failure, and parseValue does not check for text
 * after a value.
 */
package io.telrivo.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Hand-rolled JSON reader with sentinel-based failure signaling; numbers are returned as their source text. */
public final class JsonParser {
    /**
     * Compared with == only, so no parsed value can ever be mistaken for it.
     */
    public static final Object FAILURE_SENTINEL = new Object();

    public final String input;
    /**
     * Starts at 0 and only moves forward. Each method reads it and advances it in place.
     */
    public int position;

    public JsonParser(String input) {
        this.input = input;
    }

    /**
     * Advances only on a full match. Input "tru" leaves position unchanged, and parseValue then
     * returns the sentinel.
     */
    public final boolean consumeLiteral(String literal) {
        if (!this.input.startsWith(literal, this.position)) {
            return false;
        }
        this.position = literal.length() + this.position;
        return true;
    }

    /**
     * The cursor must already be on '{', because no whitespace is skipped before it. Any error
     * returns null. A duplicate key overwrites the earlier value but keeps the key's first
     * position in the map.
     */
    public final LinkedHashMap parseObject() {
        if (this.position >= this.input.length() || this.input.charAt(this.position) != '{') {
            return null;
        }
        this.position++;
        skipWhitespace();
        LinkedHashMap map = new LinkedHashMap();
        // "{}" and "{ }" both return an empty map.
        if (this.position < this.input.length() && this.input.charAt(this.position) == '}') {
            this.position++;
            return map;
        }
        while (true) {
            skipWhitespace();
            // Keys must be quoted strings, so {a:1} fails here.
            String key = parseString();
            if (key == null) {
                return null;
            }
            skipWhitespace();
            if (this.position >= this.input.length() || this.input.charAt(this.position) != ':') {
                return null;
            }
            this.position++;
            Object value = parseValue();
            if (value == FAILURE_SENTINEL) {
                return null;
            }
            map.put(key, value);
            skipWhitespace();
            if (this.position >= this.input.length()) {
                return null;
            }
            char ch = this.input.charAt(this.position);
            if (ch != ',') {
                if (ch != '}') {
                    return null;
                }
                this.position++;
                return map;
            }
            // After a comma the loop expects another key. {"a":1,} therefore fails when
            // parseString meets '}'.
            this.position++;
        }
    }

    /**
     * The cursor must be on the opening quote. On success it returns the unescaped content and
     * leaves position after the closing quote. It returns null for an unterminated string, an
     * unknown escape, bad hex, or a raw control character.
     */
    public final String parseString() {
        if (this.position >= this.input.length() || this.input.charAt(this.position) != '\"') {
            return null;
        }
        this.position++;
        StringBuilder sb = new StringBuilder();
        while (this.position < this.input.length()) {
            char ch = this.input.charAt(this.position++);
            if (ch == '\"') {
                return sb.toString();
            }
            if (ch == '\\') {
                if (this.position >= this.input.length()) {
                    return null;
                }
                char escaped = this.input.charAt(this.position++);
                if (escaped == '\"' || escaped == '/' || escaped == '\\') {
                    sb.append(escaped);
                } else if (escaped == 'b') {
                    sb.append('\b');
                } else if (escaped == 'f') {
                    sb.append('\f');
                } else if (escaped == 'n') {
                    sb.append('\n');
                } else if (escaped == 'r') {
                    sb.append('\r');
                } else if (escaped == 't') {
                    sb.append('\t');
                } else {
                    if (escaped != 'u') {
                        return null;
                    }
                    if (this.position + 4 > this.input.length()) {
                        return null;
                    }
                    String hex = this.input.substring(this.position, this.position + 4);
                    Integer codeUnit = z5.l.A(16, hex);
                    if (codeUnit == null) {
                        return null;
                    }
                    sb.append((char) codeUnit.intValue());
                    this.position += 4;
                }
            } else {
                // Raw characters below space (U+0000 to U+001F) are rejected, so a literal newline
                // inside a string fails.
                if (ch < ' ') {
                    return null;
                }
                sb.append(ch);
            }
        }
        // Reached only when the input ends before a closing quote.
        return null;
    }

    /**
     * Skips whitespace before the value but not after it; callers skip the trailing whitespace
     * themselves.
     */
    public final Object parseValue() {
        skipWhitespace();
        if (this.position >= this.input.length()) {
            return FAILURE_SENTINEL;
        }
        char ch = this.input.charAt(this.position);
        if (ch == '{') {
            // A failed nested object falls through to the sentinel at the end.
            LinkedHashMap map = parseObject();
            if (map != null) {
                return map;
            }
        } else if (ch == '[') {
            // Each item is followed by ',' to continue or ']' to close. Anything else, or running
            // out of input, leaves list null and yields the sentinel. "[1,2]" gives ["1","2"].
            // "[1,]" fails because ']' starts no value.
            ArrayList list = null;
            if (this.position < this.input.length() && this.input.charAt(this.position) == '[') {
                this.position++;
                skipWhitespace();
                ArrayList items = new ArrayList();
                // "[]" and "[ ]" return an empty list.
                if (this.position < this.input.length() && this.input.charAt(this.position) == ']') {
                    this.position++;
                    list = items;
                } else {
                    while (true) {
                        Object item = parseValue();
                        if (item == FAILURE_SENTINEL) {
                            break;
                        }
                        items.add(item);
                        skipWhitespace();
                        if (this.position >= this.input.length()) {
                            break;
                        }
                        char separator = this.input.charAt(this.position);
                        if (separator != ',') {
                            if (separator == ']') {
                                this.position++;
                                list = items;
                            }
                            break;
                        }
                        this.position++;
                    }
                }
            }
            if (list != null) {
                return list;
            }
        } else if (ch == '\"') {
            String string = parseString();
            if (string != null) {
                return string;
            }
        } else if (ch == 't') {
            if (consumeLiteral("true")) {
                return Boolean.TRUE;
            }
        } else if (ch == 'f') {
            if (consumeLiteral("false")) {
                return Boolean.FALSE;
            }
        } else if (ch == 'n') {
            // JSON null becomes Java null, which is why failure needs the separate sentinel.
            if (consumeLiteral("null")) {
                return null;
            }
        } else if (ch == '-' || (ch >= '0' && ch < ':')) {
            int start = this.position;
            if (this.input.charAt(start) == '-') {
                this.position++;
            }
            // After an optional '-' there must be a digit, so "-" or "-x" yields the sentinel. A
            // leading '0' consumes only that digit: "012" returns "0" and leaves "12", which then
            // fails as a separator inside an object or array.
            if (this.position < this.input.length() && (ch = this.input.charAt(this.position)) >= '0' && ch < ':') {
                if (this.input.charAt(this.position) == '0') {
                    this.position++;
                } else {
                    while (this.position < this.input.length() && (ch = this.input.charAt(this.position)) >= '0' && ch < ':') {
                        this.position++;
                    }
                }
                // A fraction needs at least one digit, so "1." fails.
                if (this.position < this.input.length() && this.input.charAt(this.position) == '.') {
                    this.position++;
                    if (this.position >= this.input.length() || (ch = this.input.charAt(this.position)) < '0' || ch >= ':') {
                        return FAILURE_SENTINEL;
                    }
                    while (this.position < this.input.length() && (ch = this.input.charAt(this.position)) >= '0' && ch < ':') {
                        this.position++;
                    }
                }
                // end is recorded before any exponent, so without one the substring stops exactly
                // after the integer or fraction part.
                int end = this.position;
                if (end < this.input.length() && (this.input.charAt(end) == 'e' || this.input.charAt(end) == 'E')) {
                    this.position++;
                    if (this.position < this.input.length() && (this.input.charAt(this.position) == '+' || this.input.charAt(this.position) == '-')) {
                        this.position++;
                    }
                    if (this.position < this.input.length() && (ch = this.input.charAt(this.position)) >= '0' && ch < ':') {
                        while (this.position < this.input.length() && (ch = this.input.charAt(this.position)) >= '0' && ch < ':') {
                            this.position++;
                        }
                        // The whole token is returned as text; "-1.5e+3" comes back as "-1.5e+3".
                        return this.input.substring(start, this.position);
                    }
                    // An exponent marker without digits is malformed.
                    return FAILURE_SENTINEL;
                }
                // For example "42" or "-0.25", returned unconverted.
                return this.input.substring(start, end);
            }
        }
        return FAILURE_SENTINEL;
    }

    /**
     * Skips characters that z5.l.f matches against the set of space, tab, CR and LF.
     */
    public final void skipWhitespace() {
        while (this.position < this.input.length() && z5.l.f(this.input.charAt(this.position), " \t\r\n")) {
            this.position++;
        }
    }
}
