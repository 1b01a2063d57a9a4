/*
 * Runs an OpenGL ES 2.0 game on Android. The GL thread calls onSurfaceCreated, which starts
 * loadApp on a background thread, and then calls drawFrame and renderFrame for each frame. The UI
 * thread feeds touches through queueTouch and lifecycle calls such as onPause and onResume. Game
 * code is reached through the controller callbacks; loading, drawing and state saving run them
 * under one shared lock, and frames are skipped while another thread holds it. loadImageLayer
 * fills imageTable from atlas descriptions, and its bitmaps are uploaded on the GL thread at the
 * next frame. SpriteBatch collects offset, coloured quads in batches, and around the game's
 * drawing the engine paints the banner area, safe-area bars and an interstitial progress overlay,
 * then performs pending screen changes.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.DisplayCutout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bririmex.core.ASAbout;
import com.bririmex.core.ASActivity;
import com.bririmex.core.ASScore;
import com.bririmex.core.ASSensor;
import com.bririmex.core.ASView;
import com.bririmex.core.R;
import com.google.android.gms.common.images.ImageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Core game engine class.
 * Manages the game lifecycle, OpenGL rendering, texture atlases,
 * banners, touch input and the screen flow.
 */
public class AsgardEngine {
    /**
     * Set from a "monkey" intent extra in the constructor; while true, debug logging is forced on
     * and moveToBack does nothing.
     */
    public static boolean monkeyTestMode;
    /**
     * Set by the constructor to the latest engine; static helpers such as assetExists and
     * isDebugEnabled read it, so they need an engine to have been constructed.
     */
    public static AsgardEngine instance;
    /**
     * When non-empty, assetExists answers from this set alone instead of opening assets.
     */
    public static HashSet<String> knownAssets = new HashSet<>();
    public static CrashHandler crashHandler = new CrashHandler();
    public ShaderProgram shaderProgram;
    public Texture blankTexture;
    public ASSensor sensor;
    public AudioManager audioManager;
    /**
     * Indexed [layer][slot]; setupAtlases gives each layer 1024 slots, and imageCounts holds how
     * many slots are filled.
     */
    public ImageEntry[][] imageTable;
    public int[] imageCounts;
    /**
     * Decoded atlas bitmaps waiting for upload on the GL thread; loadImageLayer fills them under
     * frameLock and renderFrame drains them.
     */
    public Bitmap[] pendingBitmaps;
    /**
     * GL texture names per layer, -1 until the first upload; uploadTexture deletes the previous
     * name only when it is positive.
     */
    public int[] textureIds;
    public float fontScale;
    public GamePlugin gamePlugin;
    public ServicePlugin servicePlugin;
    public int digitWidth;
    /**
     * Milliseconds between the starts of the last two frames; renderFrame clamps negative values
     * to zero.
     */
    public double deltaTime;
    public double renderTime;
    public double lastFrameTime;
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * The same lock object as lock, under a second name. drawFrame's tryLock on it fails while
     * loadApp, a lifecycle callback or a deferred atlas load holds lock. Because the lock is
     * reentrant, renderFrame can lock it again inside drawFrame.
     */
    public final ReentrantLock frameLock = lock;
    /**
     * Also names the SharedPreferences file used by loadInt and saveInt, so changing it switches
     * to a different store of saved values.
     */
    public String logTag = "Core";
    public boolean premium = false;
    public boolean forceWideAspect = false;
    public boolean unlockCheckPending = false;
    /**
     * 0 is the default store; loadSystemConfig sets 1, 4 or 5 from config keywords. Any value
     * other than 0 makes isUnlocked false unless premium is set, and canBuyUnlock false in every
     * case.
     */
    public int systemType = 0;
    /**
     * 0 portrait, 1 landscape, 2 either, as read by applyOrientation and setSafeArea.
     */
    public int orientation = 0;
    public EventQueue eventQueue = new EventQueue();
    public long touchDownTime = 0L;
    /**
     * 0 places the banner at the top, which shifts touches and the drawing offset down by
     * bannerHeight; other values draw it at the bottom.
     */
    public int bannerPosition = 0;
    public String bannerAdId = "";
    public String interstitialAdId = "";
    public AdManager adManager = null;
    public int bannerHeight = 0;
    public Texture bannerTexture = new Texture();
    /**
     * Starts off screen; renderFrame repositions it every frame, and setBannerHeight rebuilds it
     * with a 320:50 ratio.
     */
    public Bounds bannerBounds = new Bounds(-10, -10, 1, 1);
    /**
     * True from a press that started inside bannerBounds until the pointer leaves it or is
     * released.
     */
    public boolean bannerPressed = false;
    public boolean bannerEnabled = true;
    public boolean showBanner = true;
    public boolean featureFlag = false;
    public ASActivity activity = null;
    public AdsController adsController = null;
    public ASScore score = new ASScore();
    public AdNetwork customNetworks = new AdNetwork();
    public boolean skipScoreInit = false;
    public SocialMediaHelper socialMedia = null;
    public AnalyticsListener analyticsListener = null;
    public String currentScreenName = "";
    public GameCallbacks controller = null;
    public String appName = "";
    public MenuView menuView = null;
    public String menuFile = "";
    /**
     * viewWidth and viewHeight are the screen size minus the safe-area insets; screenWidth and
     * screenHeight are the full surface size.
     */
    public int viewWidth = 600;
    public int viewHeight = 800;
    public int screenWidth = 600;
    public int screenHeight = 800;
    public SpriteBatch spriteBatch = null;
    /**
     * Set when pendingBitmaps holds something to upload; renderFrame clears it after uploading.
     */
    public boolean bitmapsPending = false;
    public ImageManager imageManager = null;
    public ObjectList<Texture> pendingTextures = new ObjectList<>(Texture.class);
    public ObjectList<Component> components = new ObjectList<>(Component.class);
    /**
     * Current touch in view coordinates, or -1 when no finger is down; getTouchCount treats x
     * above 0 as a touch.
     */
    public Point touchPoint = new Point(-1, -1);
    /**
     * Where the current press started, adjusted like touchPoint; -1 when there is no press.
     */
    public Point touchDownPoint = new Point();
    public int activePointer = -1;
    public boolean multiTouchEnabled = false;
    public int maxTextureSize = 0;
    public int fontHeight = 12;
    public int charSpacing = 0;
    public boolean underlineText = false;
    /**
     * Indexed by character code 0..255; codes above 255 are kept in extendedGlyphs.
     */
    public ImageEntry[] glyphs = new ImageEntry[256];
    public HashMap<Integer, ImageEntry> extendedGlyphs = new HashMap<>();
    /**
     * Holds the images n0 to n11 loaded by loadFont.
     */
    public ImageEntry[] digitGlyphs = new ImageEntry[12];
    public int layerCount = 1;
    public ImageEntry lineImage = new ImageEntry();
    public double frameStartTime = 0.0;
    public float speedX = 0.0F;
    public float speedY = 0.0F;
    /**
     * Zero means the clock has not started; the next elapsedNanos call starts it.
     */
    public long startNanos = 0L;
    /**
     * Frames counted since fpsTimestamp; about once per second renderFrame turns the count into
     * fps.
     */
    public int frameCounter = 0;
    public int fps = 30;
    public double fpsTimestamp = 0.0;
    public int spriteCount = 0;
    public int drawCallCount = 0;
    public boolean use3d = false;
    public boolean surfaceReady = false;
    /**
     * Incremented for each text file read and texture uploaded; loadApp compares it with
     * loadCounterMax after onLoad.
     */
    public int loadCounter = 0;
    public int loadCounterMax = 0;
    public boolean appLoaded = false;
    public final int timeoutMs = 1000;
    public Matrix baseMatrix = new Matrix();
    public Matrix modelMatrix = new Matrix(Matrix.IDENTITY);
    public Matrix projectionMatrix = new Matrix(Matrix.IDENTITY);
    public int queuedTouchCount = 0;
    /**
     * queueTouch writes this array on the UI thread, and processTouchQueue copies it into
     * drainingTouches. Both arrays get their objects once in the constructor, so events are only
     * copied field by field.
     */
    public TouchEvent[] queuedTouches = new TouchEvent[300];
    public TouchEvent[] drainingTouches = new TouchEvent[300];
    public final Object touchLock = new Object();
    /**
     * Passed to BitmapFactory as inSampleSize; setupAtlases raises it to 2 when full-size atlases
     * would not fit in the heap.
     */
    public int sampleSize = 1;
    public FrameTimer frameTimer = new FrameTimer();
    public int lastSurfaceHeight = 0;
    /**
     * renderFrame sets it when bitmaps are still pending at the end of a frame, and drawFrame then
     * renders again.
     */
    public boolean redrawRequested = true;
    /**
     * Set by share; renderFrame leaves out the banner while it is true, and drawFrame saves the
     * screenshot and clears the flag after rendering.
     */
    public boolean screenshotPending = false;
    public boolean useSystemShare = true;
    /**
     * True from changeScreen until the first frame without an interstitial overlay, which then
     * shows pendingScreen.
     */
    public boolean screenTransition = false;
    public int pendingScreen = 0;
    /**
     * Last size passed to controller.onResize; -1 forces the first call.
     */
    public int lastRenderWidth = -1;
    public int lastRenderHeight = -1;
    /**
     * Insets in pixels around the drawable area; the batch offset and touch coordinates are
     * shifted by safeLeft and safeTop.
     */
    public int safeLeft = 0;
    public int safeTop = 0;
    public int safeRight = 0;
    public int safeBottom = 0;
    public Color topBarColor = new Color(0, 0, 0);
    public Color bottomBarColor = new Color(0, 0, 0);
    public Color leftBarColor = new Color(0, 0, 0);
    public Color rightBarColor = new Color(0, 0, 0);
    /**
     * Shared 1-by-1 entry that findImage returns for any missing name; it is created on the first
     * miss.
     */
    public ImageEntry fallbackImage = null;
    public boolean useExternalFiles = false;
    /**
     * Cached value of the stored IS_NBO_USER flag, read once while nboUserChecked is false.
     */
    public boolean nboUser = false;
    public boolean nboUserChecked = false;
    /**
     * Perspective settings for render3d: vertical field of view in degrees, then the near and far
     * planes.
     */
    public float fovY = 65.0F;
    public float nearPlane = 0.1F;
    public float farPlane = 50.0F;

    public AsgardEngine(ASActivity activity, GameCallbacks controller) {
        // Static helpers such as isDebugEnabled read instance, so it is set before the first log
        // call.
        instance = this;
        logInfo("Core", "************ WELCOME TO THE ENGINE ************");
        this.activity = activity;
        this.controller = controller;
        logTag = "Core";
        // Both queues get their 300 event objects here; queueTouch and processTouchQueue only
        // overwrite their fields.
        for (int i = 0; i < 300; i++) {
            queuedTouches[i] = new TouchEvent();
            drainingTouches[i] = new TouchEvent();
        }
        spriteBatch = new SpriteBatch();
        monkeyTestMode = false;
        try {
            // A launch intent whose "monkey" extra contains "true" turns on test mode, which
            // forces debug logging and starts the repeated version toast. Any failure here leaves
            // test mode off.
            Bundle extras = this.activity.getIntent().getExtras();
            if (extras != null && extras.containsKey("monkey") && extras.getString("monkey").contains("true")) {
                monkeyTestMode = true;
                showVersionToast();
            }
        } catch (Exception e) {
            logDebug("Core", "Can not check for monkey");
        }
    }

    /**
     * Log an info message if debug is enabled
     */
    public static void logInfo(String tag, String message) {
        // Info messages go out at the verbose level; logVerbose checks the debug flag again.
        if (isDebugEnabled()) {
            logVerbose(tag, message);
        }
    }

    /**
     * Log a debug message if debug is enabled
     */
    public static void logDebug(String tag, String message) {
        if (isDebugEnabled()) {
            // Each tag is prefixed with "AS ", so "Core" is logged as "AS Core".
            Log.d("AS " + tag, message);
        }
    }

    /**
     * Log an error message if debug is enabled.
     */
    public static void logError(String tag, String message) {
        if (isDebugEnabled()) {
            Log.e("AS " + tag, message);
        }
    }

    /**
     * Log a verbose message if debug is enabled.
     */
    public static void logVerbose(String tag, String message) {
        if (isDebugEnabled()) {
            Log.v("AS " + tag, message);
        }
    }

    /**
     * Resolve an asset name by trying all known extensions.
     */
    public static String resolveAssetName(String name) {
        // Any name that contains a dot is taken as already complete and returned unchanged.
        if (name.contains(".")) {
            return name;
        }
        // Extensions are tried in this order and the first that exists wins, so "bg" with both
        // bg.webp and bg.png present resolves to bg.webp. If none exists, the bare name is
        // returned.
        try {
            if (assetExists(name + ".webp")) {
                return name + ".webp";
            }
            if (assetExists(name + ".png")) {
                return name + ".png";
            }
            if (assetExists(name + ".jpg")) {
                return name + ".jpg";
            }
            if (assetExists(name + ".txt")) {
                return name + ".txt";
            }
            if (assetExists(name + ".ogg")) {
                return name + ".ogg";
            }
            if (assetExists(name + ".as3d")) {
                return name + ".as3d";
            }
            if (assetExists(name + ".wav")) {
                return name + ".wav";
            }
            if (assetExists(name + ".mp3")) {
                return name + ".mp3";
            }
            if (assetExists(name + ".dat")) {
                return name + ".dat";
            }
            if (assetExists(name + ".txt")) {
                return name + ".txt";
            }
            if (assetExists(name + ".glsl")) {
                return name + ".glsl";
            }
        } catch (Exception e) {
            logError("Core", "Error while getting assets list");
        }
        return name;
    }

    /**
     * Get the frame time of the frame timer.
     */
    public static int getFrameTime() {
        // Needs an engine instance, since the timer belongs to it.
        return instance.frameTimer.getElapsed();
    }

    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    /**
     * Check whether a file exists, either as absolute path, in the known asset list or in the assets.
     */
    public static boolean assetExists(String name) {
        try {
            // Absolute paths are checked on the file system; every other name is treated as an
            // asset path.
            if (name.startsWith("/")) {
                return new File(name).exists();
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            // Once knownAssets holds any entry it is treated as the complete list: a name missing
            // from it counts as absent, and the assets are not opened.
            if (knownAssets.size() > 0) {
                return knownAssets.contains(name);
            }
        } catch (Exception e) {
            reportError(e);
        }
        InputStream stream;
        try {
            // Opening the asset is the existence check: a failure to open means absent, and a
            // stream that opens is closed straight away.
            stream = instance.activity.getAssets().open(name);
            if (stream == null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static CrashHandler getCrashHandler() {
        return crashHandler;
    }

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    public static void reportError(Exception e) {
        // Passes the exception to the crash handler as if it were uncaught on the current thread;
        // null is ignored, and in every case the caller carries on.
        if (e != null) {
            if (crashHandler != null) {
                crashHandler.uncaughtException(Thread.currentThread(), e);
            }
        }
    }

    public static boolean isDebugEnabled() {
        // Test mode forces logging on. Otherwise the debug_logging resource decides, and any
        // failure, such as no engine yet, gives false.
        if (isTestMode()) {
            return true;
        }
        try {
            return instance.getActivity().getResources().getBoolean(R.bool.debug_logging);
        } catch (Exception e) {
            return false;
        }
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static boolean isTestMode() {
        return monkeyTestMode;
    }

    /**
     * Release all resources and shut down the engine.
     */
    public void shutdown() {
        // Each release step has its own try, so a failure in one still lets the next run.
        try {
            if (adManager != null) {
                adManager.destroy();
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (adsController != null) {
                adsController.destroy();
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            logInfo("Core", "bye bye");
        } catch (Exception e) {
        }
    }

    /**
     * Get an image by name from an atlas.
     */
    public ImageEntry getImage(String name, int layer) {
        return findImage(name, layer, true);
    }

    /**
     * Set color for subsequent draw calls (0..255 per channel).
     */
    public void setColor(int red, int green, int blue, int alpha) {
        // Channels are scaled to 0..1, so 255 becomes 1.0 and 128 about 0.502.
        spriteBatch.setColor(red / 255.0F, green / 255.0F, blue / 255.0F, alpha / 255.0F);
    }

    /**
     * Switch between premultiplied and normal alpha blending.
     */
    public void setPremultipliedBlend(boolean premultiplied) {
        // Queued quads are blended when they are flushed, so they are drawn here with the old
        // blend function; without this flush they would pick up the new one.
        if (spriteBatch.isInitialized()) {
            spriteBatch.flush();
        }
        // true expects colours already multiplied by alpha (ONE, 1-srcAlpha); false lets the blend
        // multiply by source alpha.
        if (premultiplied) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    /**
     * Look up an image by name in one atlas layer, or in all layers when the layer is -1.
     */
    public ImageEntry findImage(String name, int layer, boolean logMissing) {
        // A null name is replaced so that the lookup and the log message still work; it normally
        // matches nothing and yields the fallback.
        if (name == null) {
            name = "return_tmp_img";
        }
        // Matching ignores case and the first match wins; with layer -1, lower layers are searched
        // first, so a name present in layers 0 and 2 resolves to layer 0.
        if (layer == -1) {
            for (int l = 0; l < imageTable.length; l++) {
                if (imageTable[l] != null) {
                    for (int i = 0; i < imageCounts[l]; i++) {
                        ImageEntry image = imageTable[l][i];
                        if (image != null && image.name != null && image.name.equalsIgnoreCase(name)) {
                            return imageTable[l][i];
                        }
                    }
                }
            }
        } else if (layer >= 0) {
            // Layers past the table or without entries find nothing. Negative layers other than -1
            // skip both branches. All misses fall through to the fallback.
            if (layer < imageTable.length && imageTable[layer] != null) {
                for (int i = 0; i < imageCounts[layer]; i++) {
                    ImageEntry image = imageTable[layer][i];
                    if (image != null && image.name != null && image.name.equalsIgnoreCase(name)) {
                        return imageTable[layer][i];
                    }
                }
            }
        }
        // The fallback is built once and returned for every miss, so callers never receive null;
        // it is a 1-pixel region of layer 0.
        if (fallbackImage == null) {
            ImageEntry image = new ImageEntry();
            fallbackImage = image;
            image.uvWidth = 1.0F;
            image.uvHeight = 1.0F;
            image.layer = 0;
            Bounds bounds = image.bounds;
            bounds.width = 1;
            bounds.height = 1;
            image.textureSize = 10000;
            image.updateUv();
        }
        if (logMissing) {
            logError("Core", "Image '" + name + "' not found");
        }
        return fallbackImage;
    }

    /**
     * Set color for subsequent draw calls.
     */
    public void setColor(Color color) {
        spriteBatch.setColor(color.red, color.green, color.blue, color.alpha);
    }

    /**
     * Render the 3D pass between the 2D passes.
     */
    public void render3d() {
        // Runs only when use3d is set; the 2D batch is ended first so its quads are drawn with the
        // 2D projection before the perspective one is loaded.
        if (!use3d) {
            return;
        }
        audioManager.begin();
        controller.onSetup3d();
        spriteBatch.end();
        projectionMatrix.loadIdentity();
        // The aspect ratio uses the view size; for example, 1080 by 1920 gives 0.5625.
        setPerspective(fovY, (float) viewWidth / viewHeight, nearPlane, farPlane);
        modelMatrix.loadIdentity();
        controller.onRender3d();
        audioManager.end();
        // begin2d restores the 2D GL state and resetProjection restores the offsets and viewport,
        // so the controller's onDraw afterwards draws in screen coordinates again.
        begin2d();
        resetProjection();
    }

    public void loadImageLayer(String name) {
        loadImageLayer(name, 0, true);
    }

    /**
     * Report the current screen to the analytics listener.
     */
    public void setScreenName(final String screenName) {
        try {
            // Without a listener nothing is recorded, so currentScreenName keeps its old value.
            if (analyticsListener == null) {
                return;
            }
            // Repeats are filtered ignoring case. currentScreenName changes at once on the calling
            // thread, while the listener is called later through the view's handler.
            if (!currentScreenName.equalsIgnoreCase(screenName)) {
                currentScreenName = screenName;
                activity.view().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AsgardEngine engine = AsgardEngine.this;
                            engine.analyticsListener.setScreenName(engine.activity, screenName);
                            logInfo("Core", "Page: " + screenName);
                        } catch (Exception e) {
                            logError("Core", "Error: while setting screen name");
                        }
                    }
                });
            }
        } catch (Exception e) {
            logError("Core", "Error while setting screen name");
        }
    }

    /**
     * Draw the own banner placeholder.
     */
    public void drawBanner(Bounds bounds) {
        Bounds banner = this.bannerBounds;
        int width = banner.width;
        int screen = screenWidth;
        // Both the stored banner bounds and the bounds passed in are narrowed to the screen width;
        // renderFrame passes bannerBounds itself, so both are the same object there.
        if (width > screen) {
            banner.width = screen;
        }
        if (bounds.width > screen) {
            bounds.width = screen;
        }
        Texture texture = this.bannerTexture;
        if (texture == null) {
            return;
        }
        if (!texture.isReady()) {
            return;
        }
        // The texture is given a nominal 320 by 50 size before fitting, so a 640 by 100
        // bannerBounds draws it at scale 2.
        Texture banner1 = this.bannerTexture;
        banner1.height = 50;
        banner1.width = 320;
        drawTextureFit(banner1, this.bannerBounds);
    }

    /**
     * Load an image layer (texture atlas) and its description.
     */
    public void loadImageLayer(String name, int layer, boolean deferred) {
        // Only the bitmap name is resolved to an extension; the description is looked up from the
        // original name with ".txt", or "c.txt" as the alternative.
        String file = resolveAssetName(name);
        if (!assetExists(file)) {
            logError("Core", "Image layer '" + file + "' not found.");
            return;
        }
        // inScaled off keeps atlas pixels at their stored size so the description coordinates
        // match; inSampleSize shrinks the bitmap by sampleSize in each direction.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = null;
        // With useExternalFiles, a file of the same name in the app's external files directory
        // replaces the packaged asset; on any failure the asset is used.
        if (useExternalFiles) {
            try {
                File externalFile = new File(new File(activity.getExternalFilesDir(null).getAbsolutePath()), file);
                if (externalFile.exists()) {
                    bitmap = BitmapFactory.decodeFile(externalFile.getAbsolutePath(), options);
                    if (bitmap != null) {
                        logInfo("Core", "use external file " + externalFile.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                logError("Core", "Error while loading external file" + e.getMessage());
            }
        }
        if (bitmap == null) {
            try {
                try (InputStream in = activity.getAssets().open(file)) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }
            } catch (Exception e) {
                reportError(e);
                logError("Core", "Error while loading external file" + e.getMessage());
                return;
            }
        }
        if (bitmap == null) {
            logError("Core", "Could not load layer '" + file + "'.");
            return;
        }
        // A deferred load does not know the texture size yet, so entries are parsed with 2048.
        // uploadTexture recomputes their UVs from the real size when renderFrame uploads the
        // bitmap.
        int textureSize = 2048;
        if (deferred) {
            // The bitmap is handed to the GL thread under frameLock, so it is never published
            // halfway through a frame's upload loop.
            frameLock.lock();
            try {
                pendingBitmaps[layer] = bitmap;
                bitmapsPending = true;
            } catch (Exception e) {
                reportError(e);
            } finally {
                frameLock.unlock();
            }
        } else {
            // Immediate upload needs a current GL context on the calling thread.
            textureSize = uploadTexture(bitmap, layer, deferred);
        }
        // Parsing replaces this layer's entries; on the immediate path, entries are created after
        // the upload, so they get the real texture size directly.
        if (assetExists(name + ".txt")) {
            parseAtlasDescription(loadTextFile(name + ".txt"), layer, textureSize);
        } else {
            parseAtlasDescription(loadTextFile(name + "c.txt"), layer, textureSize);
        }
        // Only layer 0 sets up the font, the system_line image and the banner, so that atlas must
        // contain those images.
        if (layer == 0) {
            loadFont(0);
            // The line image is narrowed by 4 pixels on each side, so x 100 and width 32 become x
            // 104 and width 24; its UVs are then recomputed.
            ImageEntry line = getImage("system_line", layer);
            lineImage = line;
            Bounds bounds = line.bounds;
            bounds.x += 4;
            bounds.width -= 8;
            line.updateUv();
            bannerTexture = new Texture("as_banner");
            // A banner height of 1 or less is treated as 50, giving 320 by 50 bounds; a height of
            // 100 gives 640 by 100.
            float height = getBannerHeight();
            if (height <= 1.0) {
                height = 50.0F;
            }
            bannerBounds = new Bounds(0, 0, (int) (height / 50 * 320), (int) height);
        }
    }

    public void setAnalyticsListener(AnalyticsListener listener) {
        analyticsListener = listener;
    }

    public float drawTextureFit(Texture texture, float x, float y, float width, float height, float angle) {
        return drawTextureFit(texture, x, y, width, height, 1, 1, angle);
    }

    /**
     * Upload a bitmap as OpenGL texture of the given layer and return its size.
     */
    public final int uploadTexture(Bitmap bitmap, int layer, boolean updateImages) {
        // Every call counts as one loaded file, including calls that fail.
        incrementLoadCounter();
        if (bitmap == null) {
            logError("Core", "The texture data empty");
            return 1;
        }
        // The layer's old GL texture is deleted before a new name is generated, so reloading a
        // layer does not keep both.
        if (textureIds[layer] > 0) {
            GLES20.glDeleteTextures(1, textureIds, layer);
        }
        GLES20.glGenTextures(1, this.textureIds, layer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[layer]);
        // The size is the atlas width before sampling, so a 1024-pixel bitmap loaded with
        // sampleSize 2 reports 2048, and UVs from description coordinates still match the halved
        // bitmap.
        int size = bitmap.getWidth() * sampleSize;
        // Bitmaps under 10 pixels wide are rejected after the texture name is bound but before any
        // pixels are uploaded.
        if (size < 10) {
            logError("Core", "The texture is empty");
            return 1;
        }
        // Mipmaps are generated right after the upload so the
        // trilinear minification filter set below has levels to sample.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Layer 0 clamps to the edge in both directions. Other layers repeat, so
        // their images can be tiled.
        if (layer == 0) {
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }
        // Entries parsed before the upload, as on the deferred path, get the real texture size and
        // fresh UVs.
        if (updateImages) {
            for (int i = 0; i < imageCounts[layer]; i++) {
                imageTable[layer][i].textureSize = size;
                imageTable[layer][i].updateUv();
            }
        }
        // The bitmap's pixels are released after the upload, so it cannot be drawn again, and the
        // layer's pending slot is cleared.
        bitmap.recycle();
        pendingBitmaps[layer] = null;
        return size;
    }

    public void setFullscreen(boolean fullscreen) {
        logInfo("Core", "Do not use setFullscreen");
    }

    public float drawTextureFit(Texture texture, Bounds bounds) {
        return drawTextureFit(texture, bounds.x, bounds.y, bounds.width, bounds.height, 0.0F);
    }

    /**
     * Parse an atlas description: one image per line, fields separated by spaces.
     */
    public void parseAtlasDescription(String text, int layer, int textureSize) {
        int length = text.length();
        // Resetting the count replaces the layer's entries; old objects stay in the array but are
        // no longer seen.
        imageCounts[layer] = 0;
        String line = "";
        boolean separatorAdded = false;
        // Each run of spaces becomes one ';', '=' and '\r' are dropped, and '\n' ends a line. For
        // example "hero = 10 20 32 32" becomes "hero;10;20;32;32": the '=' leaves the separator
        // flag set, so the space after it adds nothing.
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch != '\n') {
                if (ch != '\r') {
                    if (ch != ' ') {
                        if (ch != '=') {
                            line = line + ch;
                            separatorAdded = false;
                        }
                    } else if (!separatorAdded) {
                        line = line + ";";
                        separatorAdded = true;
                    }
                }
            } else {
                parseAtlasLine(line, layer, textureSize);
                line = "";
            }
        }
        // The last line may lack a newline, so it is parsed here; an empty string is ignored by
        // parseAtlasLine.
        parseAtlasLine(line, layer, textureSize);
    }

    /**
     * Handle a single touch event: banner presses, menu and controller callbacks.
     */
    public void handleTouch(int x, int y, int action, int pointer) {
        // While an interstitial overlay is showing, touches are swallowed and any press state is
        // cleared.
        if (adManager != null) {
            AdManager.InterstitialManager overlay = adManager.interstitial;
            if (overlay != null && overlay.showing) {
                touchDownTime = 0L;
                touchDownPoint.x = -1;
                touchDownPoint.y = -1;
                TouchOverlay.instance.release();
                return;
            }
        }
        this.activePointer = pointer;
        // Action 1 ends a press: the menu and controller see the release position, and then the
        // point is reset to -1.
        if (action == 1) {
            // Converts to view coordinates by subtracting the safe insets and, with the banner at
            // the top, its height: y 300 with safeTop 40 and a 50-pixel banner becomes 210.
            touchPoint.x = x - this.safeLeft;
            if (y >= 0) {
                touchPoint.y = y - safeTop;
                if (bannerPosition == 0 && !isUnlocked()) {
                    this.touchPoint.y -= bannerHeight;
                }
            }
            if (menuView != null) {
                menuView.onTouch(x, y);
            }
            if (getTouchCount() > 0) {
                TouchOverlay.instance.update();
            }
            controller.onTouch();
            // A press that started on the banner and is released inside it opens the promotion.
            if (bannerPressed && !isUnlocked() && bannerBounds.contains(x, y)) {
                openBannerPromotion();
            }
            touchPoint.x = -1;
            touchPoint.y = -1;
            touchDownPoint.x = -1;
            touchDownPoint.y = -1;
            bannerPressed = false;
            if (menuView != null) {
                menuView.onRelease();
            }
        } else if (action == 0 || action == 2) {
            // Action 0 starts a press and action 2 moves it; both record the raw position here,
            // which is converted further down.
            if (action == 0) {
                touchDownTime = currentMillis();
                bannerPressed = false;
                // A press counts as a banner press only while the engine's own placeholder banner
                // is drawn, that is, when no ad banner is shown.
                if (!isUnlocked() && bannerEnabled) {
                    if (adManager == null || !adManager.isBannerShown()) {
                        bannerPressed = bannerBounds.contains(x, y);
                    }
                }
                touchDownPoint.x = x;
                touchDownPoint.y = y;
                // A start x of 0 or less keeps the raw coordinates.
                if (x > 0) {
                    touchDownPoint.x = x - this.safeLeft;
                    if (y >= 0) {
                        touchDownPoint.y = y - safeTop;
                        if (bannerPosition == 0 && !isUnlocked()) {
                            this.touchDownPoint.y -= bannerHeight;
                        }
                    }
                }
            }
            touchPoint.x = x;
            touchPoint.y = y;
            // While the banner is pressed, moves only track whether the pointer is still on it,
            // and the menu does not see them.
            if (bannerPressed) {
                bannerPressed = bannerBounds.contains(x, y);
            } else {
                if (menuView != null) {
                    menuView.onTouch(x, y);
                }
            }
        }
        // A point with x of 0 or less is left as it is; after a release x is -1, so this block is
        // skipped and the controller below sees the cleared point.
        if (touchPoint.x > 0) {
            touchPoint.x = x - this.safeLeft;
            if (y >= 0) {
                touchPoint.y = y - safeTop;
                if (bannerPosition == 0 && !isUnlocked()) {
                    this.touchPoint.y -= bannerHeight;
                }
            }
        }
        if (getTouchCount() > 0) {
            TouchOverlay.instance.update();
        }
        // Every call reaches controller.onTouch here; on a release this is the second call, now
        // with the -1 position.
        controller.onTouch();
        // With no active point, the press time and start point are cleared and the overlay is
        // released.
        if (this.touchPoint.x == -1) {
            touchDownTime = 0L;
            touchDownPoint.x = -1;
            touchDownPoint.y = -1;
            TouchOverlay.instance.release();
        }
    }

    public float drawImageFit(ImageEntry image, float x, float y, float width, float height) {
        return drawImageFit(image, x, y, width, height, 0.0F);
    }

    public int loadInt(String key, int defaultValue) {
        return loadInt(key, defaultValue, false);
    }

    /**
     * Queue a touch event from the UI thread; consecutive events of the same kind are merged.
     */
    public void queueTouch(int x, int y, int action, int pointer) {
        // Without multi-touch, only pointer 0 is queued.
        if (!multiTouchEnabled && pointer != 0) {
            return;
        }
        synchronized (touchLock) {
            int count = queuedTouchCount;
            // A new event with the same action and pointer as the last queued one overwrites it,
            // so a burst of moves between two frames reaches the game as one move to the latest
            // position.
            if (count > 0) {
                TouchEvent[] touches = queuedTouches;
                if (touches[count - 1].action == action && touches[count - 1].pointer == pointer) {
                    touches[count - 1].x = x;
                    touches[count - 1].y = y;
                    touches[count - 1].pointer = pointer;
                    return;
                }
            }
            // At most 299 slots are used. Once they are full, the last slot is overwritten, so the
            // newest event survives and the earlier ones stay.
            if (count + 1 < 300) {
                TouchEvent[] touches = queuedTouches;
                touches[count].action = action;
                touches[count].x = x;
                touches[count].y = y;
                touches[count].pointer = pointer;
                queuedTouchCount = count + 1;
            } else {
                TouchEvent[] touches = queuedTouches;
                touches[count - 1].action = action;
                touches[count - 1].x = x;
                touches[count - 1].y = y;
                touches[count - 1].pointer = pointer;
            }
        }
    }

    public float drawImageFit(ImageEntry image, float x, float y, float width, float height, float angle) {
        return drawImageFit(image, x, y, width, height, 1, 1, angle);
    }

    public int loadInt(String key, int defaultValue, boolean storeDefault) {
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences(logTag, Context.MODE_PRIVATE);
            // With storeDefault, a missing key is written with the default so later reads find it;
            // the default is returned in that case.
            if (!sharedPreferences.contains(key) && storeDefault) {
                saveInt(key, defaultValue);
            }
            return sharedPreferences.getInt(key, defaultValue);
        } catch (Exception e) {
            reportError(e);
            // Any failure is reported and the default is returned.
            return defaultValue;
        }
    }

    /**
     * Allocate the atlas tables and choose the bitmap sample size from the available memory.
     */
    public void setupAtlases(int count) {
        // Replaces all tables, so previously loaded layers are forgotten; each layer holds at most
        // 1024 images.
        imageTable = new ImageEntry[count][1024];
        imageCounts = new int[count];
        pendingBitmaps = new Bitmap[count];
        textureIds = new int[count];
        for (int i = 0; i < count; i++) {
            // -1 marks a layer that has no GL texture yet.
            textureIds[i] = -1;
            pendingBitmaps[i] = null;
            imageCounts[i] = 0;
        }
        try {
            long maxMemory = Runtime.getRuntime().maxMemory();
            logInfo("Core", "Max Memory " + String.valueOf(maxMemory / 1024L / 1024L) + "MB");
            // Estimates four bytes per pixel for a 2048 by 2048 atlas per layer, so one layer
            // needs 16 MB; if that exceeds the heap limit, atlases are loaded at half size.
            long neededMemory = count * 2048 * 2048 * 4;
            logInfo("Core", "Needed Memory " + String.valueOf(neededMemory / 1024L / 1024L) + "MB");
            if (neededMemory > maxMemory) {
                sampleSize = 2;
            }
            logInfo("Core", "Engine set InSampleSize to " + String.valueOf(sampleSize));
        } catch (Exception e) {
        }
    }

    public float drawImageFit(ImageEntry image, Bounds bounds) {
        return drawImageFit(image, bounds.x, bounds.y, bounds.width, bounds.height, 0.0F);
    }

    /**
     * Apply new safe area insets and recompute the screen size.
     */
    public final void setSafeArea(int top, int left, int right, int bottom) {
        this.safeLeft = left;
        this.safeTop = top;
        this.safeRight = right;
        this.safeBottom = bottom;
        // With forceWideAspect, the inset on the long side is widened so the view is 16:9. On a
        // 2400 by 1080 landscape screen, 1080/9*16 is 1920, so safeLeft becomes 2400 - 1921 = 479.
        // Portrait applies the same rule to safeTop.
        if (forceWideAspect) {
            int orientation = this.orientation;
            if (orientation == 1) {
                int width = (int) (screenHeight / 9.0F * 16.0F);
                this.safeLeft = screenWidth - (width + 1);
            } else if (orientation == 0) {
                int height = (int) (screenWidth / 9.0F * 16.0F);
                this.safeTop = screenHeight - (height + 1);
            }
        }
        if (this.orientation == 0 && this.safeTop > 0) {
            activity.view().hideSystemUi();
        }
        // setScreenSize returns early when the size is unchanged, so the size is zeroed first to
        // force the view size to be recomputed from the new insets.
        int width = screenWidth;
        int height = screenHeight;
        screenWidth = 0;
        screenHeight = 0;
        setScreenSize(width, height);
        refreshBanner();
    }

    public void drawImage(ImageEntry image, int x, int y, int width, int height) {
        drawImageRect(image, x, y, width, height, 0.0F);
    }

    public boolean setScore(String boardId, long score) {
        return this.score.setScore(boardId, score);
    }

    public void drawImage(ImageEntry image, int x, int y, int width, int height, float angle) {
        drawImageRect(image, x, y, width, height, angle);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void drawImage(ImageEntry image, Bounds bounds) {
        drawImageRect(image, bounds.x, bounds.y, bounds.width, bounds.height, 0.0F);
    }

    public void setScreenSize(int width, int height) {
        // An unchanged size is ignored; callers that need a recompute zero the fields first.
        if (screenHeight == height && screenWidth == width) {
            return;
        }
        screenWidth = width;
        screenHeight = height;
        // For example, a 1080 by 2400 screen with safeTop 80 and safeBottom 40 gives a 1080 by
        // 2280 view.
        viewHeight = height - (safeTop + this.safeBottom);
        viewWidth = width - (safeLeft + safeRight);
        // The menu is resized under the shared lock, so it does not change while a frame or a load
        // uses it.
        lock.lock();
        try {
            if (menuView != null) {
                menuView.setSize(getViewWidth(), getRenderHeight());
            }
        } catch (Exception e) {
            reportError(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Draw a texture scaled to fit within the bounds, aligned by alignX/alignY (0 start, 1 center, 2 end).
     * Returns the scale factor used.
     */
    public float drawTextureFit(Texture texture, float x, float y, float width, float height, int alignX, int alignY, float angle) {
        // A missing or unloaded texture draws nothing and reports scale 1.
        if (texture == null) {
            return 1.0F;
        }
        if (!texture.loaded) {
            return 1.0F;
        }
        int textureWidth = texture.width;
        // The smaller of the two scale factors keeps the whole texture inside the box: a 320 by 50
        // texture in a 640 by 200 box gets scale 2 and is drawn 640 by 100.
        float scale = width / textureWidth;
        int textureHeight = texture.height;
        float scaleY = height / textureHeight;
        if (scale > scaleY) {
            scale = scaleY;
        }
        float drawWidth = textureWidth * scale;
        float drawHeight = textureHeight * scale;
        // Alignment 0 keeps the start edge, 2 the end edge, and any other value centres; in the
        // example above, centring moves y down by (200 - 100) / 2 = 50.
        float drawX = alignX != 0 ? x + (alignX != 2 ? (width - drawWidth) / 2.0F : width - drawWidth) : x;
        float drawY = alignY != 0 ? y + (alignY != 2 ? (height - drawHeight) / 2.0F : height - drawHeight) : y;
        // The whole texture is drawn, so the UVs span 0 to 1.
        spriteBatch.setTexture(texture.ids[0]);
        spriteBatch.setUv(0.0F, 0.0F, 1.0F, 1.0F);
        spriteBatch.drawQuad(drawX, drawY, drawWidth, drawHeight, angle);
        return scale;
    }

    public void setTextSize(int size) {
        // The size is half the line height in pixels: with a 32-pixel font, size 12 gives scale
        // 0.75 and 24-pixel lines. A font height or size below 1 resets the scale to 1.
        fontScale = 1.0F;
        int height = this.fontHeight;
        if (height >= 1 && size >= 1) {
            fontScale = (float) (size * 2) / height;
        }
    }

    /**
     * Draw an image scaled to fit within the bounds, aligned by alignX/alignY (0 start, 1 center, 2 end).
     * Returns the scale factor used.
     */
    public float drawImageFit(ImageEntry image, float x, float y, float width, float height, int alignX, int alignY, float angle) {
        // Fits the same way as drawTextureFit, but uses the atlas region's size and UVs; only a
        // null image draws nothing.
        if (image == null) {
            return 1.0F;
        }
        Bounds bounds = image.bounds;
        int imageWidth = bounds.width;
        float scale = width / imageWidth;
        int imageHeight = bounds.height;
        float scaleY = height / imageHeight;
        if (scale > scaleY) {
            scale = scaleY;
        }
        float drawWidth = imageWidth * scale;
        float drawHeight = imageHeight * scale;
        float drawX = alignX != 0 ? x + (alignX != 2 ? (width - drawWidth) / 2.0F : width - drawWidth) : x;
        float drawY = alignY != 0 ? y + (alignY != 2 ? (height - drawHeight) / 2.0F : height - drawHeight) : y;
        spriteBatch.setTexture(textureIds[image.layer]);
        spriteBatch.setUv(image.u, image.v, image.uvWidth, image.uvHeight);
        spriteBatch.drawQuad(drawX, drawY, drawWidth, drawHeight, angle);
        return scale;
    }

    public void sendEvent(int category, int action) {
        sendEvent(category, action, "", 0L);
    }

    public void drawImageRect(ImageEntry image, float x, float y, float width, float height, float angle) {
        // There is no fitting here: the region is stretched to the given rectangle, and the image
        // must not be null.
        spriteBatch.setTexture(textureIds[image.layer]);
        spriteBatch.setUv(image.u, image.v, image.uvWidth, image.uvHeight);
        spriteBatch.drawQuad(x, y, width, height, angle);
    }

    public void sendEvent(int category, int action, String label) {
        sendEvent(category, action, label, 0L);
    }

    /**
     * Draw text with its baseline at the given position.
     */
    public void drawText(String text, int x, int y) {
        // Nothing is drawn before a font is loaded, since fontHeight comes from loadFont.
        int height = this.fontHeight;
        if (height < 1) {
            return;
        }
        float lineHeight = (int) (height * fontScale);
        // y is the baseline, which lies 80% of the way down the scaled line, so the glyph quads
        // start 0.8 line heights above it.
        int top = (int) (y - getFontHeightScaled());
        int cursor = x;
        for (int i = 0; i < text.length(); i++) {
            ImageEntry glyph = getGlyph(text.charAt(i));
            if (glyph != null) {
                spriteBatch.setTexture(textureIds[glyph.layer]);
                float glyphWidth = glyph.bounds.width * fontScale;
                spriteBatch.setUv(glyph.u, glyph.v, glyph.uvWidth, glyph.uvHeight);
                SpriteBatch batch = spriteBatch;
                float left = cursor;
                batch.drawQuad(left, top, glyphWidth, lineHeight, 0.0F);
                // The cursor advances by the scaled glyph width plus charSpacing and is truncated
                // to whole pixels at each step.
                cursor = (int) (left + (glyphWidth + charSpacing));
            }
        }
        if (underlineText) {
            // The underline is one twelfth of the line height thick, at least 1 pixel, and sits
            // 80% down the line: a 24-pixel line gets a 2-pixel underline at top + 19, spanning
            // every drawn glyph.
            int thickness = (int) max(1.0F, lineHeight / 12.0F);
            instance.fillRect(x, top + (int) (lineHeight * 0.8F), cursor - x, thickness);
        }
    }

    public final long elapsedNanos() {
        long nanoTime = System.nanoTime();
        long start = this.startNanos;
        // The first call after startNanos is zeroed returns 0 and starts the clock;
        // onSurfaceCreated and onResume zero it to restart timing.
        if (start == 0L) {
            this.startNanos = nanoTime;
            return 0L;
        }
        return nanoTime - start;
    }

    /**
     * Send an analytics event built from category, action and label.
     */
    public void sendEvent(int category, int action, String label, long value) {
        try {
            // Without a listener, nothing is built or sent.
            if (analyticsListener == null) {
                return;
            }
            String actionName = "";
            String categoryName;
            // Unknown codes map to an empty name rather than failing.
            switch (category) {
                case 1:
                    categoryName = "Game";
                    break;
                case 2:
                    categoryName = "SocialMedia";
                    break;
                case 3:
                    categoryName = "App";
                    break;
                case 4:
                    categoryName = "TurnBasedGame";
                    break;
                case 5:
                    categoryName = "Screenshot";
                    break;
                case 6:
                    categoryName = "RewardAd";
                    break;
                case 7:
                    categoryName = "Payment";
                    break;
                case 8:
                    categoryName = "Promotion";
                    break;
                case 9:
                    categoryName = "MultiplayerGame";
                    break;
                case 10:
                    categoryName = "InterstitialAd";
                    break;
                case 11:
                    categoryName = "BannerAd";
                    break;
                default:
                    categoryName = "";
                    break;
            }
            switch (action) {
                case 1:
                    actionName = "Share";
                    break;
                case 2:
                    actionName = "Done";
                    break;
                case 3:
                    actionName = "Homepage";
                    break;
                case 4:
                    actionName = "MoreGames";
                    break;
                case 5:
                    actionName = "RateApp";
                    break;
                case 6:
                    actionName = "InAppBanner";
                    break;
                case 7:
                    actionName = "Start";
                    break;
                case 8:
                    actionName = "StartAuto";
                    break;
                case 9:
                    actionName = "Join";
                    break;
                case 10:
                    actionName = "JoinAuto";
                    break;
                case 11:
                    actionName = "Turn";
                    break;
                case 12:
                    actionName = "About";
                    break;
                case 13:
                    actionName = "Policy";
                    break;
                case 14:
                    actionName = "Terms";
                    break;
                case 15:
                    actionName = "Cookies";
                    break;
                case 16:
                    actionName = "Hint";
                    break;
                case 17:
                    actionName = "Ask";
                    break;
                case 18:
                    actionName = "Show";
                    break;
                case 19:
                    actionName = "Earn";
                    break;
                case 20:
                    actionName = "Store";
                    break;
                case 21:
                    actionName = "Pay";
                    break;
                case 22:
                    actionName = "Payed";
                    break;
                case 23:
                    actionName = "Rest";
                    break;
                case 24:
                    actionName = "Market";
                    break;
                case 25:
                    actionName = "OpenLink";
                    break;
                case 26:
                    actionName = "AskForInstall";
                    break;
                case 27:
                    actionName = "InstallInstant";
                    break;
                case 28:
                    actionName = "InterstitialDlg";
                    break;
                case 29:
                    actionName = "InterstitialInApp";
                    break;
                default:
                    break;
            }
            // Parts are joined with underscores and empty parts are skipped: category 2, action 1
            // and label "x" give "SocialMedia_Share_x", while an unknown category with action 1
            // gives "Share".
            String eventName;
            if (actionName.length() > 0) {
                eventName = (categoryName.length() > 0 ? categoryName + "_" : categoryName) + actionName;
            } else {
                eventName = categoryName;
            }
            if (label.length() > 0) {
                if (eventName.length() > 0) {
                    eventName = eventName + "_";
                }
                eventName = eventName + label;
            }
            // An event whose name is empty is not sent.
            if (eventName.length() > 0) {
                analyticsListener.logEvent(eventName, categoryName, actionName, value);
                logInfo("Core", "Event: " + eventName + " =  " + String.valueOf(value));
            }
        } catch (Exception e) {
            logError("Core", "send Event Error");
        }
    }

    /**
     * Draw text vertically centered in the box; align 0 left, 2 right, otherwise centered.
     */
    public void drawText(String text, int x, int y, int width, int height, int align) {
        // The text is measured once, and the baseline is placed at the middle of the box plus half
        // the text height; align 2 puts 80-pixel text in a 200-pixel box at x + 120.
        Bounds size = measureText(text);
        if (align == 0) {
            drawText(text, x, y + height / 2 + size.height / 2);
        } else if (align == 2) {
            drawText(text, x + width - size.width, y + height / 2 + size.height / 2);
        } else {
            drawText(text, x + width / 2 - size.width / 2, y + height / 2 + size.height / 2);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The score handler sees the result first; true means it handled the result.
            if (score.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (gamePlugin != null) {
                throw null;
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (servicePlugin != null) {
                throw null;
            }
        } catch (Exception e) {
            reportError(e);
        }
        return false;
    }

    public void setScreenId(int screen) {
        // Codes outside 1..16 are reported as "Unknow_" followed by the number, for example
        // "Unknow_42".
        switch (screen) {
            case 1:
                setScreenName("Main");
                break;
            case 2:
                setScreenName("Pause");
                break;
            case 3:
                setScreenName("Finish");
                break;
            case 4:
                setScreenName("Highscore");
                break;
            case 5:
                setScreenName("GameOver");
                break;
            case 6:
                setScreenName("Help");
                break;
            case 7:
                setScreenName("Easy");
                break;
            case 8:
                setScreenName("Medium");
                break;
            case 9:
                setScreenName("Hard");
                break;
            case 10:
                setScreenName("Levels");
                break;
            case 11:
                setScreenName("Game");
                break;
            case 12:
                setScreenName("Settings");
                break;
            case 13:
                setScreenName("Loading");
                break;
            case 14:
                setScreenName("Achievements");
                break;
            case 15:
                setScreenName("Interstitial");
                break;
            case 16:
                setScreenName("About");
                break;
            default:
                setScreenName("Unknow_" + String.valueOf(screen));
                break;
        }
    }

    public void drawText(String text, Bounds bounds) {
        drawText(text, bounds.x, bounds.y, bounds.width, bounds.height, 1);
    }

    /**
     * Draw a frame; returns false when the frame was skipped because the engine is busy.
     */
    public boolean drawFrame() {
        // The counters are reset even when the frame is skipped.
        spriteCount = 0;
        drawCallCount = 0;
        // tryLock keeps the GL thread from blocking while loading or a lifecycle callback holds
        // the shared lock; the frame is reported as skipped instead.
        if (!frameLock.tryLock()) {
            logInfo("Core", "skip frame");
            return false;
        }
        try {
            // renderFrame sets redrawRequested again while bitmaps are still pending, so the loop
            // keeps rendering until a frame ends without them.
            redrawRequested = true;
            while (redrawRequested) {
                redrawRequested = false;
                renderFrame();
            }
            // Runs right after rendering, so the screenshot reads the pixels of the frame just
            // drawn.
            shareScreenshotIfPending();
        } catch (Exception e) {
            reportError(e);
        } finally {
            frameLock.unlock();
        }
        return true;
    }

    /**
     * Load the app content on the loading thread.
     */
    public final void loadApp() {
        logInfo("Core", "start app loading");
        // The whole load holds the shared lock, so drawFrame skips frames until onLoad and onStart
        // finish.
        lock.lock();
        try {
            TouchOverlay.instance.reset();
            // Counts the files loaded during onLoad; a positive loadCounterMax that differs from
            // the count only produces a log line.
            loadCounter = 0;
            controller.onLoad();
            logInfo("Core", "App setup: " + loadCounter + " files loaded");
            int max = loadCounterMax;
            if (max > 0 && max != loadCounter) {
                logInfo("Core", "LoadCounter(" + loadCounter + ") doesn't match LoadCounterMax(" + loadCounterMax + ")!");
            }
            controller.onStart();
            sensor.start();
        } catch (Exception e) {
            reportError(e);
        } finally {
            lock.unlock();
        }
        // appLoaded is set even if onLoad or onStart threw, so rendering starts either way.
        logInfo("Core", "App loaded");
        appLoaded = true;
        activity.appIsLoaded();
    }

    public void setAlphaBlend(boolean enabled) {
        // The mapping is inverted: enabled selects source-alpha blending, and disabled selects the
        // premultiplied one.
        setPremultipliedBlend(!enabled);
    }

    public void onKeyDown(int keyCode) {
        // -1 is ignored because onKey uses -1 to mean "no key" in the other position.
        if (keyCode != -1) {
            if (adManager != null) {
                AdManager.InterstitialManager overlay = adManager.interstitial;
                // Keys are dropped while the interstitial overlay is showing.
                if (overlay != null && overlay.showing) {
                    return;
                }
            }
            if (controller != null) {
                controller.onKey(keyCode, -1);
            }
        }
    }

    /**
     * Read the store type from system_config.txt and set up the atlas tables.
     */
    public void loadSystemConfig() {
        // Stays 0 when the file is missing, is shorter than four characters or holds no keyword;
        // otherwise the first keyword matched in this order sets type 4, 5 or 1.
        systemType = 0;
        try {
            if (assetExists("system_config.txt")) {
                String config = loadTextFile("system_config.txt").toLowerCase();
                if (config.length() > 3) {
                    if (config.contains("huawei")) {
                        systemType = 4;
                    } else if (config.contains("samsung")) {
                        systemType = 5;
                    } else if (config.contains("amazon")) {
                        systemType = 1;
                    }
                }
            }
        } catch (Exception e) {
            logError("Core", "Error while reading system config");
        }
        // Always prepares a single atlas layer, discarding any earlier tables.
        setupAtlases(1);
    }

    public void moveToBack() {
        // Skipped during automated UI testing, so the test run is not sent to the background.
        if (!ActivityManager.isUserAMonkey() && !isTestMode()) {
            activity.moveTaskToBack(true);
        }
    }

    public void onKeyUp(int keyCode) {
        // Mirrors onKeyDown, but passes the key in the second position.
        if (keyCode != -1) {
            if (adManager != null) {
                AdManager.InterstitialManager overlay = adManager.interstitial;
                if (overlay != null && overlay.showing) {
                    return;
                }
            }
            if (controller != null) {
                controller.onKey(-1, keyCode);
            }
        }
    }

    public void share() {
        if (socialMedia != null) {
            // With a surface, the next frame saves a screenshot and shares it with the share text;
            // without one, the text alone is shared.
            if (surfaceReady) {
                screenshotPending = true;
            } else {
                socialMedia.shareApp();
            }
            // The share event is sent when sharing is requested, not when it completes.
            sendEvent(2, 1);
        }
    }

    public void fillRect(float x, float y, float width, float height) {
        fillRect(x, y, width, height, 0.0F);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        logInfo("Core", "Screen size  " + String.valueOf(width) + " x " + String.valueOf(height));
        // Runs under the shared lock; the size fields are zeroed so that setScreenSize recomputes
        // the view even when the surface kept its size.
        lock.lock();
        try {
            resetProjection();
            screenWidth = 0;
            screenHeight = 0;
            setScreenSize(width, height);
            surfaceReady = true;
        } catch (Exception e) {
            reportError(e);
        } finally {
            lock.unlock();
        }
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        spriteBatch.setClip(0, 0, viewWidth, viewHeight);
        projectionMatrix.loadIdentity();
        projectionMatrix.ortho(0.0F, viewWidth, viewHeight, 0.0F, 0.0F, 1.0F);
        // The banner is refreshed on the UI thread only when the surface height changed.
        if (lastSurfaceHeight != height) {
            lastSurfaceHeight = height;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AsgardEngine.this.refreshBanner();
                }
            });
        }
    }

    /**
     * Save a requested screenshot and share it or hand it to the controller.
     */
    @SuppressLint("SetWorldReadable")
    public final void shareScreenshotIfPending() {
        if (!screenshotPending) {
            return;
        }
        // The flag is cleared before any work, so a failure does not retry on every frame.
        screenshotPending = false;
        File dir;
        File file;
        try {
            int left = this.safeLeft;
            int right = this.safeRight;
            // glReadPixels counts rows from the bottom, so the bottom inset is the y origin, and
            // the area is the screen minus all safe insets. A null bitmap makes compress throw,
            // which ends in the catch below with a toast.
            Bitmap bitmap = captureScreen(left, this.safeBottom, screenWidth - (left + right), screenHeight - (safeTop + this.safeBottom));
            dir = new File(activity.getCacheDir(), "images");
            dir.mkdirs();
            // The same cache file is overwritten on every share.
            file = new File(dir, "screen2share.png");
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
            }
        } catch (Exception e) {
            reportError(e);
            showToast("Can not create screenshot for sharing :-(");
            return;
        }
        try {
            // The file and its folder are made readable for all users; if that fails, it is only
            // logged.
            if (!file.setReadable(true, false)) {
                logError("Core", "can not change screenshot permission");
            }
            if (!dir.setReadable(true, false)) {
                logError("Core", "can not change images dir permission");
            }
        } catch (Exception e) {
            reportError(e);
            showToast("Can not create screenshot for sharing :-(");
            return;
        }
        // With useSystemShare off, the controller receives the file path and handles the sharing
        // itself.
        if (!useSystemShare) {
            controller.onScreenshot(file.getAbsolutePath());
            sendEvent(5, 1);
            return;
        }
        try {
            // The FileProvider authority is the package name plus ".provider", which must match
            // the app's provider declaration.
            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, SocialMediaHelper.buildShareText());
            activity.startActivity(Intent.createChooser(intent, "Share photo"));
        } catch (Exception e) {
            showToast("Can not load screenshot for sharing :-(");
            reportError(e);
            return;
        }
        sendEvent(5, 1);
    }

    public void fillRect(float x, float y, float width, float height, float angle) {
        // Rectangles use source-alpha blending on the white blank texture, so the current colour
        // and alpha show as set. Premultiplied blending is restored afterwards, and each switch
        // flushes the batch.
        setPremultipliedBlend(false);
        bindBlankTexture();
        spriteBatch.drawQuad(x, y, width, height, angle);
        setPremultipliedBlend(true);
    }

    /**
     * Set up the GL state, shaders and menu, then start loading the app on a background thread.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface means a new GL context, so loading starts over, and appLoaded stays false
        // until the new loadApp finishes.
        appLoaded = false;
        frameTimer.start((int) getTimeMillis());
        Thread.currentThread().setName("ASCore");
        int[] values = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, values, 0);
        logInfo("Core", "GL_MAX_TEXTURE_SIZE " + String.valueOf(values[0]));
        maxTextureSize = values[0];
        // Atlases are 2048 pixels wide, so a smaller limit triggers a fatal dialog; setup
        // continues behind it.
        if (values[0] < 2048) {
            showFatalDialog("Unsupported texture size");
        }
        // Dither, depth test and culling start disabled
        // and blending enabled, for 2D drawing.
        GLES20.glClearDepthf(1.0F);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_ALPHA);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_ALPHA);
        ShaderLoader.loadShaders();
        // An empty menu file returns here, so the shader program, sprite batch, blank texture and
        // loading thread are not set up.
        if (menuFile.length() > 0) {
            String menu = loadTextFile(menuFile);
            if (menu.length() == 0) {
                logError("Core", "menu file empty");
                return;
            }
            (menuView = new MenuView()).load(menu);
            menuView.setSize(getViewWidth(), getRenderHeight());
        }
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        spriteBatch.setClip(0, 0, viewWidth, viewHeight);
        projectionMatrix.loadIdentity();
        projectionMatrix.ortho(0.0F, viewWidth, viewHeight, 0.0F, 0.0F, 1.0F);
        // The shader program must exist before spriteBatch.init; resetProjection passes the
        // projection to it only once it is set.
        shaderProgram = ShaderLoader.createDefaultProgram();
        resetProjection();
        spriteBatch.init(shaderProgram);
        // eraseColor(-1) fills the bitmap with opaque white, which is the texture fillRect draws
        // with.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(-1);
        blankTexture = new Texture(bitmap);
        logInfo("Core", "add app loading to queue");
        try {
            // Loading runs on its own thread and takes the shared lock; meanwhile, the render
            // thread keeps skipping frames.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AsgardEngine.this.loadApp();
                    } catch (Exception e) {
                        reportError(e);
                    }
                }
            }).start();
            // controller.onSurfaceCreated runs under the same lock, so it waits if loading has
            // already taken it.
            lock.lock();
            try {
                try {
                    controller.onSurfaceCreated();
                } catch (Exception e) {
                    reportError(e);
                }
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
            reportError(e);
        }
        if (gamePlugin != null) {
            throw null;
        }
        // Restarting the clock makes the next frame's time count from zero again.
        startNanos = 0L;
        lastFrameTime = elapsedMillis();
        surfaceReady = true;
        activity.view().resumeRendering();
    }

    public void startHelper() {
        ASActivity.initHelperHandler();
    }

    public float getFontHeightScaled() {
        // This is 80% of the scaled line height, the distance from the top of a line to the
        // baseline that drawText uses.
        return fontHeight * fontScale * 0.8F;
    }

    public void onBackPressed() {
        if (controller != null) {
            controller.onBack();
        }
    }

    /**
     * Show the version information repeatedly as toast (used for monkey tests).
     */
    public void showVersionToast() {
        String info = "";
        try {
            PackageInfo packageInfo = instance.getActivity().getPackageManager()
                    .getPackageInfo(instance.getActivity().getApplicationInfo().packageName, 0);
            // Builds the version name and code, a fixed tag and, when known, the build time; any
            // failure leaves the text empty or partial.
            info = "Version: " + packageInfo.versionName + "\n";
            info = info + "Code: " + packageInfo.versionCode + "\n";
            info = info + "Tag: f31a0216\n";
            long buildTime = ASAbout.DateUtils.getBuildDate(instance.getActivity());
            if (buildTime > 1L) {
                info = info + "Build: " + ASAbout.DateUtils.getDate("yyyy_MM_dd_HH_mm_ss", buildTime);
                ASAbout.DateUtils.getDate("yyyy", buildTime);
            }
        } catch (Exception e) {
        }
        final String message = info;
        // Ticks every 3 seconds for 30 seconds, with the first tick at once, so the toast repeats
        // about ten times.
        new CountDownTimer(30000L, 3000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                Toast.makeText(AsgardEngine.this.activity, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    public double getDeltaTime() {
        return deltaTime;
    }

    public void onPause() {
        try {
            // Each step has its own try, so one failure does not stop the others.
            if (adManager != null) {
                adManager.pause();
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (controller != null) {
                // State is saved under the shared lock, so it never runs during a frame.
                lock.lock();
                try {
                    try {
                        controller.saveState();
                    } catch (Exception e) {
                        reportError(e);
                    }
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            for (int i = 0; i < components.size; i++) {
                try {
                    // Component failures here are ignored without being reported.
                    components.items[i].onPause();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (servicePlugin != null) {
                throw null;
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    public void buyUnlock() {
        // Runs only when the app is not yet unlocked, is on the default store, and has an ads
        // controller that allows the purchase.
        if (!canBuyUnlock()) {
            return;
        }
        if (adsController != null) {
            adsController.startUnlock();
        }
    }

    public void showFatalDialog(final String message) {
        // The dialog is built on the UI thread and cannot be cancelled; OK only sends the task to
        // the background.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when the activity is already finishing.
                if (!instance.getActivity().isFinishing()) {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(AsgardEngine.this.activity,
                            android.R.style.Theme_DeviceDefault_Light_NoActionBar);
                    AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
                    builder.setTitle("Sorry :-(");
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AsgardEngine.this.moveToBack();
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Get the glyph image of a character; unknown characters fall back to the space glyph.
     */
    public ImageEntry getGlyph(char c) {
        ImageEntry glyph;
        if (c < '\0') {
            glyph = glyphs[32];
        } else if (c > '\u00ff') {
            glyph = extendedGlyphs.get((int) c);
            if (glyph == null) {
                glyph = glyphs[32];
                logDebug("Core", "missing ex char image '" + c + "' [" + String.valueOf((int) c) + "]");
            }
        } else {
            glyph = glyphs[c];
        }
        if (glyph != null) {
            // Zero-width glyphs also fall back to the space glyph, so they still advance by a
            // space. A null result is only logged, and drawText and measureText skip it.
            if (glyph.bounds.width < 1) {
                glyph = glyphs[32];
            }
        } else {
            logDebug("Core", "missing char image '" + c + "' [" + String.valueOf((int) c) + "]");
        }
        return glyph;
    }

    public AdsController getAdsController() {
        return adsController;
    }

    public void changeScreen(int screen) {
        changeScreen(screen, false);
    }

    public boolean isOverlayActive() {
        try {
            // True while an overlay reports that it is showing or the social media helper is
            // active; each check reports its own failure and moves on.
            if (OverlayState.isShowing()) {
                return true;
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (socialMedia != null) {
                return socialMedia.isActive();
            }
        } catch (Exception e) {
            reportError(e);
        }
        return false;
    }

    /**
     * Request a screen change; an interstitial may be shown before it.
     */
    public void changeScreen(int screen, boolean immediate) {
        // Only records the target; renderFrame performs the change on the first frame without an
        // interstitial overlay.
        setViewBusy(true);
        pendingScreen = screen;
        screenTransition = true;
        if (!isOverlayActive() && adManager != null && !isUnlocked()) {
            // The interstitial is requested with a 1000 ms delay, or 1 ms when immediate, and only
            // when no overlay is active, an ad manager exists and the app is not unlocked.
            int delay = !immediate ? 1000 : 1;
            adManager.requestInterstitial(delay);
        }
    }

    public ObjectList<String> getImageNames(int layer) {
        ObjectList<String> names = new ObjectList<>(String.class);
        // A layer out of range gives an empty list.
        if (layer >= 0 && layer < imageTable.length) {
            for (int i = 0; i < imageCounts[layer]; i++) {
                if (i < imageTable[layer].length && imageTable[layer][i] != null) {
                    names.add(imageTable[layer][i].name);
                }
            }
        }
        return names;
    }

    /**
     * Move the queued touches out under the lock and handle them.
     */
    public final void processTouchQueue() {
        int count;
        // Events are copied out under touchLock and handled after it is released, so the UI thread
        // can keep queueing while the game reacts.
        synchronized (touchLock) {
            count = queuedTouchCount;
            for (int i = 0; i < queuedTouchCount; i++) {
                drainingTouches[i].copyFrom(queuedTouches[i]);
            }
            queuedTouchCount = 0;
        }
        // The first exception stops handling, and the remaining copied events of this frame are
        // dropped.
        for (int i = 0; i < count; i++) {
            try {
                TouchEvent touch = drainingTouches[i];
                handleTouch(touch.x, touch.y, touch.action, touch.pointer);
            } catch (Exception e) {
                reportError(e);
                break;
            }
        }
    }

    public void openBannerPromotion() {
        // Needs the social media helper created in init.
        if (socialMedia != null) {
            socialMedia.openMoreGames(false, true);
            sendEvent(2, 6);
        }
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void showScore(String boardId) {
        score.showScore(boardId, false);
    }

    public void incrementLoadCounter() {
        // Progress is reported against loadCounterMax each time a file is counted.
        int count = ++loadCounter;
        activity.setLoadProgress(count, loadCounterMax);
    }

    /**
     * Load a text file from the external files dir (if enabled) or from the assets.
     */
    public String loadTextFile(String name) {
        // Counts as a loaded file even when the file is missing.
        incrementLoadCounter();
        String file = resolveAssetName(name);
        if (!assetExists(file)) {
            logError("Core", "File '" + file + "' not found.");
            return "";
        }
        try {
            InputStream stream = null;
            // An external copy replaces the asset when it exists.
            if (this.useExternalFiles) {
                File externalFile = new File(new File(activity.getExternalFilesDir(null).getAbsolutePath()), file);
                logInfo("Core", "use external file " + externalFile.getAbsolutePath());
                if (externalFile.exists()) {
                    stream = new FileInputStream(externalFile);
                    logInfo("Core", "use external file " + externalFile.getAbsolutePath());
                }
            }
            if (stream == null) {
                stream = activity.getAssets().open(file);
            }
            if (stream == null) {
                logError("Core", "Can not load file '" + file + "'");
                return "";
            }
            // Reads as many bytes as available() reports, in one read, and decodes them with the
            // platform default charset.
            byte[] data = new byte[stream.available()];
            stream.read(data);
            stream.close();
            return new String(data);
        } catch (IOException e) {
            // Missing files and read errors both give an empty string.
            reportError(e);
            return "";
        }
    }

    public void refreshController() {
        if (controller != null) {
            controller.onRefresh();
        }
    }

    /**
     * Initialize the engine services: system type, unlock, social media, ads and purchases.
     */
    public void init() {
        try {
            // The installed app label becomes appName; on failure the default stays.
            PackageManager packageManager = getActivity().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getActivity().getApplicationInfo().packageName, 0);
            if (applicationInfo != null) {
                String label = packageManager.getApplicationLabel(applicationInfo).toString();
                if (label.length() > 0) {
                    appName = label;
                }
            }
        } catch (Exception e) {
            Log.e("Core", "Can't get app name");
        }
        imageManager = ImageManager.create(activity);
        sensor = new ASSensor();
        audioManager = new AudioManager();
        // The store type must be known before the checks below; this call also sets up one atlas
        // layer.
        loadSystemConfig();
        int type = getSystemType();
        String message;
        if (type == 0) {
            message = "System ANDROID";
        } else if (type == 1) {
            message = "System AMAZON";
        } else if (type == 4) {
            message = "System HUAWEI";
        } else if (type == 5) {
            message = "System SAMSUNG";
        } else {
            // Unknown store types are reset to 0, the default store.
            systemType = 0;
            message = "System UNKNOWN force ANDROID";
        }
        logInfo("Core", message);
        if (crashHandler != null) {
            crashHandler.setEngine(this);
        }
        // onConfigure runs before premium, the ad ids, the banner position and the orientation are
        // read below, so any of them it sets take effect.
        controller.onConfigure();
        // With debug logging on, one specific device id forces premium.
        if (isDebugEnabled() && Settings.Secure.getString(instance.getActivity().getContentResolver(), "android_id")
                .equalsIgnoreCase("c38c63c58209cd5c")) {
            setPremium(true);
        }
        logInfo("Core", "Settings '" + logTag + "'");
        // The ads and unlock controller exists only on the default store without premium, and
        // isUnlocked depends on it.
        if (systemType == 0 && !premium) {
            (adsController = new AdsController()).init(this);
        }
        logInfo("Core", "Init social media");
        (socialMedia = new SocialMediaHelper()).init();
        eventQueue.start();
        // Atlas counts and pending bitmaps are cleared, so layers loaded before init are
        // forgotten.
        for (int i = 0; i < imageCounts.length; i++) {
            imageCounts[i] = 0;
            pendingBitmaps[i] = null;
        }
        bitmapsPending = false;
        lastFrameTime = SystemClock.uptimeMillis();
        applyOrientation();
        // Premium gets no AdManager. Otherwise one is created even when unlocked, and the ad
        // network is initialised only while still locked.
        if (!premium) {
            if (isUnlocked()) {
                logInfo("Core", "Version UNLOCK_APPED");
            } else {
                logInfo("Core", "Version FREE");
                try {
                    AdNetwork.initialize();
                } catch (Exception e) {
                    reportError(e);
                }
            }
            this.adManager = new AdManager(bannerAdId, interstitialAdId);
        } else {
            logInfo("Core", "Version PREMIUM");
        }
        if (!skipScoreInit) {
            score.onCreate();
        }
        // The banner view is added to the layout at bannerPosition and its visibility applied,
        // which also sets bannerHeight.
        if (adManager != null) {
            adManager.addBannerToLayout(activity.layout(), bannerPosition);
            setBannerVisible(showBanner);
        }
    }

    public void refreshBanner() {
        // The banner is refreshed only while locked, and its height is taken over only when the
        // banner should be shown.
        if (adManager != null && !isUnlocked()) {
            adManager.refreshBanner(activity.layout(), bannerPosition);
            if (showBanner) {
                setBannerHeight(adManager.getBannerHeight());
            }
        }
    }

    public void openStore() {
        if (socialMedia != null) {
            socialMedia.openMoreGames(true, false);
            sendEvent(2, 20);
        }
    }

    public int getBannerHeight() {
        // Unlocked apps report no banner height, even if the field still holds one.
        if (isUnlocked()) {
            return 0;
        }
        return bannerHeight;
    }

    public void startAnalytics() {
        // Each call runs initAnalytics on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AsgardEngine.this.initAnalytics();
            }
        }).start();
    }

    public void resetColor() {
        spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    public void showToast(final String message) {
        try {
            // Posted to the UI thread, so it can be called from the GL or the loading thread.
            instance.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(AsgardEngine.this.activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        reportError(e);
                    }
                }
            });
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Parse one atlas line "name;x;y;width;height" and add it to the layer.
     */
    public void parseAtlasLine(String line, int layer, int textureSize) {
        int length = line.length();
        if (length <= 0) {
            return;
        }
        // A trailing ';' is appended so that the last field is stored by the same branch.
        String fields = line + ";";
        int count = length + 1;
        ImageEntry image = new ImageEntry();
        image.textureSize = textureSize;
        image.layer = layer;
        String value = "";
        int index = 0;
        for (int i = 0; i < count; i++) {
            char ch = fields.charAt(i);
            if (ch != ';') {
                value = value + ch;
            } else {
                // Fields are name, x, y, width and height in that order; extra fields are counted
                // and ignored. A non-numeric coordinate throws NumberFormatException to the
                // caller.
                if (index == 0) {
                    image.name = value;
                } else if (index == 1) {
                    image.bounds.x = Integer.parseInt(value);
                } else if (index == 2) {
                    image.bounds.y = Integer.parseInt(value);
                } else if (index == 3) {
                    image.bounds.width = Integer.parseInt(value);
                } else if (index == 4) {
                    image.bounds.height = Integer.parseInt(value);
                }
                index++;
                value = "";
            }
        }
        // Lines with fewer than five fields are dropped; "hero;10;20;32;32" is stored at slot
        // imageCounts[layer], which is then incremented.
        if (index >= 5) {
            image.updateUv();
            ImageEntry[] images = imageTable[layer];
            images[imageCounts[layer]] = image;
            imageCounts[layer]++;
        }
    }

    public void initAnalytics() {
        // Returns early when unlocked, which includes premium, where adManager is null.
        if (isUnlocked()) {
            return;
        }
        if (analyticsListener != null) {
            // The store label passed to the listener follows the system type, with a separate
            // label for instant apps.
            String store = "Unknow";
            try {
                if (getSystemType() == 1) {
                    store = "Amazon";
                } else if (getSystemType() == 5) {
                    store = "Samsung";
                } else if (getSystemType() == 4) {
                    store = "Huawei";
                } else if (isInstantApp()) {
                    store = "PlayInstant";
                    logInfo("Core", "Instant Version");
                } else {
                    store = "Play";
                    logInfo("Core", "Play Version");
                }
            } catch (Exception e) {
                reportError(e);
            }
            analyticsListener.init(activity, store);
        }
        // The ad manager is initialised even when there is no analytics listener.
        adManager.initialize();
        setBannerVisible(showBanner);
    }

    public void applyOrientation() {
        int orientation = this.orientation;
        if (orientation == 1) {
            logInfo("Core", "ScreenOrientation LANDSCAPE");
            // Orientation 1 requests landscape, 2 lets the user's rotation choose either, and
            // anything else requests portrait.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == 2) {
            logInfo("Core", "ScreenOrientation PORTRAIT_AND_LANDSCAPE");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            logInfo("Core", "ScreenOrientation PORTRAIT");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public GameCallbacks getController() {
        return controller;
    }

    public int getTouchDownX() {
        return touchDownPoint.x;
    }

    /**
     * Reset the viewport, offset and orthographic projection for the whole screen.
     */
    public void resetProjection() {
        // Queued quads are flushed first because they are drawn with whatever projection is set
        // when the batch flushes.
        if (spriteBatch.isInitialized()) {
            spriteBatch.flush();
        }
        // The offset places later quads below the top inset, plus the banner height when the
        // banner is at the top and the app is locked; safeTop 40 and a 50-pixel banner start
        // drawing at y 90.
        if (bannerPosition == 0 && !isUnlocked()) {
            spriteBatch.setOffset(new Point(safeLeft, bannerHeight + safeTop));
        } else {
            spriteBatch.setOffset(new Point(safeLeft, safeTop));
        }
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
        spriteBatch.setClip(0, 0, screenWidth, screenHeight);
        // An orthographic projection with y growing downwards: (0,0) is the top-left of the screen
        // and (screenWidth, screenHeight) the bottom-right.
        projectionMatrix.loadIdentity();
        projectionMatrix.ortho(0.0F, screenWidth, screenHeight, 0.0F, 0.0F, 1.0F);
        if (shaderProgram != null) {
            shaderProgram.setProjection(projectionMatrix);
        }
    }

    public void onStart() {
        // Runs before the surface check, so socialMedia must already exist from init.
        socialMedia.shouldShowRateDialog();
        if (!surfaceReady) {
            return;
        }
        try {
            sensor.start();
        } catch (Exception e) {
            reportError(e);
        }
        try {
            // The controller's onStart runs here only after loading; until then loadApp calls it
            // itself.
            if (controller != null && appLoaded) {
                lock.lock();
                try {
                    try {
                        controller.onStart();
                    } catch (Exception e) {
                        reportError(e);
                    }
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (ActivityManager.isUserAMonkey() || isTestMode()) {
                Toast.makeText(activity, "Start Monkey test", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Set a perspective projection; fovY in degrees.
     */
    public void setPerspective(float fovY, float aspect, float near, float far) {
        // 0.0087266… is pi/360, so this is the tangent of half the field of view: 65 degrees with
        // near 0.1 gives top ≈ 0.0637, and the sides are top times the aspect ratio.
        float top = near * (float) Math.tan(fovY * 0.008726646259971648);
        float bottom = -top;
        projectionMatrix.frustum(bottom * aspect, top * aspect, bottom, top, near, far);
    }

    public int getTouchDownY() {
        return touchDownPoint.y;
    }

    public void onResume() {
        if (!surfaceReady) {
            return;
        }
        logInfo("Core", "Welcome back");
        // Zeroing restarts the clock while lastFrameTime keeps its old value, so the first delta
        // is negative, and renderFrame clamps it to 0.
        startNanos = 0L;
        try {
            if (adsController != null) {
                adsController.resume();
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (adManager != null) {
                adManager.resume();
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (gamePlugin != null) {
                throw null;
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            activity.view().resumeRendering();
        } catch (Exception e) {
            reportError(e);
        }
        try {
            for (int i = 0; i < components.size; i++) {
                try {
                    components.items[i].onResume();
                } catch (Exception e) {
                    reportError(e);
                }
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            score.resume();
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (servicePlugin != null) {
                throw null;
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            // State is restored only after loading, under the shared lock.
            if (controller != null && appLoaded) {
                lock.lock();
                try {
                    try {
                        controller.restoreState();
                    } catch (Exception e) {
                        reportError(e);
                    }
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    public void onStop() {
        try {
            // Rendering and the sensor are paused first; each later step catches its own failures.
            activity.view().pauseRendering();
            sensor.stop();
        } catch (Exception e) {
            reportError(e);
        }
        try {
            for (int i = 0; i < components.size; i++) {
                try {
                    components.items[i].onPause();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (controller != null && appLoaded) {
                lock.lock();
                try {
                    try {
                        controller.saveState();
                    } catch (Exception e) {
                        reportError(e);
                    }
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (gamePlugin != null) {
                throw null;
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            // The event queue stops here; within this class, only init starts it again.
            if (eventQueue != null) {
                eventQueue.stop();
            }
        } catch (Exception e) {
            reportError(e);
        }
        try {
            if (servicePlugin != null) {
                throw null;
            }
        } catch (Exception e) {
            reportError(e);
        }
        logInfo("Core", "bye");
    }

    /**
     * Ask the user to install the full app.
     */
    public void showInstallDialog(final String message) {
        instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!instance.getActivity().isFinishing()) {
                        ContextThemeWrapper wrapper = new ContextThemeWrapper(AsgardEngine.this.getActivity(),
                                android.R.style.Theme_DeviceDefault_Light_Dialog);
                        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
                        builder.setTitle(R.string.install_title);
                        // A message of three characters or fewer is replaced by the default
                        // install text.
                        if (message.length() > 3) {
                            builder.setMessage(message);
                        } else {
                            builder.setMessage(R.string.install_message);
                        }
                        try {
                            builder.setIcon(AsgardEngine.this.getActivity().getPackageManager()
                                    .getApplicationIcon(AsgardEngine.this.getActivity().getApplicationContext().getPackageName()));
                        } catch (Exception e) {
                        }
                        builder.setPositiveButton(R.string.install_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    AsgardEngine.this.installInstantApp();
                                    dialog.cancel();
                                    AsgardEngine.this.sendEvent(3, 27);
                                } catch (Exception e) {
                                    reportError(e);
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.install_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.cancel();
                                } catch (Exception e) {
                                    reportError(e);
                                }
                            }
                        });
                        builder.show();
                    }
                    // The ask event is sent even when the dialog is skipped because the activity
                    // is finishing.
                    AsgardEngine.this.sendEvent(3, 26);
                } catch (Exception e) {
                    Log.e("Core", "error while showing the install dialog", e);
                    reportError(e);
                }
            }
        });
    }

    public int getTouchX() {
        return touchPoint.x;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public int getSystemType() {
        return systemType;
    }

    public int getTouchX(int pointer) {
        // Only one point is tracked, so the pointer index is not used.
        return getTouchX();
    }

    public int getSafeBottom() {
        return safeBottom;
    }

    /**
     * Measure the size of a text in the current font.
     */
    public Bounds measureText(String text) {
        int height = this.fontHeight;
        // Without a font or text, an empty Bounds is returned.
        if (height >= 1 && text != null) {
            float scaledHeight = height;
            try {
                int lineHeight = (int) (scaledHeight * fontScale);
                int width = 0;
                for (int i = 0; i < text.length(); i++) {
                    ImageEntry glyph = getGlyph(text.charAt(i));
                    if (glyph != null) {
                        // Each glyph adds its truncated scaled width plus charSpacing, so the
                        // width includes the spacing after the last glyph, as drawText's cursor
                        // does.
                        width += (int) (glyph.bounds.width * fontScale) + charSpacing;
                    }
                }
                return new Bounds(0, 0, width, lineHeight);
            } catch (Exception e) {
                reportError(e);
                return new Bounds();
            }
        }
        return new Bounds();
    }

    /**
     * Bind the plain white texture used for filled rectangles.
     */
    public void bindBlankTexture() {
        // Without a loaded blank texture, the previous texture stays bound and fillRect draws with
        // it.
        if (blankTexture == null) {
            return;
        }
        if (!blankTexture.loaded) {
            return;
        }
        spriteBatch.setTexture(blankTexture.ids[0]);
        shaderProgram.setTexCoords(0.0F, 0.0F, 1.0F, 1.0F);
    }

    public int getTouchY() {
        return touchPoint.y;
    }

    public int getSafeTop() {
        return safeTop;
    }

    public long currentMillis() {
        return (long) elapsedMillis();
    }

    public int getTouchY(int pointer) {
        return getTouchY();
    }

    public void saveInt(String key, int value) {
        try {
            // apply() writes to disk asynchronously; the new value can be read straight away
            // through the same preferences.
            SharedPreferences.Editor editor = activity.getSharedPreferences(logTag, Context.MODE_PRIVATE).edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
            reportError(e);
        }
    }

    public double elapsedMillis() {
        double nanos = elapsedNanos();
        return nanos / 1E06;
    }

    public int getTouchCount() {
        // Returns 0 or 1: an x above 0 counts as one touch.
        if (touchPoint.x > 0) {
            return 1;
        }
        return 0;
    }

    public long getScore(String boardId) {
        return score.score(boardId);
    }

    public void updateSafeAreaLater() {
        try {
            instance.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AsgardEngine.this.updateSafeArea();
                    } catch (Exception e) {
                        reportError(e);
                    }
                }
            });
        } catch (Exception e) {
            reportError(e);
        }
    }

    public void installInstantApp() {
        if (!isInstantApp()) {}
    }

    /**
     * Get the render height without the banner.
     */
    public int getRenderHeight() {
        int position = this.bannerPosition;
        // Banner positions 0 and 1 take bannerHeight off the view height, for example 2280 - 150 =
        // 2130.
        if (position != 0 && position != 1) {
            return viewHeight;
        }
        return viewHeight - bannerHeight;
    }

    /**
     * Read the display cutout insets and apply them as safe area.
     */
    public final void updateSafeArea() {
        ASActivity host = activity;
        if (host == null) {
            return;
        }
        // Only fullscreen activities on API level P or newer read cutout insets; all others keep
        // their current safe area.
        if (host.isFullscreen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if (activity.getWindow() == null) {
                    return;
                }
                if (activity.getWindow().getDecorView().getRootWindowInsets() == null) {
                    return;
                }
                DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout == null) {
                    return;
                }
                int safeInsetTop = displayCutout.getSafeInsetTop();
                int safeInsetBottom = displayCutout.getSafeInsetBottom();
                int safeInsetLeft = displayCutout.getSafeInsetLeft();
                int safeInsetRight = displayCutout.getSafeInsetRight();
                logInfo("Core",
                        "safe area left:" + safeInsetLeft + ", top:" + safeInsetTop + ", right:" + safeInsetRight
                        + ", bottom:" + safeInsetBottom);
                // setSafeArea runs only on a change, since it resizes the view and refreshes the
                // banner.
                if (safeInsetTop != safeTop || safeInsetBottom != this.safeBottom || safeInsetLeft != safeLeft || safeInsetRight != safeRight) {
                    setSafeArea(safeInsetTop, safeInsetLeft, safeInsetRight, safeInsetBottom);
                }
            } catch (Exception e) {
                logError("Core", "can't get display cutouts.");
            }
        }
    }

    public void sendMessage(int id, String message) {
        if (controller != null) {
            controller.onMessage(id, message);
        }
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void requestUnlockCheck() {
        unlockCheckPending = true;
    }

    public boolean canShowScore() {
        return score.canShowScore();
    }

    /**
     * Render one frame: upload pending textures, update timing, run the game,
     * draw banner, safe area bars and the interstitial overlay.
     */
    public final void renderFrame() {
        // The screen is cleared even while loading, so it stays blank until appLoaded.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (!appLoaded) {
            logInfo("Core", "skip while loading app!");
            return;
        }
        // A pending unlock check hides the banner before this frame is drawn.
        if (unlockCheckPending) {
            checkUnlock();
        }
        if (bitmapsPending) {
            // Atlases decoded by loadImageLayer are uploaded here, on the GL thread that owns the
            // context.
            for (int i = 0; i < pendingBitmaps.length; i++) {
                if (pendingBitmaps[i] != null) {
                    uploadTexture(pendingBitmaps[i], i, true);
                    pendingBitmaps[i] = null;
                }
            }
            bitmapsPending = false;
        }
        // Queued textures are uploaded here for the same reason, and then the queue is cleared.
        if (pendingTextures.size > 0) {
            for (int i = 0; i < pendingTextures.size; i++) {
                pendingTextures.items[i].upload();
            }
            pendingTextures.clear();
        }
        resetProjection();
        modelMatrix.loadIdentity();
        double now = elapsedMillis();
        frameStartTime = now;
        // A negative delta, as after the clock restarts in onResume, becomes 0.
        if ((this.deltaTime = now - lastFrameTime) < 0.0) {
            this.deltaTime = 0.0;
        }
        lastFrameTime = now;
        double width = viewWidth;
        double delta = this.deltaTime;
        // Speeds give the distance moved this frame at one view width or height per second: 1080
        // pixels wide at 16 ms gives 17.28.
        speedX = (float) (width * delta) / 1000.0F;
        double height = viewHeight;
        speedY = (float) (height * delta) / 1000.0F;
        // fps is recalculated once more than a second has passed: 61 frames in 1.02 s gives 59.
        double seconds = (now - fpsTimestamp) / 1000.0;
        if (seconds > 1.0) {
            double frames = this.frameCounter;
            if ((fps = (int) (frames / seconds)) < 0) {
                fps = 1;
            }
            this.frameCounter = 0;
            fpsTimestamp = now;
        }
        int frames = this.frameCounter;
        // The counter stops at 100000, so it cannot overflow if the timestamp never advances.
        if (frames < 100000) {
            this.frameCounter = frames + 1;
        }
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        spriteBatch.begin();
        // begin() resets the colour to unset, and drawQuad draws nothing without a colour, so
        // white is set here.
        spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        shaderProgram.setProjection(projectionMatrix);
        spriteBatch.setTexture(textureIds[0]);
        if (bannerPosition == 0 && !isUnlocked()) {
            spriteBatch.setOffset(new Point(safeLeft, this.bannerHeight + safeTop));
        } else {
            spriteBatch.setOffset(new Point(safeLeft, safeTop));
        }
        // All controller and menu work for the frame happens under the shared lock.
        lock.lock();
        try {
            int renderWidth = getViewWidth();
            int renderHeight = getRenderHeight();
            // onResize is called on the first frame and whenever the view or banner size changes.
            if (renderWidth != lastRenderWidth || renderHeight != lastRenderHeight) {
                controller.onResize(renderWidth, renderHeight);
                logInfo("Core", "update render size");
                lastRenderWidth = renderWidth;
                lastRenderHeight = renderHeight;
            }
            // Touches queued since the last frame are handled before the menu update and the draw
            // calls.
            processTouchQueue();
            if (menuView != null) {
                menuView.update();
            }
            render3d();
            setPremultipliedBlend(true);
            TouchOverlay.instance.draw();
            controller.onDraw();
            if (menuView != null) {
                menuView.draw();
            }
        } catch (Exception e) {
            reportError(e);
        } finally {
            lock.unlock();
        }
        // The banner, bars and overlay below are drawn in screen coordinates, without the offset.
        spriteBatch.setOffset(new Point(0, 0));
        setColorRgb(0, 0, 0);
        if (!isUnlocked() && bannerEnabled && !screenshotPending) {
            // The banner strip is always filled black, and the placeholder image is drawn on it
            // only when no ad banner is shown.
            boolean drawPlaceholder = adManager == null || !adManager.isBannerShown();
            Bounds banner = this.bannerBounds;
            banner.x = 0;
            banner.y = 0;
            // A bottom banner is centred horizontally and sits just above the bottom inset: a
            // 2400-pixel screen with a 150-pixel banner and safeBottom 40 places it at y 2210.
            if (bannerPosition != 0) {
                int screen = screenWidth;
                banner.x = screen / 2 - banner.width / 2;
                int screenH = screenHeight;
                int bannerH = this.bannerHeight;
                int bottom = this.safeBottom;
                banner.y = screenH - (bannerH + bottom);
                fillRect(0.0F, screenH - (bottom + bannerH), screen, bannerH);
                setColorRgb(1.0F, 1.0F, 1.0F);
                if (drawPlaceholder) {
                    drawBanner(this.bannerBounds);
                }
            } else {
                // A top banner starts at the top inset.
                int screen = screenWidth;
                banner.x = screen / 2 - banner.width / 2;
                fillRect(0.0F, banner.y = safeTop, screen, this.bannerHeight);
                setColorRgb(1.0F, 1.0F, 1.0F);
                if (drawPlaceholder) {
                    drawBanner(this.bannerBounds);
                }
            }
        }
        // While bitmaps are still pending, the view is covered in black and another frame is
        // requested, so images whose textures are not uploaded yet are never seen.
        if (bitmapsPending) {
            setColorRgb(0.0F, 0.0F, 0.0F);
            fillRect(0.0F, 0.0F, viewWidth, viewHeight);
            redrawRequested = true;
        }
        // The four safe-area strips are filled with their own colours, covering anything drawn
        // into the insets.
        setColor(this.topBarColor);
        fillRect(0.0F, 0.0F, screenWidth, safeTop);
        setColor(leftBarColor);
        fillRect(0.0F, 0.0F, safeLeft, screenHeight);
        setColor(bottomBarColor);
        int screenH = screenHeight;
        int bottom = this.safeBottom;
        fillRect(0.0F, screenH - bottom, screenWidth, bottom);
        setColor(this.rightBarColor);
        int screen = screenWidth;
        int right = this.safeRight;
        fillRect(screen - right, 0.0F, right, screenHeight);
        AdManager.InterstitialManager overlay;
        boolean overlayShown;
        // The overlay is drawn only while an interstitial is showing and the app is locked.
        if (this.adManager != null && !isUnlocked() && (overlay = this.adManager.interstitial) != null && overlay.showing) {
            float progress;
            if (overlay.lastShowTime > 0L) {
                long time = currentMillis();
                AdManager.InterstitialManager current = this.adManager.interstitial;
                // Progress runs from 0 to 1 over the overlay duration. Past 1 the overlay closes
                // and lastShowTime is reset, so it is not closed twice.
                float elapsed = (float) (time - current.lastShowTime) / current.triggerDelay;
                if (elapsed > 1.0F) {
                    current.showInterstitial();
                    this.adManager.interstitial.lastShowTime = 0L;
                }
                // The progress is scaled by 1.3, so the bar is full at about 77% of the delay: at
                // 500 of 1000 ms it shows 0.65.
                progress = clamp(0.0F, elapsed * 1.3F, 1.0F);
            } else {
                progress = 1.0F;
            }
            setColorRgb(0.0F, 0.0F, 0.0F);
            fillRect(0.0F, 0.0F, screenWidth, screenHeight);
            // The bar appears only for delays above 1 ms. It is four sixths of the shorter side
            // wide and a quarter of one sixth tall, so 720 by 45 for a 1080-pixel side, with a
            // translucent white top half.
            if (this.adManager.interstitial.triggerDelay > 1) {
                int unit = min(getViewWidth(), getRenderHeight()) / 6;
                int barWidth = unit * 4;
                int barHeight = unit / 4;
                setColorRgb(0.5F, 0.5F, 0.5F);
                float left = (viewWidth - barWidth) / 2.0F;
                float top = (viewHeight - barHeight) / 2.0F;
                float fullWidth = barWidth;
                float fullHeight = barHeight;
                fillRect(left, top, fullWidth, fullHeight);
                setColorRgb(0.0F, 0.8F, 0.0F);
                fillRect((viewWidth - barWidth) / 2.0F, (viewHeight - barHeight) / 2.0F, progress * fullWidth, fullHeight);
                setColorRgba(1.0F, 1.0F, 1.0F, 0.3F);
                fillRect((viewWidth - barWidth) / 2.0F, (viewHeight - barHeight) / 2.0F, fullWidth, fullHeight / 2.0F);
            }
            resetColor();
            overlayShown = true;
        } else {
            overlayShown = false;
        }
        if (overlayShown) {
            screenTransition = true;
        }
        // The first frame without an overlay after a screen change request carries out that
        // change.
        if (screenTransition && !overlayShown) {
            screenTransition = false;
            try {
                // Safe area, system UI and banner visibility are applied again on the UI thread.
                instance.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AsgardEngine engine = AsgardEngine.this;
                            engine.updateSafeArea();
                            if (engine.orientation == 0 && engine.safeTop > 0) {
                                engine.activity.view().hideSystemUi();
                            }
                            engine.setBannerVisible(engine.showBanner);
                        } catch (Exception e) {
                            reportError(e);
                        }
                    }
                });
            } catch (Exception e) {
                reportError(e);
            }
            lock.lock();
            try {
                AdManager.InterstitialManager pending;
                // When the interstitial has set fallbackPending, the controller gets
                // onScreenChangeAfterAd instead of showPage, and the screen is blacked out for
                // this frame.
                if (this.adManager != null && !isUnlocked() && (pending = this.adManager.interstitial) != null && pending.fallbackPending) {
                    pending.fallbackPending = false;
                    controller.onScreenChangeAfterAd(pendingScreen);
                    instance.sendEvent(3, 29);
                    setColorRgb(0.0F, 0.0F, 0.0F);
                    fillRect(0.0F, 0.0F, screenWidth, screenHeight);
                } else {
                    controller.showPage(pendingScreen);
                }
            } catch (Exception e) {
                reportError(e);
            } finally {
                lock.unlock();
            }
            logInfo("Core", "next Screen");
        }
        spriteBatch.end();
        // renderTime is this frame's work time in milliseconds.
        renderTime = elapsedMillis() - frameStartTime;
    }

    public void checkUnlock() {
        // Once unlocked, the banner is hidden and disabled, and nothing in this class enables it
        // again; a locked app keeps its banner.
        unlockCheckPending = false;
        try {
            if (isUnlocked()) {
                showBanner = false;
                bannerEnabled = false;
                setBannerVisible(false);
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Restore the 2D render state after the 3D pass.
     */
    public void begin2d() {
        // Depth test and face culling are turned off so 2D quads are not rejected
        // after a 3D pass.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        projectionMatrix.loadIdentity();
        projectionMatrix.ortho(0.0F, screenWidth, screenHeight, 0.0F, 0.0F, 1.0F);
        shaderProgram.setProjection(projectionMatrix);
        modelMatrix.loadIdentity();
        // The batch restarts with layer 0 bound and its colour set, since begin() resets the
        // colour to unset.
        spriteBatch.setTexture(textureIds[0]);
        spriteBatch.begin();
        setColorRgba(1.0F, 1.0F, 1.0F, 1.0F);
    }

    public final void setBannerVisible(boolean visible) {
        if (adManager != null) {
            // Showing the banner copies the ad banner's height into bannerHeight; hiding it sets
            // the height to 0, which enlarges the render height and removes the top offset.
            if (visible && !isUnlocked()) {
                adManager.setBannerHidden(false);
                setBannerHeight(adManager.getBannerHeight());
            } else {
                adManager.setBannerHidden(true);
                setBannerHeight(0);
            }
        }
    }

    public boolean isUsingExternalFiles() {
        return useExternalFiles;
    }

    public ASActivity getActivity() {
        return activity;
    }

    public boolean isInstantApp() {
        if (getSystemType() != 0) {}
        return false;
    }

    public void setAdIds(String bannerAdId, String interstitialAdId) {
        this.bannerAdId = bannerAdId;
        this.interstitialAdId = interstitialAdId;
    }

    public void setViewBusy(boolean busy) {
        if (activity.view() != null) {
            activity.view().setBusy(busy);
        }
    }

    public void setGray(float value) {
        spriteBatch.setColor(value, value, value, value);
    }

    public ASView getView() {
        return activity.view();
    }

    /**
     * Read a screen area from the frame buffer into a bitmap (flipped vertically, RGBA to ARGB).
     */
    public Bitmap captureScreen(int x, int y, int width, int height) throws OutOfMemoryError {
        int size = width * height;
        int[] pixels = new int[size];
        int[] converted = new int[size];
        IntBuffer buffer = IntBuffer.wrap(pixels);
        ((Buffer) buffer).position(0);
        try {
            GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            for (int row = 0; row < height; row++) {
                int source = row * width;
                int target = (height - row - 1) * width;
                for (int column = 0; column < width; column++) {
                    int pixel = pixels[source + column];
                    // glReadPixels with GL_RGBA and GL_UNSIGNED_BYTE gives ints whose
                    // byte order is the reverse of ARGB. This swaps the red and blue bytes and
                    // keeps green and alpha. For example, 0xFF0000FF (opaque red as read) becomes
                    // 0xFFFF0000.
                    converted[target + column] = pixel & ~0xff00ff | pixel << 16 & 0xff0000 | pixel >> 16 & 0xff;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return Bitmap.createBitmap(converted, width, height, Bitmap.Config.ARGB_8888);
    }

    public boolean canBuyUnlock() {
        if (isUnlocked()) {
            return false;
        }
        if (getSystemType() != 0) {
            return false;
        }
        if (adsController != null) {
            return adsController.canUnlock();
        }
        return false;
    }

    public void setGrayByte(int value) {
        setGray(value / 255.0F);
    }

    public long getTimeMillis() {
        return System.currentTimeMillis();
    }

    public boolean isUnlocked() {
        // Premium always counts as unlocked, and other stores never do; the default store asks the
        // ads controller, and without one the app counts as locked.
        if (premium) {
            return true;
        }
        if (getSystemType() != 0) {
            return false;
        }
        if (adsController != null) {
            return adsController.isUnlocked();
        }
        return false;
    }

    public void setBannerHeight(int bannerHeight) {
        this.bannerHeight = bannerHeight;
        // A positive height turns showBanner on.
        if (bannerHeight > 0) {
            showBanner = true;
        }
        float height = bannerHeight;
        // The bounds keep a 320:50 ratio and a height of 1 or less is treated as 50; a height of
        // 100 gives 640 by 100.
        if (height <= 1.0) {
            height = 50.0F;
        }
        bannerBounds = new Bounds(0, 0, (int) (height / 50 * 320), (int) height);
    }

    public double getTimeSeconds() {
        double now = System.currentTimeMillis();
        return now / 1000.0;
    }

    public boolean isNboUser() {
        // Unlocked users count as true. Otherwise the stored flag, which defaults to 1, is read
        // once and cached.
        if (instance.isUnlocked()) {
            return true;
        }
        if (!nboUserChecked) {
            nboUserChecked = true;
            nboUser = loadInt("IS_NBO_USER", 1) == 1;
        }
        if (isUnlocked()) {
            if (nboUser) {
                saveInt("IS_NBO_USER", 0);
                nboUser = false;
            }
            return false;
        }
        return nboUser;
    }

    public void setBannerPosition(int bannerPosition) {
        this.bannerPosition = bannerPosition;
    }

    /**
     * Current date as number YYMMDD.
     */
    public int getDateCode() {
        Calendar calendar = Calendar.getInstance();
        // For example, 7 March 2024 gives 24 * 10000 + 3 * 100 + 7 = 240307; years before 2000
        // count as 0.
        return max(0, calendar.get(Calendar.YEAR) - 2000) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    public boolean isFeatureEnabled() {
        return featureFlag;
    }

    public void setColorRgb(float red, float green, float blue) {
        spriteBatch.setColor(red, green, blue, 1.0F);
    }

    /**
     * Number of days between two date codes (YYMMDD).
     */
    public int daysBetween(int firstDate, int secondDate) {
        long days;
        try {
            // Codes are split back into year, month and day, so 240307 gives 2024, 3 and 7; the
            // month is passed minus one because Calendar months start at 0. For 240301 and 240311
            // the result is 10, whichever order they come in.
            int firstYear = firstDate / 10000 + 2000;
            int firstMonth = firstDate % 10000 / 100;
            int firstDay = firstDate % 100;
            int secondYear = secondDate / 10000 + 2000;
            int secondMonth = secondDate % 10000 / 100;
            int secondDay = secondDate % 100;
            Calendar first = Calendar.getInstance();
            first.set(firstYear, firstMonth - 1, firstDay);
            Calendar second = Calendar.getInstance();
            second.set(secondYear, secondMonth - 1, secondDay);
            // This is the absolute difference in milliseconds in whole days, rounded, so the time
            // of day of each Calendar and a daylight saving hour do not change the count.
            days = Math.round(Math.abs(first.getTimeInMillis() - second.getTimeInMillis()) / 86400000.0);
        } catch (Exception e) {
            reportError(e);
            return 0;
        }
        return (int) days;
    }

    /**
     * Load the font glyphs (images named by char code) and digit images of a layer.
     */
    public void loadFont(int layer) {
        // Images named by their character code, such as "65", become glyphs; a code without an
        // image gets findImage's shared 1-pixel fallback, since findImage never returns null.
        for (int i = 0; i < 255; i++) {
            ImageEntry glyph = findImage(String.valueOf(i), layer, false);
            if (glyph != null) {
                glyphs[i] = glyph;
            } else {
                glyphs[i] = new ImageEntry();
            }
        }
        // Names that parse as numbers above 255 go into extendedGlyphs; non-numeric names throw
        // and are skipped.
        ObjectList<String> names = getImageNames(layer);
        for (int i = 0; i < names.size; i++) {
            try {
                int code = Integer.parseInt(names.items[i]);
                if (code > 255) {
                    ImageEntry glyph = findImage(names.items[i], layer, false);
                    if (glyph != null) {
                        extendedGlyphs.put(code, glyph);
                    }
                }
            } catch (Exception e) {
            }
        }
        // The line height is the height of the space glyph, code 32, so the font needs one.
        fontHeight = glyphs[32].bounds.height;
        fontScale = 1.0F;
        // n0 to n11 are looked up in the same layer, and digitWidth is taken from n0.
        digitGlyphs[0] = findImage("n0", layer, false);
        digitGlyphs[1] = findImage("n1", layer, false);
        digitGlyphs[2] = findImage("n2", layer, false);
        digitGlyphs[3] = findImage("n3", layer, false);
        digitGlyphs[4] = findImage("n4", layer, false);
        digitGlyphs[5] = findImage("n5", layer, false);
        digitGlyphs[6] = findImage("n6", layer, false);
        digitGlyphs[7] = findImage("n7", layer, false);
        digitGlyphs[8] = findImage("n8", layer, false);
        digitGlyphs[9] = findImage("n9", layer, false);
        digitGlyphs[10] = findImage("n10", layer, false);
        digitGlyphs[11] = findImage("n11", layer, false);
        digitWidth = digitGlyphs[0].getWidth();
    }

    public void setColorRgba(float red, float green, float blue, float alpha) {
        spriteBatch.setColor(red, green, blue, alpha);
    }

    public ImageEntry getImage(String name) {
        return findImage(name, -1, true);
    }

    public void setColorRgb(int red, int green, int blue) {
        spriteBatch.setColor(red / 255.0F, green / 255.0F, blue / 255.0F, 1.0F);
    }

    public static float max(float a, float b) {
        // Returns b whenever a is not greater than b, which includes a being NaN.
        return !(a > b) ? b : a;
    }

    public static int max(int a, int b) {
        return a <= b ? b : a;
    }

    public static int min(int a, int b) {
        return a >= b ? b : a;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static float clamp(float min, float value, float max) {
        // The argument order is min, value, max.
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static int clamp(int min, int value, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static float toRadians(float degrees) {
        // Multiplies by pi/180, so 90 degrees gives about 1.5708.
        return degrees * 0.017453292F;
    }

    public boolean isEngineReady() {
        return true;
    }

    public boolean isDisabled() {
        return false;
    }

    /**
     * Batches textured quads into a vertex buffer and draws them with the shader program.
     */
    public class SpriteBatch {
        /**
         * Interleaved per vertex: x, y, z, u, v, then r, g, b, a, nine floats in all.
         */
        public FloatBuffer vertexBuffer;
        public ShaderProgram shader = null;
        public int texture = -1;
        public float uMin = 0.0F;
        public float vMin = 0.0F;
        public float uMax = 1.0F;
        public float vMax = 1.0F;
        /**
         * The texture last bound to GL; drawQuad flushes and rebinds when texture differs from it.
         */
        public int boundTexture = -1;
        /**
         * -1 means no colour has been set since begin(), and drawQuad draws nothing then.
         */
        public float red = -1.0F;
        public float green = -1.0F;
        public float blue = -1.0F;
        public float alpha = -1.0F;
        public Point offset = new Point(0, 0);
        public Clip clip = new Clip();
        /**
         * Quads waiting in vertexBuffer, each made of six vertices.
         */
        public int quadCount = 0;
        public final int capacity;

        public SpriteBatch() {
            // 32 quads match the 6912-byte buffer allocated in init.
            capacity = 32;
        }

        public void begin() {
            // Unbinding GL_ARRAY_BUFFER makes the vertex attributes read from the
            // client-side FloatBuffer instead of a VBO.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            shader.bind();
            // Colour is reset to unset, so callers must set a colour after begin before anything
            // is drawn.
            boundTexture = -1;
            quadCount = 0;
            red = -1.0F;
            green = -1.0F;
            blue = -1.0F;
            alpha = -1.0F;
        }

        public void setTexture(int texture) {
            this.texture = texture;
        }

        public void drawQuad(float x, float y, float width, float height, float angle) {
            drawQuad(x, y, width, height, angle, 4);
        }

        /**
         * Add a quad (four vertices: bottom-left, top-left, top-right, bottom-right) unless it is fully clipped.
         */
        public final void addQuad(float[][] vertices) {
            // The bounding box of the quad, after any rotation, is tested against the clip
            // rectangle.
            float minX = vertices[0][0];
            float maxX = vertices[0][0];
            float minY = vertices[0][1];
            float maxY = vertices[0][1];
            for (int i = 1; i < vertices.length; i++) {
                if (minX > vertices[i][0]) {
                    minX = vertices[i][0];
                }
                if (maxX < vertices[i][0]) {
                    maxX = vertices[i][0];
                }
                if (minY > vertices[i][1]) {
                    minY = vertices[i][1];
                }
                if (maxY < vertices[i][1]) {
                    maxY = vertices[i][1];
                }
            }
            Clip clip = this.clip;
            // Quads entirely outside the clip are skipped and are not counted.
            if (!(maxX < clip.left) && !(minX > clip.right) && !(minY > clip.bottom) && !(maxY < clip.top)) {
                float[] color = {red, green, blue, alpha};
                // Two triangles, vertices (0,1,3) and (1,3,2), each vertex followed by the same
                // colour.
                vertexBuffer.put(vertices[0]);
                vertexBuffer.put(color);
                vertexBuffer.put(vertices[1]);
                vertexBuffer.put(color);
                vertexBuffer.put(vertices[3]);
                vertexBuffer.put(color);
                vertexBuffer.put(vertices[1]);
                vertexBuffer.put(color);
                vertexBuffer.put(vertices[3]);
                vertexBuffer.put(color);
                vertexBuffer.put(vertices[2]);
                vertexBuffer.put(color);
                // The batch flushes as soon as 31 quads are queued, so one draw call holds at most
                // 31 quads.
                if (++quadCount + 1 >= 32) {
                    flush();
                }
                AsgardEngine.this.spriteCount++;
            }
        }

        /**
         * Draw a quad rotated by angle (degrees) around a pivot:
         * 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, otherwise the center.
         */
        public void drawQuad(float x, float y, float width, float height, float angle, int pivot) {
            // A negative alpha means no colour has been set since begin(), so the quad is dropped.
            if (alpha < 0.0F) {
                return;
            }
            // A texture change draws the queued quads with the old texture first, since one draw
            // call uses one texture.
            if (boundTexture != texture) {
                flush();
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, boundTexture = texture);
            }
            Point offset = this.offset;
            // The batch offset, made of the safe insets and a top banner, is added here, so
            // callers pass view coordinates.
            float left = x + offset.x;
            float top = y + offset.y;
            float right = left + width;
            float bottom = top + height;
            float[][] vertices = new float[4][];
            // Vertex 0 is the bottom-left corner with v at vMax, so with this y-down projection
            // the image appears upright.
            vertices[0] = new float[]{left, bottom, 0.0F, uMin, vMax};
            vertices[1] = new float[]{left, top, 0.0F, uMin, vMin};
            vertices[2] = new float[]{right, top, 0.0F, uMax, vMin};
            vertices[3] = new float[]{right, bottom, 0.0F, uMax, vMax};
            if (angle != 0.0F) {
                // The defaults put the pivot at the bottom-left, which pivot 2 keeps.
                float pivotX = 0.0F;
                float pivotY = height;
                if (pivot == 0) {
                    pivotY = 0.0F;
                } else if (pivot == 1) {
                    pivotX = width;
                    pivotY = 0.0F;
                } else if (pivot == 2) {
                    pivotX = 0.0F;
                } else if (pivot == 3) {
                    pivotX = width;
                } else {
                    pivotY = height / 2.0F;
                    pivotX = width / 2.0F;
                }
                float centerX = pivotX + left;
                float centerY = pivotY + top;
                // A 2D rotation about the pivot; with y pointing down, a positive angle turns the
                // quad clockwise on screen.
                float radians = AsgardEngine.toRadians(angle);
                float sine = AsgardEngine.sin(radians);
                float cosine = AsgardEngine.cos(radians);
                for (int i = 0; i < 4; i++) {
                    float rotatedX = (vertices[i][0] - centerX) * cosine - (vertices[i][1] - centerY) * sine + centerX;
                    float rotatedY = (vertices[i][0] - centerX) * sine + (vertices[i][1] - centerY) * cosine + centerY;
                    vertices[i][0] = rotatedX;
                    vertices[i][1] = rotatedY;
                }
            }
            addQuad(vertices);
        }

        public final void flush() {
            int count = this.quadCount;
            if (count != 0) {
                // Never draws more than 32 quads, the capacity of the buffer.
                this.quadCount = AsgardEngine.min(count, 32);
                shader.setVertices(vertexBuffer);
                // Every quad is six vertices.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.quadCount * 6);
                this.quadCount = 0;
                AsgardEngine.this.drawCallCount++;
            }
            ((Buffer) vertexBuffer).position(0);
        }

        public void setColor(float red, float green, float blue, float alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }

        public void init(ShaderProgram shader) {
            this.shader = shader;
            // 32 quads × 6 vertices × 9 floats × 4 bytes = 6912 bytes, stored in native byte
            // order.
            ByteBuffer buffer = ByteBuffer.allocateDirect(6912);
            buffer.order(ByteOrder.nativeOrder());
            ((Buffer) (vertexBuffer = buffer.asFloatBuffer())).position(0);
            boundTexture = -1;
        }

        public boolean isInitialized() {
            // True only after init; resetProjection and setPremultipliedBlend check it so they can
            // run before the batch exists.
            return vertexBuffer != null;
        }

        public void setOffset(Point offset) {
            this.offset = offset;
        }

        public void setClip(int x, int y, int width, int height) {
            // Stored as the left, top, right and bottom edges.
            clip.set(x, y, x + width, y + height);
        }

        public void setUv(float u, float v, float width, float height) {
            // UVs are given as origin and size and stored as edges: u 0.25 with width 0.5 gives
            // 0.25 to 0.75.
            uMin = u;
            vMin = v;
            uMax = u + width;
            vMax = v + height;
        }

        public void end() {
            // Draws what is queued, then releases the shader's attributes and program, so other GL
            // code starts from a clean state.
            flush();
            shader.disableAttributes();
            shader.unbind();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * A queued touch event.
     */
    public class TouchEvent {
        public int x;
        public int y;
        public int action;
        public int pointer;

        public void copyFrom(TouchEvent other) {
            // Copies all four fields; processTouchQueue uses it to handle a snapshot that later
            // queueing cannot change.
            x = other.x;
            y = other.y;
            action = other.action;
            pointer = other.pointer;
        }
    }
}
