/*
 * Builds a tree of Node objects from JSON-like text by splitting it at the commas and colons that
 * sit one bracket deep and outside quotes, then calling parse again on each piece. parse chooses
 * by the first character only: '{' goes to parseMap, '[' goes to parseList, and anything else
 * stays raw text, so numbers are not converted and quotes are not stripped. parseCompact removes
 * spaces and line breaks first. Node then reads keys and list items with defaults supplied by the
 * caller instead of nulls.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class JsonNodeParser {

    /**
     * value holds the whole input for every type, and an empty string stays an ASVALUE with an
     * empty value; a null input throws NullPointerException at length().
     */
    public Node parse(String jsonString) {
        Node node = new Node();
        node.type = NodeType.ASVALUE;
        node.value = jsonString;
        if (jsonString.length() > 0) {
            if (jsonString.charAt(0) == '{') {
                node.map = parseMap(jsonString);
                node.type = NodeType.ASMAP;
            } else if (jsonString.charAt(0) == '[') {
                node.list = parseList(jsonString);
                node.type = NodeType.ASLIST;
            }
        }
        return node;
    }

    /**
     * Drops every space, CR and LF, including those inside quoted strings, so "a b" becomes "ab";
     * tabs are kept.
     */
    public Node parseCompact(String jsonString) {
        String compact = "";
        for (int i = 0; i < jsonString.length(); i++) {
            if (jsonString.charAt(i) != '\n' && jsonString.charAt(i) != '\r' && jsonString.charAt(i) != ' ') {
                compact += jsonString.charAt(i);
            }
        }

        return parse(compact);
    }

    /**
     * Example: {"a":1,"b":{"c":2}} yields the keys "a" and "b" with their quote characters kept,
     * because a quote toggles inString but is still appended, and their values are parsed from 1
     * and {"c":2}. An entry with an empty key or value is dropped, and a repeated key keeps its
     * last value.
     */
    public Map<String, Node> parseMap(String jsonString) {
        Map<String, Node> result = new HashMap<>();

        String str = "";
        String key = "";
        // brInner tracks bracket depth; only commas and the first colon at depth 1 split entries,
        // and none inside a quoted string counts
        int brInner = 0;
        boolean isKey = true;
        boolean inString = false;

        for (int i = 0; i < jsonString.length(); i++) {
            boolean ch = true;
            if (jsonString.charAt(i) == '"') {
                inString = !inString;
            } else if (inString) {
                ch = true;
            } else if (jsonString.charAt(i) == ',' && brInner == 1) {
                ch = false;
                if (key.length() > 0 && str.length() > 0) {
                    result.put(key, parse(str));
                }
                key = "";
                str = "";
                isKey = true;
            } else if (jsonString.charAt(i) == '{' || jsonString.charAt(i) == '[') {
                // The opening bracket at depth 0 is not copied, while deeper brackets are copied,
                // so a nested object or list reaches parse whole.
                ch = brInner != 0;
                brInner++;
            } else if (jsonString.charAt(i) == '}' || jsonString.charAt(i) == ']') {
                ch = true;
                brInner--;
                // The scan stops on the outer closing bracket before appending it, and any text
                // after that bracket is ignored.
                if (brInner == 0)
                    break;
            } else if (jsonString.charAt(i) == ':' && isKey) {
                isKey = false;
                ch = false;
            }

            if (ch) {
                if (isKey) {
                    key += jsonString.charAt(i);
                } else {
                    str += jsonString.charAt(i);
                }
            }
        }

        // Flushes the last entry, which has no trailing comma.
        if (key.length() > 0 && str.length() > 0) {
            result.put(key, parse(str));
        }

        return result;
    }

    /**
     * Uses the same scan as parseMap without keys: [1,[2,3]] yields a value node 1 and a list node
     * parsed from [2,3]. Empty elements, as in [1,,2], are skipped.
     */
    public ObjectList<Node> parseList(String jsonString) {
        ObjectList<Node> result = new ObjectList<>(Node.class);
        String str = "";

        // brInner tracks bracket depth; only commas at depth 1 outside a quoted string split
        // elements
        int brInner = 0;
        boolean inString = false;
        for (int i = 0; i < jsonString.length(); i++) {
            boolean ch = true;
            if (jsonString.charAt(i) == '"') {
                inString = !inString;
            } else if (inString) {
                ch = true;
            } else if (jsonString.charAt(i) == ',' && brInner == 1) {
                ch = false;
                if (str.length() > 0) {
                    result.add(parse(str));
                }
                str = "";
            } else if (jsonString.charAt(i) == '{' || jsonString.charAt(i) == '[') {
                ch = brInner != 0;
                brInner++;
            } else if (jsonString.charAt(i) == '}' || jsonString.charAt(i) == ']') {
                ch = true;
                brInner--;
                if (brInner == 0)
                    break;
            }

            if (ch) {
                str += jsonString.charAt(i);
            }
        }

        if (str.length() > 0) {
            result.add(parse(str));
        }

        return result;
    }

    /**
     * An inner, non-static class, so each Node is created through a parser instance; list and map
     * start empty and are never null, whatever the type.
     */
    public class Node {
        public NodeType type;
        public String value;
        public ObjectList<Node> list = new ObjectList<>(Node.class);
        public Map<String, Node> map = new HashMap<>();

        /**
         * The key must match exactly, quotes included, as parseMap stored it. Integer.parseInt
         * throws NumberFormatException when the value is not plain integer text, so 5 works but a
         * quoted "5" fails.
         */
        public int getInt(String path, int defaultValue) {
            if (map.containsKey(path) && map.get(path).isValue()) {
                return Integer.parseInt(map.get(path).value);
            }
            return defaultValue;
        }

        public boolean hasKey(String path) {
            return map.containsKey(path);
        }

        /**
         * Returns the stored text as it is, so a JSON string value comes back wrapped in its quote
         * characters; a key that holds a list or map gives defaultValue.
         */
        public String getString(String path, String defaultValue) {
            if (map.containsKey(path) && map.get(path).isValue()) {
                return map.get(path).value;
            }
            return defaultValue;
        }

        public int size() {
            return list.size;
        }

        public boolean isValue() {
            return type == NodeType.ASVALUE;
        }

        public boolean isList() {
            return type == NodeType.ASLIST;
        }

        public boolean isMap() {
            return type == NodeType.ASMAP;
        }

        /**
         * The bounds check uses size(), the size field of the ObjectList, so slots of items beyond
         * that count are never read.
         */
        public String getStringAt(int index, String defaultValue) {
            if (isList() && index >= 0 && index < size() && list.items[index].isValue()) {
                return list.items[index].value;
            }
            return defaultValue;
        }

        public String getNestedString(int index, String key, String defaultValue) {
            if (isList() && index >= 0 && index < size() && list.items[index].isMap()) {
                return list.items[index].getString(key, defaultValue);
            }
            return defaultValue;
        }

        public int getIntAt(int index, String key, int defaultValue) {
            if (isList() && index >= 0 && index < size() && list.items[index].isMap()) {
                return list.items[index].getInt(key, defaultValue);
            }
            return defaultValue;
        }

        /**
         * True only when the stored value is true; a missing key or any other value gives false.
         */
        public boolean getBoolAt(int index, String key) {
            if (isList() && index >= 0 && index < size() && list.items[index].isMap()) {
                // Compares with unquoted true, so a JSON literal true matches, while the string
                // "true", stored with its quotes, does not.
                return "true".equals(list.items[index].getString(key, ""));
            }
            return false;
        }
    }

    public enum NodeType {
        ASVALUE,
        ASLIST,
        ASMAP
    }
}
