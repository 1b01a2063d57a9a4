/*
 * Builds MainActivity with an App subclass that points the engine at a "menu.json" menu file
 * during configuration and records each message as "id message". The activity is then started
 * through Start. The test checks the first menu item's laid-out bounds, and that only a tap inside
 * that item sends message 1 "Play".
 */
package com.bririmex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bririmex.invasion.App;
import com.bririmex.invasion.MainActivity;
import com.bririmex.invasion.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import unnamed.AsgardEngine;
import unnamed.Bounds;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuFileTest {

    @Test
    public void menuFileIsLoadedLaidOutAndItsItemSendsItsMessage() {
        List<String> messages = new ArrayList<>();
        // The controller is swapped in before Start.start runs the activity, so the engine calls
        // these overridden callbacks.
        ActivityController<MainActivity> built = Robolectric.buildActivity(MainActivity.class);
        built.get().controller = new App() {
            @Override
            public void onConfigure() {
                super.onConfigure();
                // The menu file is set after the base configuration has run.
                AsgardEngine.instance.menuFile = "menu.json";
            }

            @Override
            public void onMessage(int id, String message) {
                messages.add(id + " " + message);
            }
        };
        Start s = new Start();
        s.start(built);
        AsgardEngine engine = AsgardEngine.instance;

        assertNotNull(engine.menuView);
        Bounds item = engine.menuView.bounds[0];
        assertEquals(144, item.x);
        assertEquals(192, item.width);
        // The item's x and width come out as fixed pixels, while its top sits at 45 percent of the
        // render height.
        assertEquals(engine.getRenderHeight() * 45 / 100, item.y);
        s.tap(item.x + item.width / 2, item.y + item.height / 2);
        assertEquals("[1 Play]", messages.toString());
        // A tap 100 pixels past the item's right edge hits nothing, so the list keeps its single
        // message.
        s.tap(item.x + item.width + 100, item.y + item.height / 2);
        assertEquals(1, messages.size());
    }
}
