/*
 * Plain View placed over the camera preview, adding nothing beyond the two-argument constructor
 * that XML inflation calls.
 */
package com.talvavio.light.light.domain.vision;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view drawn over the camera preview; it draws nothing of its own.
 */
public class GraphicOverlay extends View {
    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
