/*
 * Holds app-wide static settings for recording and the effect tables that the adapters read. The
 * three icon arrays are parallel and indexed by a record's effect position, while
 * speedPitchPresets holds a pair of factors per preset. The values are mutable statics, so any
 * code that writes one changes it for every reader.
 */
package zalravik.voicechanger.constants;

import zalravik.voicechanger.R;

public class AudioConstants {

    // 采样率
    public static int sampleRate = 44100;
    // 声道
    public static int channelCount = 2;
    // 量化精度
    public static int bitDepth = 16;
    /**
     * Effect index used as a default; like every index here it is an offset into the arrays below,
     * where 1 is the second entry.
     */
    public static int defaultEffect = 1;

    public static int defaultChannel = 1;

    public static int bitsPerSample = 16;
    public static int bufferSize = 4;

    /**
     * The text these names share with the selected drawables in selectedEffectIcons.
     */
    public static String selectedIconPrefix = "effection_choosed_";

    /**
     * Highlighted variants shown by EffectGridAdapter for the selected cell; each entry lines up
     * with the same index in effectIcons and smallEffectIcons.
     */
    public static int[] selectedEffectIcons = new int[]{
            R.drawable.effection_choosed_1,
            R.drawable.effection_choosed_2,
            R.drawable.effection_choosed_3,
            R.drawable.effection_choosed_4,
            R.drawable.effection_choosed_5,
            R.drawable.effection_choosed_6,
            R.drawable.effection_choosed_7,
            R.drawable.effection_choosed_8
    };

    /**
     * Plain grid icons; its length sets how many cells EffectGridAdapter reports.
     */
    public static int[] effectIcons = new int[]{
            R.drawable.effection_1,
            R.drawable.effection_2,
            R.drawable.effection_3,
            R.drawable.effection_4,
            R.drawable.effection_5,
            R.drawable.effection_6,
            R.drawable.effection_7,
            R.drawable.effection_8
    };

    /**
     * Small icons shown in each recording row, picked by RecordInfo.getEffectPosition.
     */
    public static int[] smallEffectIcons = new int[]{
            R.drawable.effection_small_1,
            R.drawable.effection_small_2,
            R.drawable.effection_small_3,
            R.drawable.effection_small_4,
            R.drawable.effection_small_5,
            R.drawable.effection_small_6,
            R.drawable.effection_small_7,
            R.drawable.effection_small_8
    };

    /**
     * Seven rows of two factors each, where row 0 leaves both at 1. The icon arrays above hold
     * eight entries.
     */
    public static float[][] speedPitchPresets = new float[][]{
            new float[]{1f, 1f},
            new float[]{1f, 1.8f},
            new float[]{1.1f, 0.9f},
            new float[]{0.9f, 1.4f},
            new float[]{0.8f, 0.7f},
            new float[]{2.0f, 1.0f},
            new float[]{0.5f, 1.0f},
    };

    public static int maxEffectCount = 3;
}
