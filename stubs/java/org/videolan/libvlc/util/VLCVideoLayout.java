/*
 * Stand-in for LibVLC's video layout: a plain frame that the stand-in renderer fills with a solid
 * colour while a video track plays.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
