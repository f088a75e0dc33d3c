package com.lorvalor.editor.settings;

/**
 * Background tab state of a clip: type 0 blur (resolution, iteration), type 1 colour (the colour
 * with its grid cell and gradient position). The defaults match the default background data.
 */
public class BackgroundSettings {
    public int mediaType;
    public int type = 0;
    public int resolution = 5;
    public int iteration = 0;
    public int selectedColor;
    public int[] tableCoords = {0, 0};
    public float gradientPos;

    public void updateColor(int color, int[] gridPos, float position) {
        selectedColor = color;
        tableCoords = gridPos;
        gradientPos = position;
    }

    public void updateBlur(int iteration, int resolution) {
        this.iteration = iteration;
        this.resolution = resolution;
    }
}
