/*
 * Holds static lookup tables, filled once at class load, that map a ratio key to its aspect ratio
 * and to its output sizes. The keys are 0 for 16:9, 1 for 1:1, 2 for 4:3 and 3 for 9:16.
 */
package app.ui.effects;

import java.util.HashMap;

public class Resolutions {

    /**
     * Each ratio key maps to five {width, height} pairs, in ascending order. For example, key 0
     * gives {640, 360} up to {1920, 1080}.
     */
    public static HashMap<Integer, int[][]> RESOLUTIONS_BY_RATIO = new HashMap<>();
    public static HashMap<Integer, int[]> RATIO_SIZES = new HashMap<>();
    /**
     * Maps a label such as "720p" to its pixel height of 720. "640p" is the only label with no
     * 16:9 height among the tables.
     */
    public static HashMap<String, Integer> HEIGHT_BY_LABEL = new HashMap<>();

    static {
        RATIO_SIZES.put(1, new int[]{1, 1});
        RATIO_SIZES.put(0, new int[]{16, 9});
        RATIO_SIZES.put(2, new int[]{4, 3});
         RATIO_SIZES.put(3, new int[]{9, 16});

        HEIGHT_BY_LABEL.put("240p", 240);
        HEIGHT_BY_LABEL.put("480p", 480);
        HEIGHT_BY_LABEL.put("640p", 640);
        HEIGHT_BY_LABEL.put("720p", 720);
        HEIGHT_BY_LABEL.put("1080p", 1080);
        HEIGHT_BY_LABEL.put("1440p", 1440);

        int[][] RESOLUTIONS_1_1 = {
                {480, 480},
                {768, 768},
                {1024, 1024},
                {1280, 1280},
                {1440, 1440}
        };
        RESOLUTIONS_BY_RATIO.put(1, RESOLUTIONS_1_1);


        int[][] RESOLUTIONS_16_9 = {
                {640, 360},
                {768, 432},
                {1024, 576},
                {1280, 720},
                {1920, 1080}
        };
        RESOLUTIONS_BY_RATIO.put(0, RESOLUTIONS_16_9);


        int[][] RESOLUTIONS_4_3 = {
                {640, 480},
                {800, 600},
                {1024, 768},
                {1280, 960},
                {1600, 1200}
        };
        RESOLUTIONS_BY_RATIO.put(2, RESOLUTIONS_4_3);


        int[][] RESOLUTIONS_9_16 = {
                {360, 640},
                {432, 768},
                {576, 1024},
                {720, 1280},
                {1080, 1920}
        };
        RESOLUTIONS_BY_RATIO.put(3, RESOLUTIONS_9_16);
    }

    /**
     * Returns the {w, h} pair, for example {4, 3} for key 2. HashMap.get returns null for any key
     * other than 0 to 3.
     */
    public static int[] getRatioSize(int ratio){
        return RATIO_SIZES.get(ratio);
    }
}
