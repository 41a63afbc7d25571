/*
 * Represents a media type such as "text/html; charset=utf-8" as a type, a subtype, their joined
 * fullType and a list of Parameter name/value pairs. parse builds one from header text. matches
 * tests it against a pattern that may use "*" wildcards. withCharset returns a copy with an added
 * charset parameter, and toString writes the value back, quoting parameter values where needed.
 * Type and subtype compare ignoring case in equals and hashCode, while the parameter lists compare
 * with List equals.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class MediaType {
    /**
     * Used as a pattern in matches, it accepts every type: its type and subtype are "*" and it has
     * no parameters.
     */
    public static final MediaType WILDCARD = new MediaType("*", "*", Collections.EMPTY_LIST);
    public final String fullType;
    public final List parameters;
    /**
     * type and subtype are assigned only after the two-argument constructor returns, so they stay
     * null on objects built through that constructor alone. matches, equals, hashCode and
     * withCharset all read them.
     */
    public String subtype;
    public String type;

    public MediaType(String type, String subtype, List parameters) {
        // fullType here is type + "/" + subtype; for example, ("text", "html") gives "text/html".
        this(new StringBuilder(type).append('/').append(subtype).toString(), parameters);
        this.type = type;
        this.subtype = subtype;
    }

    public final boolean matches(MediaType mediaType) {
        mediaType.getClass();
        String otherSubtype = mediaType.subtype;
        String otherType = mediaType.type;
        if (!Checks.areEqual(otherType, "*")) {
            if (!StringPrefixes.equalsIgnoreCase(otherType, this.type)) {
                return false;
            }
        }
        if (!Checks.areEqual(otherSubtype, "*")) {
            if (!StringPrefixes.equalsIgnoreCase(otherSubtype, this.subtype)) {
                return false;
            }
        }
        Iterator it = mediaType.parameters.iterator();
        while (it.hasNext()) {
            Parameter parameter = (Parameter) it.next();
            String name = parameter.name;
            String value = parameter.value;
            // A parameter with "*" for both name and value accepts anything.
            if (Checks.areEqual(name, "*")) {
                if (Checks.areEqual(value, "*")) {
                    continue;
                }
                // a wildcard name matches when any own parameter has the value
                boolean found = false;
                List list = this.parameters;
                if (list == null || !list.isEmpty()) {
                    Iterator ownIt = list.iterator();
                    while (ownIt.hasNext()) {
                        if (StringPrefixes.equalsIgnoreCase(((Parameter) ownIt.next()).value, value)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    return false;
                }
            } else {
                // For a named parameter, a "*" value only requires this type to have that
                // parameter. Any other value must equal this type's value for that name, ignoring
                // case.
                String ownValue = parameterValue(name);
                if (Checks.areEqual(value, "*")) {
                    if (ownValue == null) {
                        return false;
                    }
                } else if (!StringPrefixes.equalsIgnoreCase(ownValue, value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scans from the front, so the first parameter whose name equals name ignoring case wins.
     * Returns null when no parameter matches or lastIndex is negative.
     */
    public final String parameterValue(String name) {
        name.getClass();
        List list = this.parameters;
        int lastIndex = ListUtils.lastIndex(list);
        if (lastIndex < 0) {
            return null;
        }
        int i = 0;
        while (true) {
            Parameter parameter = (Parameter) list.get(i);
            if (StringPrefixes.equalsIgnoreCase(parameter.name, name)) {
                return parameter.value;
            }
            if (i == lastIndex) {
                return null;
            }
            i++;
        }
    }

    /**
     * Returns this when a charset parameter with the same value, ignoring case, already exists;
     * otherwise returns a copy with charset appended. Example: "text/plain; charset=UTF-8" given
     * "utf-8" returns itself, while given "ISO-8859-1" it becomes "text/plain; charset=UTF-8;
     * charset=ISO-8859-1".
     */
    public final MediaType withCharset(String charset) {
        List list = this.parameters;
        int size = list.size();
        // Lists of size 0, 1 and more take separate paths, but only an existing matching charset
        // ever returns this.
        if (size != 0) {
            if (size != 1) {
                if (!list.isEmpty()) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        Parameter parameter = (Parameter) it.next();
                        if (StringPrefixes.equalsIgnoreCase(parameter.name, "charset") && StringPrefixes.equalsIgnoreCase(parameter.value, charset)) {
                            return this;
                        }
                    }
                }
            } else {
                Parameter parameter2 = (Parameter) list.get(0);
                if (StringPrefixes.equalsIgnoreCase(parameter2.name, "charset") && StringPrefixes.equalsIgnoreCase(parameter2.value, charset)) {
                    return this;
                }
            }
        }
        ArrayList withParameter = ListOps.plus(list, new Parameter("charset", charset));
        // The copy keeps type, subtype and fullType and gets a new parameter list, so this object
        // is left unchanged.
        return new MediaType(this.type, this.subtype, this.fullType, withParameter);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof MediaType) {
            MediaType mediaType = (MediaType) obj;
            // Parameters compare with List equals, which depends on order, so the same parameters
            // in a different order make two types unequal.
            if (StringPrefixes.equalsIgnoreCase(this.type, mediaType.type) && StringPrefixes.equalsIgnoreCase(this.subtype, mediaType.subtype) && Checks.areEqual(this.parameters, mediaType.parameters)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Lower-casing under Locale.ROOT makes "TEXT" and "text" hash alike, in line with the
        // case-ignoring type comparison in equals.
        Locale locale = Locale.ROOT;
        String lowerType = this.type.toLowerCase(locale);
        lowerType.getClass();
        int typeHash = lowerType.hashCode();
        String lowerSubtype = this.subtype.toLowerCase(locale);
        lowerSubtype.getClass();
        // Combines the hashes as subtypeHash + 32 * typeHash; the parameter list's hash times 31
        // is added next.
        int combined = lowerSubtype.hashCode() + typeHash * 31 + typeHash;
        return this.parameters.hashCode() * 31 + combined;
    }

    @Override
    public final String toString() {
        List list = this.parameters;
        if (list.isEmpty()) {
            return this.fullType;
        }
        // Presizes the builder. Each parameter adds its name, its value and 3 more characters for
        // "; " and "="; quoting can still make the result longer.
        int length = this.fullType.length();
        int extra = 0;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Parameter parameter = (Parameter) it.next();
            extra += parameter.value.length() + parameter.name.length() + 3;
        }
        StringBuilder sb = new StringBuilder(length + extra);
        sb.append(this.fullType);
        int lastIndex = list.size() - 1;
        if (lastIndex >= 0) {
            int i = 0;
            while (true) {
                Parameter parameter = (Parameter) list.get(i);
                sb.append("; ");
                sb.append(parameter.name);
                sb.append("=");
                String value = parameter.value;
                // An empty value is always quoted and is written as a pair of double quotes.
                boolean quote = value.length() == 0;
                if (!quote) {
                    // a quoted value whose inner quotes are all escaped is written as is
                    boolean alreadyQuoted = false;
                    if (value.length() >= 2) {
                        if (value.length() == 0) {
                            throw new NoSuchElementException("Char sequence is empty.");
                        }
                        if (value.charAt(0) == '"' && StringUtils.lastChar(value) == '"') {
                            alreadyQuoted = true;
                            int index = 1;
                            do {
                                // Searches from index 1 for the next quote. Reaching the closing
                                // quote at the last index ends the scan with alreadyQuoted still
                                // true. Example: the text "a\"b", quotes included, finds an inner
                                // quote after one backslash, which is odd, so the scan reaches the
                                // end and the value is written unchanged. The text "a"b" finds an
                                // inner quote after no backslash and goes on to the separator
                                // check.
                                index = StringUtils.indexOf$default(value, '"', index, 4);
                                if (index == value.length() - 1) {
                                    break;
                                }
                                int backslashes = 0;
                                for (int j = index - 1; value.charAt(j) == '\\'; j--) {
                                    backslashes++;
                                }
                                // An even count of preceding backslashes, zero included, means the
                                // quote is not escaped.
                                if (backslashes % 2 == 0) {
                                    alreadyQuoted = false;
                                    break;
                                }
                                index++;
                            } while (index < value.length());
                        }
                    }
                    if (!alreadyQuoted) {
                        int valueLength = value.length();
                        for (int j = 0; j < valueLength; j++) {
                            // Any character found in HttpTokens.SEPARATORS forces the value into
                            // quotes.
                            if (HttpTokens.SEPARATORS.contains(value.charAt(j))) {
                                quote = true;
                                break;
                            }
                        }
                    }
                }
                // Quoting escapes tab, newline and carriage return as \t, \n and \r, and puts a
                // backslash before a quote or a backslash. For example, x"y is written as "x\"y".
                if (quote) {
                    StringBuilder quoted = new StringBuilder("\"");
                    int valueLength = value.length();
                    for (int j = 0; j < valueLength; j++) {
                        char c = value.charAt(j);
                        if (c == '\t') {
                            quoted.append("\\t");
                        } else if (c == '\n') {
                            quoted.append("\\n");
                        } else if (c == '\r') {
                            quoted.append("\\r");
                        } else if (c == '"') {
                            quoted.append("\\\"");
                        } else if (c == '\\') {
                            quoted.append("\\\\");
                        } else {
                            quoted.append(c);
                        }
                    }
                    sb.append(quoted.append("\"").toString());
                } else {
                    sb.append(value);
                }
                if (i == lastIndex) {
                    break;
                }
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Base constructor: throws NullPointerException on null parameters and sets neither type nor
     * subtype.
     */
    public MediaType(String fullType, List parameters) {
        parameters.getClass();
        this.fullType = fullType;
        this.parameters = parameters;
    }

    /**
     * Lets withCharset reuse an existing fullType instead of rebuilding it from type and subtype.
     */
    public MediaType(String type, String subtype, String fullType, ArrayList parameters) {
        this(fullType, parameters);
        this.type = type;
        this.subtype = subtype;
    }

    /**
     * Parses "type/subtype; name=value; ...", or returns null when there is no '/'. Quotes around a
     * parameter value are removed.
     */
    public static MediaType parse(String value) {
        // Example: "text/html; charset=\"utf-8\"; level" gives type text, subtype html, and the
        // parameters charset=utf-8 and level, whose value is empty.
        String[] parts = value.split(";");
        String full = parts[0].trim();
        int slash = full.indexOf('/');
        if (slash < 0) {
            return null;
        }
        ArrayList list = new ArrayList();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            String name = (eq < 0 ? parts[i] : parts[i].substring(0, eq)).trim();
            String v = eq < 0 ? "" : parts[i].substring(eq + 1).trim();
            if (v.length() >= 2 && v.charAt(0) == '"' && StringUtils.lastChar(v) == '"') {
                v = v.substring(1, v.length() - 1);
            }
            // Segments with an empty name, such as the empty one in "a/b;;c=d" or "=x", are
            // dropped.
            if (!name.isEmpty()) {
                list.add(new Parameter(name, v));
            }
        }
        // Type and subtype are trimmed separately, so "text / html" gives text and html.
        return new MediaType(full.substring(0, slash).trim(), full.substring(slash + 1).trim(), list);
    }
}
