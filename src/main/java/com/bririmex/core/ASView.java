/*
 * Passes the GL view's touches and back-key releases to the shared AsgardEngine and lets the
 * activity switch rendering between continuous and on-demand drawing. Touches reach the engine
 * through queueTouch as one pointer per event, with only three kinds of action. The activity must
 * be set with setActivity before updateSystemUiVisibility or hideSystemUi can reach it.
 */
package com.bririmex.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import unnamed.AsgardEngine;

/**
 * The GL view of the activity: it hands touches and the back key to the engine.
 */
public class ASView extends GLSurfaceView {
    ASActivity m_activity;
    boolean m_busy = false;

    public ASView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(ASActivity activity) {
        m_activity = activity;
    }

    /**
     * The view stays busy from a requested screen change on.
     */
    public void setBusy(boolean busy) {
        m_busy = busy;
    }

    public void updateSystemUiVisibility() {
        if (m_activity != null && m_activity.isFullscreen())
            hideSystemUi();
    }

    public void hideSystemUi() {
        m_activity.hideSystemUI();
    }

    /**
     * Runs the work on the GL thread once the app is loaded; earlier work is dropped.
     */
    public void queueEventAfterInit(Runnable r) {
        if (AsgardEngine.instance != null && AsgardEngine.instance.appLoaded)
            queueEvent(r);
    }

    public void resumeRendering() {
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    /**
     * In RENDERMODE_WHEN_DIRTY the GL thread draws only when a render is requested, so continuous
     * frames stop until resumeRendering.
     */
    public void pauseRendering() {
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AsgardEngine engine = AsgardEngine.instance;
        // Returning false leaves the event unhandled, so Android sends none of the rest of that
        // gesture to this view.
        if (engine == null)
            return false;
        // For ACTION_MOVE the action index is 0, so a move reports only the first pointer's
        // position, not every finger.
        int index = event.getActionIndex();
        int action;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                action = MotionEvent.ACTION_DOWN;
                break;
            case MotionEvent.ACTION_MOVE:
                action = MotionEvent.ACTION_MOVE;
                break;
            // Up, pointer-up, cancel and any other action all reach the engine as ACTION_UP.
            default:
                action = MotionEvent.ACTION_UP;
                break;
        }
        // Coordinates are cut to whole pixels; the pointer id lets the engine tell fingers apart.
        engine.queueTouch((int) event.getX(index), (int) event.getY(index), action, event.getPointerId(index));
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key reaches the engine as key 1 and is consumed; other keys, or back with no
        // engine, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && AsgardEngine.instance != null) {
            AsgardEngine.instance.onKeyUp(1);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
