/*
 * Starts the app and taps each menu service button. The checks cover the leaderboard intent, the
 * screenshot share through a file provider, the about dialog and its links, the more-games and
 * exit buttons, and the unlock tiers with a purchase through the billing broadcast. Each test
 * reads its results from Robolectric shadows: started activities and intents, broadcasts and their
 * receivers, shown dialogs, and the log. Resource ids in the app package are looked up by name.
 */
package com.bririmex.invasion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bririmex.core.ASAbout;
import com.bririmex.core.ASGetProDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import unnamed.AsgardEngine;
import unnamed.BillingReceiver;
import unnamed.Bounds;

/**
 * The menu's services (jobs 6 to 10), each from its button on the menu of the started app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuServicesTest {


    @Test
    public void leaderboardButtonOpensTheBoardWithTheBestScore() {
        Start s = Start.firstStart("positive");
        App app = s.app();
        assertTrue(app.buttonVisible[5]);
        // Stores 7 as the best score, which button 5 then passes with the leaderboard id in the
        // extras of the started board activity.
        AsgardEngine.instance.setScore(app.leaderboardId, 7);

        s.tapButton(5);
        Intent board = shadowOf(s.controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", board.getAction());
        assertEquals(app.leaderboardId, board.getStringExtra("leaderboardId"));
        assertEquals(7L, board.getLongExtra("score", 0));
    }

    @Test
    public void shareButtonSharesTheScreenshotThroughTheFileProvider() throws Exception {
        Start s = Start.firstStart("positive");
        Bounds b = s.app().buttonRects[8];
        // Sends a raw down and up on the view, then idles 16 ms and draws each frame by hand,
        // because the screenshot is taken and shared inside onDrawFrame.
        View view = s.controller.get().view();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, b.x + 5, b.y + 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, b.x + 5, b.y + 5, 0));
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            s.renderer().onDrawFrame(null);
        }

        // The chooser wraps a PNG ACTION_SEND whose text holds the package name and whose stream
        // URI uses the app's provider authority.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.bririmex.invasion"));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.bririmex.invasion.provider", uri.getAuthority());
        // The shared file is written to the cache's images folder and decodes as a bitmap.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images/screen2share.png");
        byte[] png = Files.readAllBytes(file.toPath());
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
        // A query on the provider URI gives the file's display name and a size that matches the
        // file on disk.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("screen2share.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // Without system sharing the controller gets the file instead of a chooser.
        assertTrue(file.delete());
        // With system sharing off, a tap writes the file again but sends no intent; both shares
        // log a Screenshot_Share analytics event, hence 2.
        AsgardEngine.instance.useSystemShare = false;
        s.tapButton(8);
        s.frames(1);
        assertTrue(file.exists());
        assertTrue(s.intents.isEmpty());
        assertEquals(2, ShadowLog.getLogsForTag("AS Analytics").stream()
                .filter(l -> l.msg.startsWith("event Screenshot_Share")).count());
    }

    @Test
    public void aboutButtonOpensTheAboutDialogAndItsButtons() {
        Start s = Start.firstStart("positive");
        // Button 12 opens ASAbout, and its views are found through ids looked up by name in the
        // app package.
        s.tapButton(12);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof ASAbout && about.isShowing());
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("about_text", "id", "com.bririmex.invasion");
        String text = ((TextView) about.findViewById(id)).getText().toString();
        assertTrue(text, text.startsWith("Version: 1.0 (1_80200d86)\nBuild: 20"));
        int unlock = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("unlock_text", "id", "com.bririmex.invasion");
        TextView consent = (TextView) about.findViewById(unlock);
        assertEquals("Update Ad Consent", consent.getText().toString());
        // The consent label shows, as a consent answer was already given on first start.
        assertTrue(consent.isShown());

        // Each of the three buttons sends one intent: the privacy policy, the developer's store
        // page and the social profile.
        s.press("policy");
        s.press("more_games");
        s.press("twitter");
        assertEquals(3, s.intents.size());
        assertTrue(s.intents.get(0).contains("page=impressum#PrivacyPolicy"));
        assertTrue(s.intents.get(1).contains("https://play.google.com/store/apps/dev?id="));
        assertTrue(s.intents.get(2).contains("https://twitter.com/"));
        s.intents.clear();
        s.press("ok");
        assertFalse(about.isShowing());
    }

    @Test
    public void moreGamesOpensTheStoreAndExitMovesTheTaskToBack() {
        Start s = Start.firstStart("positive");
        // Button 3 opens the developer's page in the store.
        s.tapButton(3);
        assertEquals(1, s.intents.size());
        assertTrue(s.intents.get(0).startsWith("android.intent.action.VIEW https://play.google.com/store/apps/dev?id="));

        // In monkey test mode the exit button does nothing; once the static flag is off again,
        // exit moves the task to the back.
        AsgardEngine.monkeyTestMode = true;
        s.tapButton(10);
        assertFalse(shadowOf(s.controller.get()).isTaskMovedToBack());
        AsgardEngine.monkeyTestMode = false;
        s.tapButton(10);
        assertTrue(shadowOf(s.controller.get()).isTaskMovedToBack());
    }

    @Test
    public void unlockButtonOffersTheTiersAndAPurchaseUnlocks() {
        Start s = Start.firstStart("positive");
        AsgardEngine engine = AsgardEngine.instance;
        assertTrue(engine.canBuyUnlock());
        // The banner flags are set on purpose, so the purchase can be seen clearing them.
        engine.showBanner = true;
        engine.bannerEnabled = true;
        s.tapButton(2);
        Dialog tiers = ShadowDialog.getLatestDialog();
        assertTrue(tiers instanceof ASGetProDialog && tiers.isShowing());
        int price = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("pizzaPrice", "id", "com.bririmex.invasion");
        // The price shown for the pizza tier is read by name from the tiers dialog.
        assertEquals("$9.99", ((TextView) tiers.findViewById(price)).getText().toString());

        // Choosing the cookie tier closes the dialog and starts billing; the store answers with
        // code 1 to BillingReceiver, and the unlock can still be bought.
        s.press("cookie");
        assertFalse(tiers.isShowing());
        // the billing flow ran: the store's "cancelled" answer reached the billing receiver
        Intent cancelled = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("com.android.vending.billing.PURCHASES_UPDATED")).findFirst().get();
        assertEquals(1, cancelled.getIntExtra("RESPONSE_CODE", -1));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(cancelled).stream()
                .anyMatch(r -> r instanceof BillingReceiver));
        assertTrue(engine.canBuyUnlock());

        // A hand-built broadcast with code 0 and a cookie purchase in state 0 unlocks the app
        // after one frame, turns the banner off, and stops button 2 from offering the tiers.
        Intent bought = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        bought.putExtra("RESPONSE_CODE", 0);
        bought.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(java.util.List.of(
                "{\"productId\":\"cookie\",\"purchaseToken\":\"t\",\"purchaseState\":0}")));
        RuntimeEnvironment.getApplication().sendBroadcast(bought);
        s.frames(1);
        assertTrue(engine.isUnlocked());
        assertFalse(engine.canBuyUnlock());
        assertFalse(engine.showBanner);
        assertFalse(engine.bannerEnabled);
        s.tapButton(2);
        assertNull(findGetPro());
    }

    /**
     * Searches every shown dialog rather than only the latest, and returns a tiers dialog only
     * while it is showing.
     */
    static Dialog findGetPro() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ASGetProDialog && d.isShowing()) {
                return d;
            }
        }
        return null;
    }
}
