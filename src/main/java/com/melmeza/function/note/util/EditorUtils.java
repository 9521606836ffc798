/*
 * Computes the usable editor width in pixels from the default display width.
 */
package com.melmeza.function.note.util;

import android.content.Context;
import android.view.WindowManager;

import com.melmeza.function.R;

public class EditorUtils {


    /**
     * 获取编辑器的宽度（除去margin宽度后）
     */
    public static int getEditorWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        float marginSize = context.getResources().getDimension(R.dimen.editor_margin);
        // The margin counts on both sides, so 1080 minus 2 × 24 gives 1032; the int cast drops any
        // fraction.
        int width = (int) (wm.getDefaultDisplay().getWidth() - 2 * marginSize);
        return width;
    }

}
