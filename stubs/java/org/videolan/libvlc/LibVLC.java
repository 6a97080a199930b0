/*
 * Stand-in for LibVLC's engine object (org.videolan.libvlc). The real native engine cannot load
 * on the JVM; this one holds the options and hands them to the stand-in renderer in MediaPlayer.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void release() {
    }
}
