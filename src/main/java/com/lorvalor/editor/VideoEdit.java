/*
 * Edit wrapper for a video object that also exposes the video's startPoint and endPoint as trim
 * start and trim end.
 */
package com.lorvalor.editor;

import com.lorvalor.media.objects.VideoObject;

public class VideoEdit extends EditObject<VideoObject, EditorReserved> {
    public VideoEdit(VideoObject obj) {
        super(obj);
    }

    public long getTrimEnd() {
        return mediaObject.endPoint;
    }

    public long getTrimStart() {
        return mediaObject.startPoint;
    }
}
