/*
 * Builds a menu from JSON, scales each item's percentages to pixels, tracks the item under the
 * finger, draws the items as filled boxes with text and sends a message for a released item. load
 * must come before setSize, and setSize before touches, since the boxes are zero-sized until then.
 */
package unnamed;

/**
 * A menu read from a JSON file: {"items":[{"id":1,"text":"Play","x":10,"y":40,"w":80,"h":10}]},
 * positions and sizes in percent of the view. A released item sends its id and text to the game
 * as a message.
 */
public class MenuView {
    public JsonNodeParser.Node items;
    public Bounds[] bounds = new Bounds[0];
    public int pressed = -1;

    public void load(String json) {
        JsonNodeParser.Node root = new JsonNodeParser().parseCompact(json);
        // Keys in the parsed map keep their quotes, so every lookup here uses quoted names.
        items = root.map.get("\"items\"");
        if (items == null) {
            // With no items key the menu becomes an empty list, so every loop below runs zero
            // times.
            items = new JsonNodeParser().parse("[]");
        }
        bounds = new Bounds[items.size()];
        for (int i = 0; i < bounds.length; i++) {
            bounds[i] = new Bounds();
        }
    }

    public void setSize(int width, int height) {
        for (int i = 0; i < bounds.length; i++) {
            // Integer maths truncates: x of 10 on a 480-pixel width gives 10 * 480 / 100 = 48.
            bounds[i].x = items.getIntAt(i, "\"x\"", 0) * width / 100;
            bounds[i].y = items.getIntAt(i, "\"y\"", 0) * height / 100;
            bounds[i].width = items.getIntAt(i, "\"w\"", 0) * width / 100;
            bounds[i].height = items.getIntAt(i, "\"h\"", 0) * height / 100;
        }
    }

    public void onTouch(int x, int y) {
        pressed = -1;
        // The loop does not stop at a hit, so with overlapping boxes the last matching item is
        // chosen.
        for (int i = 0; i < bounds.length; i++) {
            if (bounds[i].contains(x, y)) {
                pressed = i;
            }
        }
    }

    public void onRelease() {
        if (pressed >= 0) {
            String text = items.getNestedString(pressed, "\"text\"", "\"\"");
            // The id falls back to the item's index when missing; quotes are stripped from the
            // text.
            AsgardEngine.instance.sendMessage(items.getIntAt(pressed, "\"id\"", pressed), text.replace("\"", ""));
        }
        pressed = -1;
    }

    /**
     * Items have no animation, so there is nothing to advance between frames.
     */
    public void update() {
    }

    public void draw() {
        AsgardEngine engine = AsgardEngine.instance;
        for (int i = 0; i < bounds.length; i++) {
            if (i == pressed) {
                // The pressed item gets a lighter blue than the others.
                engine.setColorRgb(0.2F, 0.4F, 0.9F);
            } else {
                engine.setColorRgb(0.1F, 0.2F, 0.5F);
            }
            engine.fillRect(bounds[i].x, bounds[i].y, bounds[i].width, bounds[i].height);
            engine.setColorRgb(1.0F, 1.0F, 1.0F);
            engine.drawText(items.getNestedString(i, "\"text\"", "").replace("\"", ""), bounds[i]);
        }
        // Resets the colour so later drawing is not tinted white.
        engine.resetColor();
    }
}
