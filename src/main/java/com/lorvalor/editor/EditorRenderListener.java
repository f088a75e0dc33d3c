package com.lorvalor.editor;

import com.lorvalor.fbsupport.CrashLogger;
import media.gl.GlVideoView;

/**
 * Render-loop callback for the editor preview.
 * <ul>
 *   <li>{@link #getTime()} — applies pending player transforms and returns the
 *       current playhead position.</li>
 *   <li>{@link #onFrameDrawn()} — while playing, advances the playhead by the elapsed
 *       wall time (16666 µs when no previous frame time is known), updates the timer and
 *       renders the next frame, or stops playback once the duration is exceeded.</li>
 * </ul>
 */
public class EditorRenderListener implements GlVideoView.PlaybackCallback {
    private EditorController editor;

    public EditorRenderListener(EditorController editorController){
        this.editor = editorController;
    }

    @Override
    public long getTime() {
        // Transforms are applied before the time is read on every render pass.
        editor.player.applyTransforms();
        return editor.currentTime;
    }

    @Override
    public void onFrameDrawn() {
        if (editor.isPlaying) {
            if (!editor.player.transitioning)   editor.handler.sendTimelineSeek();
            // lastFrameTimeMs 0 means no previous frame, so one frame at 60 fps is assumed.
            // Otherwise elapsed milliseconds times 1000 give microseconds, e.g. 20 ms since the
            // last frame adds 20000.
            if (editor.lastFrameTimeMs == 0) editor.currentTime += 16666;  // 60 fps fallback
            else editor.currentTime = editor.currentTime + (System.currentTimeMillis() - editor.lastFrameTimeMs) * 1000;
            editor.timer.syncPosition(editor.currentTime);
            // Stamped after advancing, so the next frame measures from this one.
            editor.lastFrameTimeMs = System.currentTimeMillis();

            // Stops only when strictly past the duration; a time equal to it is still rendered.
            if (editor.currentTime > editor.projectDuration) editor.stopPlayback(true);
            else editor.player.render(editor.currentTime);
        }
    }

    @Override
    public void onSurfaceInit(){
        CrashLogger.logDebug("EditorGLSurfaceListener","Render Inited");
    }

    @Override
    public void onSurfaceReady() {
        CrashLogger.logDebug("EditorGLSurfaceListener","onSurfaceChanged");
        // Actions queued before the surface existed run first, then the current position is
        // redrawn.
        editor.runPendingActions();
        editor.seekTo(editor.currentTime, true);
    }
}
