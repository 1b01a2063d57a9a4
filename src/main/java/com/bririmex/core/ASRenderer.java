/*
 * Runs the engine's GL startup as a state machine that advances one stage per frame. Until
 * configure() is called, each frame is only cleared to black. After that, five cleared frames
 * pass, the crash handler is installed and the activity's init step runs, then the engine gets
 * surface-created, surface-changed with the last stored size, and a first drawFrame(). One idle
 * frame later, every frame calls drawFrame(); surface callbacks reach the engine directly only
 * from then on, and before that the size is just stored for the CHANGE stage.
 */
package com.bririmex.core;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.AsgardEngine;
import unnamed.CrashHandler;

public class ASRenderer implements GLSurfaceView.Renderer {
    /**
     * Stages run in declared order, one per onDrawFrame call; only NONE, SKIP and DRAW can last
     * several frames.
     */
    enum RenderState
    {
        NONE,
        CONFIGURE,
        SKIP,
        INIT,
        CREATE,
        CHANGE,
        UPLOAD_TO_GPU,
        SETUP_APP,
        DRAW
    }

    /**
     * While set, frames return at once without any GL calls.
     */
    boolean m_waitForResume = false;
    int m_skipFrames = 4;   // we first render one color for some frames, second we upload all to gpu, third we draw
    int m_width = 800;
    int m_height = 600;
    ASRenderer.RenderState m_renderState = ASRenderer.RenderState.NONE;

    public ASRenderer() {
        AsgardEngine.logVerbose("ASRenderer", "init");
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Before DRAW, the engine hears of the surface only through the staged CREATE and CHANGE
        // steps.
        if(m_renderState == ASRenderer.RenderState.DRAW)
            AsgardEngine.instance.onSurfaceCreated(null, null);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        m_width = width; m_height = height;
        if(m_renderState == ASRenderer.RenderState.DRAW)
            AsgardEngine.instance.onSurfaceChanged(null, m_width, m_height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if(m_waitForResume)
        {
            return;
        }
        // With no engine instance, the frame is only cleared to black.
        if(AsgardEngine.instance != null) {
            switch(m_renderState)
            {
                case NONE:
                    GLES20.glClearColor(0f, 0f, 0f, 1f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                break;
                case CONFIGURE:
                    // The CONFIGURE frame itself draws nothing and just arms the counter.
                    m_skipFrames = 4;
                    m_renderState = ASRenderer.RenderState.SKIP;
                break;
                case SKIP:
                    // Moves on once the counter drops below zero: from 4 it passes 3, 2, 1, 0 and
                    // -1, so five frames are cleared.
                    m_skipFrames--;
                    if(m_skipFrames < 0)
                        m_renderState = ASRenderer.RenderState.INIT;
                    GLES20.glClearColor(0f, 0f, 0f, 1f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                break;
                case INIT:
                    try
                    {
                        CrashHandler crashHandler = AsgardEngine.getCrashHandler();
                        // The default handler is process-wide; a null crash handler leaves the
                        // current one in place.
                        if (crashHandler != null)
                            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
                    }
                    catch(Exception e)
                    {
                        AsgardEngine.logVerbose("ASRenderer", "can't init bug tracker");
                    }
                    AsgardEngine.instance.getActivity().runInitStep();
                    m_renderState = ASRenderer.RenderState.CREATE;
                break;
                case CREATE:
                    AsgardEngine.instance.onSurfaceCreated(null, null);
                    m_renderState = ASRenderer.RenderState.CHANGE;
                break;
                case CHANGE:
                    AsgardEngine.instance.onSurfaceChanged(null, m_width, m_height);
                    m_renderState = ASRenderer.RenderState.UPLOAD_TO_GPU;
                break;
                case UPLOAD_TO_GPU:
                    // The first draw is a separate stage, used for the GPU upload.
                    AsgardEngine.instance.drawFrame();
                    m_renderState = ASRenderer.RenderState.SETUP_APP;
                break;
                case SETUP_APP:
                    m_renderState = ASRenderer.RenderState.DRAW;
                break;
                case DRAW:
                    AsgardEngine.instance.drawFrame();
            }
        }
        else
        {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
    }

    /**
     * Restarts the startup sequence from the next frame, even if DRAW was already reached.
     */
    public void configure()
    {
        m_renderState = ASRenderer.RenderState.CONFIGURE;
    }

    void setWaitForResume(boolean waitForResume) {
        m_waitForResume = waitForResume;
    }
}
