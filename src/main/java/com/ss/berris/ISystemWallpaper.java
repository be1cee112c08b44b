/*
 * Declares two view getters, one for a wallpaper preview and one for a loading state.
 */
package com.ss.berris;

import android.view.View;

public interface ISystemWallpaper {
    View getWallpaperPreviewView();

    View getLoadingWallpaperView();
}
