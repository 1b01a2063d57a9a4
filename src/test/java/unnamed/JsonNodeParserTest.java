package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonNodeParserTest {
    private final JsonNodeParser parser = new JsonNodeParser();

    @Test
    public void mapWithNestedListAndMap() {
        JsonNodeParser.Node node = parser.parse("{\"title\":\"Menu\",\"items\":[{\"id\":3,\"on\":0},\"x\"],\"size\":{\"w\":40}}");
        assertTrue(node.isMap());
        assertEquals("\"Menu\"", node.getString("\"title\"", ""));
        JsonNodeParser.Node items = node.map.get("\"items\"");
        assertTrue(items.isList());
        assertEquals(2, items.size());
        assertEquals(3, items.getIntAt(0, "\"id\"", -1));
        assertTrue(items.getBoolAt(0, "\"on\""));
        assertEquals("\"x\"", items.getStringAt(1, ""));
        assertEquals("none", items.getStringAt(0, "none"));
        assertEquals(40, node.map.get("\"size\"").getInt("\"w\"", 0));
    }

    @Test
    public void listOfValues() {
        JsonNodeParser.Node node = parser.parse("[1,2,[3,4],5]");
        assertEquals(4, node.size());
        assertEquals("5", node.getStringAt(3, ""));
        assertEquals(2, node.list.items[2].size());
        assertEquals("4", node.list.items[2].getStringAt(1, ""));
    }

    @Test
    public void bareValue() {
        JsonNodeParser.Node node = parser.parse("42");
        assertTrue(node.isValue());
        assertEquals("42", node.value);
        assertEquals(0, node.size());
    }

    @Test
    public void compactDropsSpacesAndLineBreaks() {
        JsonNodeParser.Node node = parser.parseCompact("{\n  \"name\" : \"big ship\",\r\n  \"hp\" : 7\n}");
        assertEquals("\"bigship\"", node.getString("\"name\"", ""));
        assertEquals(7, node.getInt("\"hp\"", 0));
    }

    @Test
    public void missingKeyGivesDefault() {
        JsonNodeParser.Node node = parser.parse("{\"a\":1}");
        assertFalse(node.hasKey("\"b\""));
        assertFalse(node.hasKey("a"));
        assertEquals(9, node.getInt("\"b\"", 9));
        assertEquals("d", node.getString("\"b\"", "d"));
        assertEquals(-1, node.getIntAt(0, "\"a\"", -1));
    }
}
