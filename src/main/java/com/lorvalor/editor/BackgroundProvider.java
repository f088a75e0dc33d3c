/*
 * Contract for whatever holds the project background: its object and settings, a call to reapply
 * them, and a nested callback that takes an edited object.
 */
package com.lorvalor.editor;

import com.lorvalor.editor.settings.BackgroundSettings;
import com.lorvalor.media.objects.BackgroundObject;

public interface BackgroundProvider
{
    BackgroundObject getBackgroundObject();
    BackgroundSettings getBackgroundSettings();
    void updateBackground();


    public interface EditObjectConsumer
    {
        void accept(EditObject editObject);
    }
}
