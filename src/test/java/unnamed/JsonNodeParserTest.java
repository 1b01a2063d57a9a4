/*
 * Pins down JsonNodeParser's output form: keys and string values keep their quotes, commas inside
 * quoted strings do not split items, and nested maps and lists are reached through map, isList and
 * the indexed getters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonNodeParserTest {
    private final JsonNodeParser parser = new JsonNodeParser();

    @Test
    public void mapWithNestedListAndMap() {
        JsonNodeParser.Node node = parser.parse("{\"title\":\"Menu, main\",\"items\":[{\"id\":3,\"on\":true,\"off\":false},\"x, y\"],\"size\":{\"w\":40}}");
        assertTrue(node.isMap());
        // Keys keep their quotes too, so lookups must pass "title" quoted.
        assertEquals("\"Menu, main\"", node.getString("\"title\"", ""));
        JsonNodeParser.Node items = node.map.get("\"items\"");
        assertTrue(items.isList());
        assertEquals(2, items.size());
        assertEquals(3, items.getIntAt(0, "\"id\"", -1));
        assertTrue(items.getBoolAt(0, "\"on\""));
        assertFalse(items.getBoolAt(0, "\"off\""));
        assertEquals("\"x, y\"", items.getStringAt(1, ""));
        // Index 0 holds a map, not a string, so the given default comes back.
        assertEquals("none", items.getStringAt(0, "none"));
        assertEquals(40, node.map.get("\"size\"").getInt("\"w\"", 0));
    }

    @Test
    public void compactDropsSpacesAndLineBreaks() {
        JsonNodeParser.Node node = parser.parseCompact("{\n  \"name\" : \"big ship\",\r\n  \"hp\" : 7\n}");
        // parseCompact strips spaces even inside quoted strings: "big ship" comes back as
        // "bigship".
        assertEquals("\"bigship\"", node.getString("\"name\"", ""));
        assertEquals(7, node.getInt("\"hp\"", 0));
    }
}
