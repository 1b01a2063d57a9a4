/*
 * Runs a touch game where enemies approach a central planet from 18 evenly spaced directions,
 * drain its energy once they arrive, and explode when touched. The state field selects the page,
 * and setPage rebuilds that page's buttons and HUD texts from the metrics that onResize computes.
 * onDraw calls updateGame on the play and paused pages, but only in play does it move enemies,
 * deduct energy and, when energy reaches 0, run the shrink and explosion phases. onTouch turns a
 * release into an enemy hit or a handleButton action, and saveState and restoreState keep the game
 * in the engine's int store.
 */
package com.bririmex.invasion;

import com.bririmex.core.ASAbout;

import unnamed.AnalyticsListener;
import unnamed.Bounds;
import unnamed.GameCallbacks;
import unnamed.AsgardEngine;
import unnamed.GameTimer;
import unnamed.ImageEntry;
import unnamed.Point;

/**
 * Fields are public and are read and written directly across the callbacks. The arrays of 15 are
 * indexed by button id, and the same id is used in setPage, drawButton and handleButton.
 */
public class App extends GameCallbacks {
   public int width = 0;
   public int height = 0;
   /**
    * Page ids held in state. They are also saved and restored as plain ints, so renumbering them
    * changes how saved games are read back.
    */
   public final int pageMenu = 0;
   public final int pagePlay = 1;
   public final int pagePaused = 2;
   public final int pageLost = 3;
   public final int pageWon = 4;
   public int state = pagePlay;
   public Point gridOrigin = new Point(0, 0);
   public String labels[] = new String[15];
   public boolean buttonVisible[] = new boolean[15];
   public Point touchPoints[] = new Point[15];
   public Bounds buttonRects[] = new Bounds[15];
   /**
    * Only indices 0 to 3 of hudPositions are set by setPage, one per HUD text; drawScore reuses
    * hudPositions[2] for the score value.
    */
   public String hudTexts[] = new String[4];
   public Point hudPositions[] = new Point[15];
   public ImageEntry backgroundImage = new ImageEntry();
   /**
    * 0 while playing, 1 during the planet-shrink animation after energy runs out, and 2 or more
    * during the explosion; onTouch ignores all input while phase is above 0.
    */
   public int phase;
   /**
    * An x of -1 means no press is in progress. onTouch sets it from the first touch sample and
    * resets both points to -1 once the touch ends.
    */
   public Point pressPoint = new Point(-1, -1);
   public Point touchPoint = new Point(-1, -1);
   /**
    * Button under the current touch, or -1. drawButton dims that button, and on release onTouch
    * uses it to choose between an enemy hit and a button action.
    */
   public int selectedIndex = -1;
   public Enemy[] enemies;
   /**
    * One flag per direction slot. nextFreeSlot and restoreState set them; a finished explosion and
    * startGame clear them.
    */
   public boolean[] slotUsed;
   /**
    * Values from -50 to just under 50, derived from the frame time and used as rotation factors by
    * drawExplosion, which reads only the first 40.
    */
   public float wobble[];
   public int enemySize;
   /**
    * Count of active entries at the front of enemies. startGame sets it to 5, and onTouch adds one
    * for every ten points, up to 17.
    */
   public int enemyCount;
   public int offset;
   /**
    * Pixel length of one unit of enemy distance from the center; the screen position of an enemy
    * is its direction times scale times (1 + distance).
    */
   public int scale;
   public Particle[] particles;
   public GameTimer timer = new GameTimer();
   public int score = 0;
   /**
    * Drained by enemies that sit at the planet; reaching 0 starts the losing phases. It is saved
    * as thousandths.
    */
   public float energy = 100f;
   public int highScore = 0;
   /**
    * Full planet radius, one third of the width; updateGame grows the planet to it over the first
    * second of a game.
    */
   public int maxRadius = 0;
   public int centerY;
   public int centerX;
   public float maxEnergy = 100;
   public long phaseStartTime;
   public String leaderboardId = "";

   /**
    * Allocates every enemy and every button slot up front, so later code can index them without
    * null checks; particles are filled in later by onLoad.
    */
   public App() {
      enemies = new Enemy[18];
      slotUsed = new boolean[18];
      wobble = new float[50];
      particles = new Particle[10];
      scale = 1;
      centerX = centerY = 0;
      enemySize = 0;
      maxEnergy = 100f;
      for (int i = 0; i < 18; i++)
         enemies[i] = new Enemy();
      hudTexts[0] = "";
      hudTexts[1] = "";
      hudTexts[2] = "";
      hudTexts[3] = "";
      for (int i = 0; i < 15; i++) {
         labels[i] = "";
         buttonVisible[i] = false;
         touchPoints[i] = new Point();
         buttonRects[i] = new Bounds();
         hudPositions[i] = new Point();
      }
      enemyCount = 0;
   }

   public ImageEntry okImage, cancelImage, backImage, leaderboardImage, playImage, shareImage, exitImage, replayImage,
         menuImage, gameOverImage, leaveImage, moreGamesImage, unlockImage;
   public ImageEntry shipImage, shipExImage, planetImage, planetExImage, laserImage, meteorImage, aboutImage;

   /**
    * One attacker. It travels inward along (dirX, dirY) from startDistance toward 0 at speed units
    * per second, then drains energy until it is hit; hit and update turn a hit into a 600 ms
    * explosion.
    */
   public class Enemy {
      public Bounds bounds = new Bounds();
      public int slot;
      public float dirX;
      public float dirY;
      public float distance;
      public float startDistance;
      public long startTime;
      /**
       * Positive while alive. hit stores -now here, so a later now + life gives the milliseconds
       * since the hit.
       */
      public long life;
      /**
       * Time of the last energy deduction, or 0 before the enemy first reaches the planet.
       */
      public long fireTime;
      public float speed;
      public int difficulty;
      /**
       * Fraction of the 600 ms explosion that has elapsed.
       */
      public float explosion;

      /**
       * Returns the energy to deduct for this call. It is 0 while exploding or approaching, and
       * the elapsed time divided by 500 once at the planet: with fireTime 1000 and now 1250 the
       * loss is 0.5, and fireTime moves to 1250 so the next call counts only newer time.
       */
      public float update(long now) {
         if (this.life <= 0) {
            // With life equal to -hitTime, now + life is the time since the hit, so 300 ms after a
            // hit explosion is 0.5.
            explosion = (now + this.life) / 600.0f;
            // Past 1 it is pinned at 1.1, so it stays above 1 for the respawn test in updateGame.
            if (explosion > 1.0f)
               explosion = 1.1f;
            return 0;
         } else if (this.distance <= 0.1f) {
            // The first call at the planet only records the time, so that call returns 0.
            if (fireTime == 0)
               fireTime = now;
            float loss = (now - fireTime) / 500.0f;
            fireTime = now;
            return loss;
         }
         long time = now - startTime;
         // Distance is recomputed from startTime rather than stepped. With speed 1.01 and 2000 ms
         // elapsed, 4.5 becomes 4.5 - 2.02 = 2.48.
         distance = startDistance - (time * speed * 0.001f);
         if (distance < 0)
            distance = 0;
         return 0;
      }

      public void setBounds(int x, int y, int w, int h) {
         bounds.x = x;
         bounds.y = y;
         bounds.width = w;
         bounds.height = h;
      }

      /**
       * Writes each field as an int under key plus a suffix. Floats are stored as thousandths and
       * truncated, so anything finer than 0.001 is lost.
       */
      public void save(String key) {
         AsgardEngine.instance.saveInt(key + "dirX", (int) (dirX * 1000));
         AsgardEngine.instance.saveInt(key + "dirY", (int) (dirY * 1000));
         AsgardEngine.instance.saveInt(key + "dir", slot);

         AsgardEngine.instance.saveInt(key + "pos", (int) (distance * 1000));
         AsgardEngine.instance.saveInt(key + "startPos", (int) (startDistance * 1000));
         AsgardEngine.instance.saveInt(key + "level", (int) life);
         AsgardEngine.instance.saveInt(key + "startTime", (int) startTime);
         AsgardEngine.instance.saveInt(key + "speed", (int) (speed * 1000));
         AsgardEngine.instance.saveInt(key + "difficult", difficulty);
         AsgardEngine.instance.saveInt(key + "fireTime", (int) fireTime);
         AsgardEngine.instance.saveInt(key + "explosion", (int) (explosion * 1000));
      }

      /**
       * Reads back what save wrote under the same key. The current field value is the default for
       * any missing entry, so an untouched Enemy keeps its zeros.
       */
      public void load(String key) {
         dirX = AsgardEngine.instance.loadInt(key + "dirX", (int) (dirX * 1000)) / 1000f;
         dirY = AsgardEngine.instance.loadInt(key + "dirY", (int) (dirY * 1000)) / 1000f;
         slot = AsgardEngine.instance.loadInt(key + "dir", slot);

         distance = AsgardEngine.instance.loadInt(key + "pos", (int) (distance * 1000)) / 1000f;
         startDistance = AsgardEngine.instance.loadInt(key + "startPos", (int) (startDistance * 1000)) / 1000f;
         life = AsgardEngine.instance.loadInt(key + "level", (int) life);
         startTime = AsgardEngine.instance.loadInt(key + "startTime", (int) startTime);
         speed = AsgardEngine.instance.loadInt(key + "speed", (int) (speed * 1000)) / 1000f;
         difficulty = AsgardEngine.instance.loadInt(key + "difficult", difficulty);
         fireTime = AsgardEngine.instance.loadInt(key + "fireTime", (int) fireTime);
         explosion = AsgardEngine.instance.loadInt(key + "explosion", (int) (explosion * 1000)) / 1000f;
      }

      /**
       * Accepts a point inside the bounds grown by a quarter of the width on every side. The
       * height test uses the same width-based margin, and an enemy that has already been hit never
       * counts again.
       */
      public boolean hit(int x, int y, long now) {
         if (life <= 0)
            return false;
         int w = bounds.width;
         int halfWidth = w / 2;
         // For example, with width 40, halfWidth is 20 and margin is 10, so x from bounds.x - 10 to
         // bounds.x + 50 counts as a hit.
         int margin = halfWidth / 2;
         int dx = x - (bounds.x - margin);
         int dy = y - (bounds.y - margin);
         if (dx < 0 || dx > w + halfWidth)
            return false;
         if (dy < 0 || dy > bounds.height + halfWidth)
            return false;
         // Negative life marks the hit; update and drawEnemy derive the explosion timing from it.
         life = -now;
         return true;
      }

      /**
       * Restarts this enemy in a slot with full life, a speed of 1 plus a hundredth per difficulty
       * level, and a start distance from 4 to just under 6 taken from the frame time.
       */
      public void spawn(int difficulty, long now, int slot, float angle) {
         this.difficulty = difficulty;
         this.life = 100;
         this.slot = slot;

         // For example, difficulty 1 gives a speed of 1.01 units per second.
         this.speed = (difficulty * 0.01f) + 1;
         // A frame time ending in 250 gives 250 / 500 + 4 = 4.5.
         this.distance = (AsgardEngine.getFrameTime() % 1000 / 500.0f) + 4;
         this.startDistance = distance;
         this.startTime = now;
         // The angle is passed straight to cos and sin, so the caller must supply a value in
         // the unit those functions expect.
         this.dirX = AsgardEngine.cos(angle);
         this.dirY = AsgardEngine.sin(angle);
         // A fireTime of 0 makes update treat the first frame at the planet as a starting point
         // only.
         this.fireTime = 0;
         this.explosion = 0;
      }
   }

   /**
    * A background meteor in width-relative coordinates that drifts along its angle and fades; when
    * alpha drops below 0 it is reset.
    */
   public class Particle {
      public float x, y;
      public int angle;
      public float speed;
      public float dirX;
      public float dirY;
      public float decayRate;
      public float alpha;

      public Particle() {
         reset();
         // The constructor overwrites the alpha of 1 set by reset with a random value, so the
         // particles made in the same frame fade out and reset apart.
         alpha = (float) Math.random();
      }

      /**
       * All values derive from the engine frame time. angle is its remainder by 360, and speed
       * (0.1 to 1), decayRate (0.5 to 1) and x and y (0 to 1.5 widths) come from its remainder by
       * 1000.
       */
      public void reset() {
         angle = AsgardEngine.getFrameTime() % 360;
         dirX = AsgardEngine.cos(AsgardEngine.toRadians(angle));
         dirY = AsgardEngine.sin(AsgardEngine.toRadians(angle));
         speed = 0.1f + (AsgardEngine.getFrameTime() % 1000 / 1000.0f) * 0.9f;
         decayRate = 0.5f + (AsgardEngine.getFrameTime() % 1000 / 1000.0f) * 0.5f;
         x = (AsgardEngine.getFrameTime() % 1000 / 1000.0f) * 1.5f;
         y = (AsgardEngine.getFrameTime() % 1000 / 1000.0f) * 1.5f;
         alpha = 1f;
      }

      /**
       * With speed 1 and delta 30 the particle moves 0.01 of the width, and at decayRate 1 it
       * loses 0.003 alpha.
       */
      public void advance(double delta) {
         // Negative deltas are ignored, so a particle never moves backward or regains alpha.
         if (delta < 0)
            return;
         float distance = (float) (speed * delta) / 3000;
         x += dirX * distance;
         y += dirY * distance;
         alpha = (float) (alpha - decayRate * (delta / 1000.0) / 10);
         if (alpha < 0)
            reset();
      }
   }

   @Override
   public void onResize(int width, int height) {
      this.width = width;
      this.height = height;

      // For a screen 600 pixels wide, maxRadius is 200, enemySize 50, scale 100 + 37 = 137, offset
      // 25 and smallPadding 5.
      centerX = width / 2;
      centerY = height / 2;
      maxRadius = width / 3;
      enemySize = maxRadius / 4;
      // Scale adds three quarters of the enemy size of this same resize.
      scale = maxRadius / 2 + (int) (enemySize * 0.75f);
      offset = enemySize / 2;
      smallPadding = offset / 5;
      // offset pulls each enemy sprite back by half its size so it is centered on its computed
      // point; the floor of 2 applies on very small screens.
      if (offset < 2)
         offset = 2;

      // Until the background reports a height of at least 5 the text and panel metrics stay unset;
      // onLoad calls onResize again after loading images.
      if (backgroundImage.getHeight() < 5)
         return;

      textSize = this.height / 40;
      iconSize = this.width / 6;
      // iconSize is a sixth of the width but never more than a seventh of the height.
      int hudTest = this.height / 7;
      if (hudTest < iconSize)
         iconSize = hudTest;

      AsgardEngine.instance.setTextSize(textSize);
      // lineHeight is measured from a sample string at textSize, and padding is 40 percent of it.
      lineHeight = AsgardEngine.instance.measureText("2048").height;
      padding = (int) (lineHeight * 0.4);
      // Panel size is what remains of the height after two text lines, two icon rows and three
      // paddings, capped at the width and then divided by 4.5.
      panelSize = this.height - lineHeight * 2 - iconSize * 2 - padding * 3;
      if (panelSize > this.width)
         panelSize = this.width;
      panelSize = (int) (panelSize / (4 + 0.5));

      gap = (int) (panelSize * 0.05);
      gridOrigin.x = (this.width - 4 * panelSize) / 2;
      gridOrigin.y = lineHeight * 2 + (this.height - lineHeight * 4 - 4 * panelSize) / 2;
      buttonSize = 1;
      // Grows buttonSize one step at a time until the sample text is at least as wide as the panel
      // minus three gaps, then steps back one so the text fits. If that width is 0 or less, the
      // loop body never runs and buttonSize ends at 0.
      for (int maxWidth = panelSize - 3 * gap, textWidth = 0; textWidth < maxWidth; textWidth = AsgardEngine.instance.measureText("4048").width) {
         ++buttonSize;
         AsgardEngine.instance.setTextSize(buttonSize);
      }
      --buttonSize;
      rowSpacing = (int) (buttonSize * 0.3);

      // Scales the background by the larger of the width and height ratios so it covers the whole
      // view, then centers it; edges may extend past the screen.
      double ratio = AsgardEngine.instance.getViewWidth() / (double) backgroundImage.getWidth();
      double heightRatio = AsgardEngine.instance.getRenderHeight() / (double) backgroundImage.getHeight();
      if (heightRatio > ratio)
         ratio = heightRatio;
      int w = (int) (backgroundImage.getWidth() * ratio);
      int h = (int) (backgroundImage.getHeight() * ratio);
      playArea = new Bounds(this.width / 2 - w / 2, this.height / 2 - h / 2, w, h);
      setPage(state);
      // A paused game is still drawn, so the enemy rectangles are recomputed for the new size
      // here; in play, updateGame recomputes them every frame.
      if (state == pagePaused)
         for (int i = 0; i < enemyCount; i++)
            enemies[i].setBounds(enemyScreenX(i), enemyScreenY(i), enemySize, enemySize);
   }

   @Override
   public void onDraw() {
      AsgardEngine.instance.setColorRgb(1.0f, 1.0f, 1.0f);
      AsgardEngine.instance.drawImage(backgroundImage, playArea);
      drawParticles();

      switch (state) {
      case pageMenu:
         drawMenu();
         break;
      case pagePlay:
         timer.update();
         updateGame();
         break;
      case pagePaused: {
         int top = lineHeight * 3;
         updateGame();
         drawButton(4, cancelImage);
         drawButton(1, okImage);
         // The leave image fills the area below three text lines, with half an icon of margin at
         // each side and at the bottom.
         AsgardEngine.instance.drawImage(leaveImage, iconSize / 2, top, width - iconSize, height - iconSize - top);
         break;
      }
      case pageLost: {
         int top = lineHeight * 3;
         drawHud();
         drawButton(1, menuImage);
         drawButton(11, replayImage);
         AsgardEngine.instance.drawImage(gameOverImage, iconSize / 2, top, width - iconSize, height - iconSize - top);
         break;
      }
      }
   }

   @Override
   public void onTouch() {
      // Touches are dropped entirely during the losing animation.
      if (phase > 0)
         return;

      if (AsgardEngine.instance.getTouchCount() > 0) {
         touchPoint.x = AsgardEngine.instance.getTouchX(0);
         touchPoint.y = AsgardEngine.instance.getTouchY(0);
         if (pressPoint.x < 0) {
            pressPoint.x = touchPoint.x;
            pressPoint.y = touchPoint.y;
         }
         selectedIndex = -1;
         for (int i = 0; i < 15; ++i)
            if (buttonVisible[i])
               if (buttonRects[i].contains(touchPoint.x, touchPoint.y)) {
                  selectedIndex = i;
                  break;
               }
         return;
      }

      // A release that is not on a button during play is tested against enemies from the highest
      // index down, and at most one enemy is hit per touch.
      if (selectedIndex == -1 && state == pagePlay) {
         // game logic
         long now = timer.getTime();
         for (int i = enemyCount - 1; i >= 0; --i)
            if (enemies[i].hit(touchPoint.x, touchPoint.y, now)) {
               // Every tenth point adds one more enemy in the next array entry, up to 17, and that
               // entry keeps its previously stored difficulty.
               if (enemies[i].life <= 0)
                  if (++score % 10 == 0)
                     if (enemyCount < 17) {
                        int index = nextFreeSlot();
                        enemies[enemyCount].spawn(enemies[enemyCount].difficulty, now, index, angleStep(index));
                        enemyCount++;
                     }
               break;
            }
      } else {
         handleButton();
      }
      // Clearing both points and the selection makes the next touch start a fresh press.
      pressPoint.x = -1;
      pressPoint.y = -1;
      touchPoint.x = -1;
      touchPoint.y = -1;
      selectedIndex = -1;
   }

   /**
    * Maps the released button id to an action for the current page; ids not listed for a page do
    * nothing. On pagePaused, id 1 leaves through the engine screen change and id 4 resumes play.
    */
   public void handleButton() {
      int index = selectedIndex;
      switch (state) {
      case pageMenu:
         switch (index) {
         case 2:
            AsgardEngine.instance.buyUnlock();
            break;
         case 5:
            AsgardEngine.instance.showScore(leaderboardId);
            break;
         case 11:
            startGame();
            break;
         case 12:
            ASAbout.showAbout();
            break;
         case 3:
            AsgardEngine.instance.openStore();
            break;
         case 10:
            AsgardEngine.instance.moveToBack();
            break;
         case 8:
            AsgardEngine.instance.share();
            break;
         }
         break;
      case pagePlay:
         if (index == 1)
            setPage(pagePaused);
         break;
      case pagePaused:
         if (index == 1)
            AsgardEngine.instance.changeScreen(0, true);
         else if (index == 4)
            setPage(pagePlay);
         break;
      case pageLost:
         if (index == 1)
            setPage(pageMenu);
         else if (index == 11)
            startGame();
         break;
      }
   }

   @Override
   public void onKey(int pressedKey, int releasedKey) {
      // Only the release of key 1 (back) is handled; other values are ignored.
      if (releasedKey != 1)
         return;

      // Back resumes from pause, pauses from play, does nothing on the menu, and returns to the
      // menu from any other page.
      switch (state) {
      case pageMenu:
         break;
      case pagePaused:
         setPage(pagePlay);
         break;
      case pagePlay:
         setPage(pagePaused);
         break;
      default:
         setPage(pageMenu);
         break;
      }
   }

   @Override
   public void onLoad() {
      AsgardEngine.instance.loadImageLayer("images");
      backgroundImage = AsgardEngine.instance.getImage("background");
      backgroundImage.setFlags(3);
      okImage = AsgardEngine.instance.getImage("ok");
      cancelImage = AsgardEngine.instance.getImage("cancel");
      backImage = AsgardEngine.instance.getImage("back");
      leaderboardImage = AsgardEngine.instance.getImage("leaderboard");
      playImage = AsgardEngine.instance.getImage("play");
      shareImage = AsgardEngine.instance.getImage("share");
      exitImage = AsgardEngine.instance.getImage("exit");
      replayImage = AsgardEngine.instance.getImage("replay");
      menuImage = AsgardEngine.instance.getImage("menu");
      gameOverImage = AsgardEngine.instance.getImage("gameover");
      leaveImage = AsgardEngine.instance.getImage("leave");
      moreGamesImage = AsgardEngine.instance.getImage("moregames");
      unlockImage = AsgardEngine.instance.getImage("unlock");
      shipImage = AsgardEngine.instance.getImage("ship");
      shipExImage = AsgardEngine.instance.getImage("shipex");
      planetImage = AsgardEngine.instance.getImage("planet");
      planetExImage = AsgardEngine.instance.getImage("planetex");
      laserImage = AsgardEngine.instance.getImage("laser");
      laserImage.setFlags(3);
      meteorImage = AsgardEngine.instance.getImage("meteorid");
      aboutImage = AsgardEngine.instance.getImage("about");
      for (int i = 0; i < 10; i++)
         particles[i] = new Particle();
      for (int i = 0; i < 50; i++)
         wobble[i] = (AsgardEngine.getFrameTime() % 1000 / 1000.0f - 0.5f) * 100.0f;

      setPage(pageMenu);
      restoreState();
      onResize(width, height);
   }

   @Override
   public void saveState() {
      if (state == pagePlay)
         setPage(pagePaused);
      AsgardEngine.instance.saveInt("page", state);
      AsgardEngine.instance.saveInt("score", score);
      AsgardEngine.instance.saveInt("energy", (int) (energy * 1000));
      AsgardEngine.instance.saveInt("time", timer.getTime());
      AsgardEngine.instance.saveInt("enemies", enemyCount);
      for (int i = 0; i < enemyCount; i++)
         enemies[i].save("enemy_" + AsgardEngine.intToString(i));
   }

   @Override
   public void restoreState() {
      phase = 0;
      // The stored best score is read back for the leaderboard id.
      highScore = (int) AsgardEngine.instance.getScore(leaderboardId);

      state = AsgardEngine.instance.loadInt("page", pageMenu);
      // A saved won page comes back as the lost page.
      if (state == pageWon)
         state = pageLost;
      score = AsgardEngine.instance.loadInt("score", 0);
      energy = AsgardEngine.instance.loadInt("energy", 0) / 1000f;
      timer.setTime(AsgardEngine.instance.loadInt("time", 0));
      enemyCount = AsgardEngine.instance.loadInt("enemies", 0);

      for (int i = 0; i < enemyCount; i++) {
         enemies[i].load("enemy_" + AsgardEngine.intToString(i));
         // Each restored enemy reclaims its slot so nextFreeSlot will not hand it out again. Its
         // bounds use the layout known at this point, and onResize recomputes them when the game
         // is paused.
         slotUsed[enemies[i].slot] = true;
         enemies[i].setBounds(enemyScreenX(i), enemyScreenY(i), enemySize, enemySize);
      }
      setPage(state);
   }

   @Override
   public GameCallbacks newInstance() {
      return new App();
   }

   @Override
   public void showPage(int page) {
      setPage(page);
   }

   @Override
   public boolean isInGame() {
      return state != pageMenu;
   }

   @Override
   public void onConfigure() {
      AsgardEngine.instance.setOrientation(0);
      AsgardEngine.instance.setFullscreen(true);
      AsgardEngine.instance.setBannerPosition(1);
      AsgardEngine.instance.setAnalyticsListener(new AnalyticsListener());
      AsgardEngine.instance.setPremium(false);

      leaderboardId = "YOUR_LEADERBOARD_ID";
      AsgardEngine.instance.setAdIds("YOUR_AD_UNIT_ID_1",
            "YOUR_AD_UNIT_ID_2");
   }

   /**
    * Hidden buttons are skipped. The button under the current touch is drawn darker with gray 150,
    * and gray is reset to 255 afterwards so later drawing is not tinted.
    */
   public void drawButton(int index, ImageEntry sprite) {
      if (!buttonVisible[index])
         return;
      AsgardEngine.instance.setColorRgba(1.0f, 1.0f, 1.0f, 1.0f);
      if (selectedIndex == index)
         AsgardEngine.instance.setGrayByte(150);
      else
         AsgardEngine.instance.setGrayByte(255);
      AsgardEngine.instance.drawImageFit(sprite, buttonRects[index]);
      AsgardEngine.instance.drawImageFit(sprite, buttonRects[index]);
      AsgardEngine.instance.setGrayByte(255);
   }

   /**
    * The unlock button is drawn only while canBuyUnlock is true; the other menu buttons depend
    * only on their visibility flags.
    */
   public void drawMenu() {
      if (buttonVisible[5]) {
         drawButton(5, leaderboardImage);
         AsgardEngine.instance.setTextSize(buttonSize);
         AsgardEngine.instance.setColorRgb(255, 255, 255);
         // best score is written into the lower part of the leaderboard button
         AsgardEngine.instance.drawText(AsgardEngine.intToString(highScore),
               new Bounds(buttonRects[5].x, buttonRects[5].y + buttonRects[5].height - buttonSize * 2,
                     buttonRects[5].width, buttonSize));
      }
      drawButton(12, aboutImage);
      drawButton(11, playImage);
      drawButton(8, shareImage);
      drawButton(10, exitImage);
      if (AsgardEngine.instance.canBuyUnlock())
         drawButton(2, unlockImage);
      drawButton(3, moreGamesImage);
   }

   /**
    * On the paused page a translucent black layer dims the scene before the labels are drawn.
    */
   public void drawHud() {
      AsgardEngine.instance.resetColor();
      AsgardEngine.instance.setTextSize(textSize);

      if (state == pagePlay)
         drawButton(1, cancelImage);
      else if (state == pagePaused) {
         AsgardEngine.instance.setColor(0, 0, 0, 150);
         AsgardEngine.instance.fillRect(0, 0, width, height);
      }
      AsgardEngine.instance.setColorRgb(255, 255, 255);
      for (int i = 0; i < 4; i++)
         if (hudTexts[i].length() != 0)
            AsgardEngine.instance.drawText(hudTexts[i], hudPositions[i].x, hudPositions[i].y);

      // score
      drawScore();
   }

   /**
    * The right-hand value shows energy truncated to an int during play and pause, and the best
    * score on the lost page, right-aligned one padding from the edge.
    */
   public void drawScore() {
      AsgardEngine.instance.setColorRgb(255, 255, 255);
      AsgardEngine.instance.drawText(AsgardEngine.intToString(score), hudPositions[2].x, hudPositions[2].y);

      String s = AsgardEngine.intToString((int) energy);
      if (state == pageLost)
         s = AsgardEngine.intToString(highScore);

      int w = AsgardEngine.instance.measureText(s).width;
      AsgardEngine.instance.drawText(s, width - w - padding, hudPositions[2].y);
   }

   /**
    * Each meteor's x and y are both multiplied by the width. The sprite is stretched to 20 times
    * longer than it is tall and rotated by its angle plus 180 degrees.
    */
   public void drawParticles() {
      double dlt = AsgardEngine.instance.getDeltaTime();
      int sz = width / 60;
      if (sz < 2)
         sz = 2;
      float hh = sz / 2f;
      for (int i = 0; i < 10; ++i) {
         particles[i].advance(dlt);
         float cx = (particles[i].x * width);
         float cy = (particles[i].y * width);
         float h = hh + particles[i].speed * hh;
         float w = h * 20f;
         // Opacity fades in while alpha falls from 1 to 2/3, stays full down to 1/3, then fades
         // out. For example, alpha 0.9 gives 2.7 and so a = 0.3, and alpha 0.5 gives 1.
         float a = particles[i].alpha * 3;
         if (a > 2)
            a = 1 - (a - 2);
         else if (a > 1)
            a = 1;
         AsgardEngine.instance.setGray(a);
         AsgardEngine.instance.drawImageRect(meteorImage, cx - w / 2, cy - h / 2, w, h, particles[i].angle + 180);
      }
      AsgardEngine.instance.resetColor();
   }

   /**
    * A living enemy is drawn as its ship sprite at the given gray. A hit enemy is drawn as two
    * rotated explosion sprites that grow and fade with explosion, tinted by its index modulo 8.
    */
   public void drawEnemy(Enemy enemy, int alpha, int i) {
      if (enemy.life < 0) {
         // For example, explosion 0.5 gives alpha 255 - 127 = 128.
         alpha = AsgardEngine.clamp(0, 255 - (int) (enemy.explosion * 255), 255);
         switch (i % 8) {
         case 1:
            AsgardEngine.instance.setColorRgba(1.0f, 0.7f, 1.0f, alpha / 255.0f);
            break;
         case 2:
            AsgardEngine.instance.setColorRgba(1.0f, 1.0f, 0.0f, alpha / 255.0f);
            break;
         case 3:
            AsgardEngine.instance.setColorRgba(0.0f, 1.0f, 0.0f, alpha / 255.0f);
            break;
         case 4:
            AsgardEngine.instance.setColorRgba(1.0f, 0.3f, 0.3f, alpha / 255.0f);
            break;
         case 5:
            AsgardEngine.instance.setColorRgba(0.7f, 0.7f, 1.0f, alpha / 255.0f);
            break;
         case 6:
            AsgardEngine.instance.setColorRgba(1.0f, 0.7f, 0.3f, alpha / 255.0f);
            break;
         case 7:
            AsgardEngine.instance.setColorRgba(1.0f, 1.0f, 1.0f, alpha / 255.0f);
            break;
         default:
            AsgardEngine.instance.setColorRgba(0.0f, 1.0f, 1.0f, alpha / 255.0f);
            break;
         }
         int w = enemy.bounds.width;
         int halfW = w / 2;
         int x = enemy.bounds.x + (halfW);
         int y = enemy.bounds.y + (halfW);
         int angle = (int) (enemy.speed * enemy.dirX * 360);
         // The explosion sprite grows from half the width. At explosion 0.5, a 40-pixel enemy
         // gives 40 + 20 = 60 pixels, and the inner sprite is 39 percent of that, 23 pixels.
         w = (int) (w * enemy.explosion * 2) + halfW;
         AsgardEngine.instance.drawImage(shipExImage, x - (w / 2), y - (w / 2), w, w, angle);
         w *= 0.39f;
         AsgardEngine.instance.drawImage(shipExImage, x - (w / 2), y - (w / 2), w, w,
               angle + (i * 3) + 90);
         return;
      }
      AsgardEngine.instance.setGrayByte(alpha);
      AsgardEngine.instance.drawImage(shipImage, enemy.bounds);
   }

   /**
    * Draws image as a bar of the given thickness from (cx, cy) to (cx2, cy2), centered on their
    * midpoint and as long as the distance between them. For example, from (0, 0) to (10, 10) atan
    * gives 45, plus 180 gives 225, and the length is about 14.1.
    */
   public void drawBeam(ImageEntry image, int cx, int cy, int cx2, int cy2, int size, boolean reversed) {
      float angle;
      if (cx2 != cx) {
         angle = (float) Math.toDegrees(
               (float) Math.atan((double) (cy2 - cy) / (double) (cx2 - cx)));
         if (cx < cx2)
            angle += 180;
      } else {
         if (cy < cy2)
            angle = 270;
         else
            angle = 90;
      }
      // reversed turns the bar by 180 degrees; updateGame passes true for hit enemies.
      if (reversed) {
         angle += 180;
      }

      float midX = (cx + cx2) / 2f;
      float midY = (cy + cy2) / 2f;
      int dx = AsgardEngine.abs(cx - cx2);
      int dy = AsgardEngine.abs(cy - cy2);
      float length = (float) Math.sqrt((float) (dx * dx + dy * dy));
      float thickness = size;
      AsgardEngine.instance.drawImageRect(image, midX - length / 2f, midY - thickness / 2f, length, thickness, angle);
   }

   /**
    * Draws 40 explosion sprites at the center: the first three are square and the rest are a third
    * as wide. All of them grow with dlt to 1.5 screen widths and fade from 0.3 opacity toward 0,
    * and each rotates by its wobble value scaled by its index.
    */
   public void drawExplosion(float dlt) {
      try {
         int w = (int) (width * dlt * 1.5f);
         int w2 = w / 3;
         if (w2 < 0)
            return;
         AsgardEngine.instance.setColorRgba(0.0f, 1.0f, 1.0f, AsgardEngine.clamp(0.0f, ((1 - dlt) * 0.3f), 1.0f));
         for (int i = 0; i < 40; i++) {
            float angle = (dlt * wobble[i] + (i + 1) * wobble[i]) * 5.6f;
            if (i < 3)
               AsgardEngine.instance.drawImage(planetExImage,
                     centerX - w / 2, centerY - w / 2, w, w, (int) angle);
            else
               AsgardEngine.instance.drawImage(planetExImage,
                     centerX - w2 / 2, centerY - w / 2, w2, w, (int) angle);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Runs one game step and draws the planet, beams, enemies and HUD. The step runs only in play,
    * so the paused page draws the same scene without moving it.
    */
   public void updateGame() {
      long now = timer.getTime();
      int radius = maxRadius;
      int alpha = 255;
      float dlt = 0;
      if (state == pagePlay) {
         if (phase == 0) {
            // During the first second of a game the planet grows linearly, so at 500 ms it is half
            // of maxRadius; it is never smaller than 1.
            if (timer.getTime() < 1000) {
               radius = (int) (timer.getTime() / 1000f * maxRadius);
               if (radius < 1)
                  radius = 1;
            }
            // game logic
            for (int i = 0; i < enemyCount; i++) {
               energy -= enemies[i].update(now);
               // An enemy whose explosion has finished frees its slot and respawns at difficulty 1
               // in a slot chosen by nextFreeSlot, which may be the same one.
               if (enemies[i].explosion > 1) {
                  slotUsed[enemies[i].slot] = false;
                  int index = nextFreeSlot();
                  enemies[i].spawn(1, now, index, angleStep(index));
               }
               enemies[i].setBounds(enemyScreenX(i), enemyScreenY(i), enemySize, enemySize);
            }
            // When energy runs out, the score is submitted and the best score is read back before
            // the shrink phase starts.
            if (energy <= 0) {
               energy = 0;
               phase = 1;
               AsgardEngine.instance.setScore(leaderboardId, score);
               highScore = (int) AsgardEngine.instance.getScore(leaderboardId);
               phaseStartTime = now;
            }
         } else if (phase == 1) {
            // animate lost
            dlt = (now - phaseStartTime) / 500f;
            if (dlt > 1) {
               phase++;
               phaseStartTime = now;
            } else {
               // scale is raised by up to the screen height for a moment, so living enemies are
               // placed farther out, then restored so the stored layout is unchanged.
               int savedScale = scale;
               scale += (int) (height * dlt);
               for (int i = 0; i < enemyCount; i++) {
                  if (enemies[i].life <= 0)
                     enemies[i].update(now);
                  else
                     enemies[i].setBounds(enemyScreenX(i), enemyScreenY(i), enemySize, enemySize);
               }
               scale = savedScale;
            }
            if (dlt > 1) {
               phase++;
               phaseStartTime = now;
            } else {
               // The planet shrinks with dlt; at dlt 0.25 the radius drops by a quarter.
               radius -= (int) (radius * dlt);
               if (radius <= 0)
                  radius = 1;
            }
         } else {
            // The explosion lasts 1500 ms. After that the won page is set and changeScreen is
            // called, and the rest of the frame is skipped.
            dlt = (now - phaseStartTime) / 1500f;
            if (dlt > 1) {
               phase = 0;
               setPage(pageWon);
               AsgardEngine.instance.changeScreen(3, true);
               return;
            }
            // The planet is replaced by an explosion whose size grows up to the screen width and
            // whose gray rises with dlt.
            radius = (int) (width * dlt);
            if (radius <= 0)
               radius = 1;

            alpha = AsgardEngine.clamp(0, (int) (255 * dlt), 255);
         }
      }

      // The planet sprite is 1.3 times the radius wide and centered on the screen, so for
      // maxRadius 200 it is 260 pixels.
      int w = (int) (radius * 1.3);
      int x = (width - w) / 2;
      int y = (height - w) / 2;

      if (phase < 2) {
         AsgardEngine.instance.setGrayByte(alpha);

         AsgardEngine.instance.drawImage(planetImage, x, y, w, w);
      } else {
         AsgardEngine.instance.setAlphaBlend(true);

         drawExplosion(dlt);
      }

      AsgardEngine.instance.setAlphaBlend(true);

      if (phase < 2) {
         int w2 = enemySize / 10;
         if (w2 < 2) {
            w2 = 2;
         }
         int w3 = w2 / 2;
         for (int index = 0; index < enemyCount; ++index) {
            boolean needRay = false;
            int pointerWidth = w2;
            if (phase == 0) {
               // A living enemy that has reached the planet gets a red beam. A hit enemy gets a
               // green beam at half the width that fades twice as fast as its explosion and is
               // drawn reversed.
               if(enemies[index].fireTime > 0 && enemies[index].life > 0) {
                  AsgardEngine.instance.setColor(255, 0, 0, 200);
                  needRay = true;
               } else if (enemies[index].life < 0) {
                  int alpha2 = 255 - (int) (enemies[index].explosion * 512);
                  if(alpha2 < 0)
                     alpha2 = 0;
                  AsgardEngine.instance.setColor(0, 255, 0, alpha2);
                  pointerWidth = w3;
                  needRay = true;
               }
               if (needRay) {
                  // The inner end of the beam lies along the enemy's direction at a fraction from
                  // 0 to 0.6 of scale, taken from speed times startDistance. Speed 1.01 and start
                  // 4.5 give 4545 % 1000 = 545, so the fraction is 0.545 * 0.6 = 0.327.
                  float fraction = enemies[index].speed * 1000f;
                  fraction *= enemies[index].startDistance;

                  fraction = (int) (fraction) % 1000;
                  fraction /= 1000f;
                  fraction *= 0.6f;
                  drawBeam(laserImage, enemies[index].bounds.x + enemies[index].bounds.width / 2,
                        enemies[index].bounds.y + enemies[index].bounds.height / 2, enemyX(index, fraction),
                        enemyY(index, fraction), pointerWidth, enemies[index].life < 0);
               }
            }

            drawEnemy(enemies[index], 255, index);
         }
      }

      AsgardEngine.instance.setAlphaBlend(false);
      drawHud();
   }

   /**
    * Point at fraction times scale along the enemy's direction from the center; updateGame uses it
    * as the inner end of a beam.
    */
   public int enemyX(int index, float fraction) {
      return centerX + (int) (scale * enemies[index].dirX * fraction);
   }

   public int enemyY(int index, float fraction) {
      return centerY + (int) (scale * enemies[index].dirY * fraction);
   }

   /**
    * Top-left of the enemy sprite. At distance 0 the enemy still sits one scale length from the
    * center; for scale 137, dirX 1 and distance 0.5 the result is centerX + 205 - offset.
    */
   public int enemyScreenX(int index) {
      return centerX + (int) (scale * enemies[index].dirX * (1 + enemies[index].distance)) - offset;
   }

   public int enemyScreenY(int index) {
      return centerY + (int) (scale * enemies[index].dirY * (1 + enemies[index].distance)) - offset;
   }

   /**
    * Layout metrics filled by onResize and read by setPage and the drawing methods; they stay 0
    * until the background has loaded.
    */
   public int textSize, lineHeight, padding, iconSize, panelSize;
   public int gap, rowSpacing, buttonSize;
   public Bounds playArea;
   public int smallPadding = 3;

   /**
    * Resets score, energy, timer, slots and wobble, then spawns five enemies in separate free
    * slots before switching to play.
    */
   public void startGame() {
      score = 0;
      energy = 100;
      timer.reset();
      long now = timer.getTime();
      // Clearing every slot flag lets nextFreeSlot hand out all 18 directions again.
      for (int i = 0; i < 18; ++i)
         slotUsed[i] = false;
      for (int i = 0; i < 50; i++)
         wobble[i] = (AsgardEngine.getFrameTime() % 1000 / 1000.0f - 0.5f) * 100.0f;
      enemyCount = 5;
      phase = 0;
      for (int i = 0; i < enemyCount; ++i) {
         int index = nextFreeSlot();
         enemies[i].spawn(1, now, index, angleStep(index));
      }
      setPage(pagePlay);
      timer.resume();
   }

   /**
    * Starts at an index from 0 to 16 derived from the frame time and scans forward, wrapping
    * around, for the first free slot, which it marks used and returns. For example, a frame time
    * ending in 500 starts at 8, and if slots 8 and 9 are taken it returns 10.
    */
   public int nextFreeSlot() {
      int index = (int) ((AsgardEngine.getFrameTime() % 1000 / 1000.0f) * 17);
      index = AsgardEngine.clamp(0, index, 17);
      int n = index;
      for (int i = 0; i < 18; i++) {
         n = (index + i) % 18;
         if (!(slotUsed[n])) {
            slotUsed[n] = true;
            return n;
         }
      }
      // When all 18 slots are used it logs a message and returns (start + 17) % 18 without marking
      // it.
      AsgardEngine.logVerbose("GAME", "no free index");
      return n;
   }

   /**
    * Hides every button and clears the labels and HUD texts, then places the buttons for the new
    * page from iconSize and the screen size. It fills the HUD labels for the game pages, and
    * finally shrinks each visible rectangle by 5 percent of iconSize on every side.
    */
   public void setPage(int page) {
      for (int i = 0; i < 15; ++i) {
         buttonVisible[i] = false;
         labels[i] = "";
      }
      for (int i = 0; i < 4; ++i)
         hudTexts[i] = "";

      state = page;
      int wrapperMargin = padding;
      AsgardEngine.instance.setTextSize(textSize);

      int w = iconSize;
      int halfIcon = w / 2;
      int center = width / 2;
      int bottomY = (int) (height - w * 1.5);
      int bestSize = (int) (w * 0.8);
      switch (state) {
      case pageMenu:
         AsgardEngine.instance.setScreenId(1);
         int maxW = w * 2;
         int half = (int) (w * 0.15);

         buttonRects[9] = new Bounds(0, 0, width - w, maxW);

         buttonRects[2] = new Bounds(0, 0, w, w);
         buttonRects[2].inset(half);
         buttonVisible[2] = true;

         buttonRects[10] = new Bounds((width - w), 0, w, w);
         buttonRects[10].inset(half);
         // The exit button is visible only while the engine reports that it is ready.
         buttonVisible[10] = AsgardEngine.instance.isEngineReady(); // exit

         int rowY = (height - w * 3) / 2;
         // The leaderboard button only appears when canShowScore is true; otherwise play is
         // centered alone.
         if (AsgardEngine.instance.canShowScore()) {
            // spacing is the width left after four icons, split in three; the two double-size
            // buttons sit spacing / 2 to each side of the center.
            int spacing = (width - w * 4) / 3;
            buttonRects[5] = new Bounds(center - (spacing / 2 + maxW), rowY, w * 2, w * 2); // leaderboard
            buttonVisible[5] = true;

            buttonRects[11] = new Bounds(center + spacing / 2, rowY, w * 2, w * 2);
            buttonVisible[11] = true; // play
         } else {
            buttonRects[11] = new Bounds(center - w, rowY, w * 2, w * 2);
            buttonVisible[11] = true; // play

         }

         buttonRects[12] = new Bounds(halfIcon, bottomY, w, w);
         buttonVisible[12] = true; // about
         buttonRects[8] = new Bounds((width - w) / 2, bottomY, w, w);
         buttonVisible[8] = true; // share
         buttonRects[3] = new Bounds(width - (int) (w * 1.5), bottomY, w, w);
         buttonVisible[3] = true; // more games
         break;
      case pagePlay:
         {
            AsgardEngine.instance.setScreenId(11);
            buttonRects[1] = new Bounds((width - bestSize) / 2, wrapperMargin, bestSize, bestSize);
            buttonVisible[1] = true;
            // Entering play always resumes the timer, including when returning from pause.
            timer.resume();
         }
         break;
      case pagePaused:
         AsgardEngine.instance.setScreenId(2);
         buttonRects[4] = new Bounds(width - halfIcon - w, height - halfIcon - w, w, w); // continue
         buttonVisible[4] = true;
         buttonRects[1] = new Bounds(halfIcon, height - halfIcon - w, w, w); // leave
         buttonVisible[1] = true;
         break;
      case pageLost:
         AsgardEngine.instance.setScreenId(5);
         buttonRects[11] = new Bounds(halfIcon, height - halfIcon - w, w, w); // replay
         buttonVisible[11] = true;
         buttonRects[1] = new Bounds(width - halfIcon - w, height - halfIcon - w, w, w); // menu
         buttonVisible[1] = true;
         break;
      }

      int hudOffset = padding;
      if (state == pagePlay || state == pagePaused || state == pageLost) {
         hudTexts[0] = "Score";
         hudPositions[0] = new Point(hudOffset, hudOffset + lineHeight);

         if (state == pagePlay || state == pagePaused)
            hudTexts[1] = "Energy";
         else
            hudTexts[1] = "Best";
         // The right-hand label is right-aligned by measuring it at textSize, which was set at the
         // top of this method.
         hudPositions[1] = new Point(width - AsgardEngine.instance.measureText(hudTexts[1]).width - hudOffset,
               hudOffset + lineHeight);

         hudTexts[2] = "";
         hudPositions[2] = new Point(hudOffset, hudOffset + lineHeight * 2);
         hudTexts[3] = "";
         hudPositions[3] = new Point(width - AsgardEngine.instance.measureText(hudTexts[3]).width - hudOffset,
               hudOffset + lineHeight * 2);
      }

      int insetAmount = (int) (w * 0.05);
      for (int i = 0; i < 15; ++i) if (buttonVisible[i])
         buttonRects[i].inset(insetAmount);
   }

   /**
    * The 18 slots are spread evenly around the planet, 20 degrees apart, returned in radians for
    * cos and sin.
    */
   public float angleStep(int index) {
      // Index 0 returns 0 directly, and index 9 gives 180 degrees, about 3.14 radians.
      if (index == 0)
         return 0;
      return AsgardEngine.toRadians(360.0f / 18 * index);
   }
}
