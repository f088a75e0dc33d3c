/*
 * Handles movie callbacks: an ended movie stops playback as completed, a ready one starts preview
 * rendering and requests a frame, and each transform matrix goes to the engine for its video id.
 */
package com.lorvalor.editor;

import com.lorvalor.glengineandroid.GLApp;
import app.media.manager.MovieManager;

public class EditorGLListener implements MovieManager.MovieCallback{
    /** The first ready callback requests a few extra renders. */
    private boolean firstFrame = true;
    private EditorController editor;

    public EditorGLListener(EditorController editor)
    {
        this.editor = editor;
    }

    @Override
    public void onEnded() {
        editor.stopPlayback(true);
    }

    @Override
    public void onReady() {
        editor.preview.startRendering();

        if(firstFrame)
        {
            // Cleared first, so only the first ready callback gets three extra render requests.
            firstFrame = false;
            for (int i = 0; i < 3; i++)
                editor.preview.requestRender();
        }

        editor.preview.requestRender();
    }

    @Override
    public void onTransform(int videoId, float [] matrix)
    {
        GLApp.updateUV(videoId, matrix);
    }
}
