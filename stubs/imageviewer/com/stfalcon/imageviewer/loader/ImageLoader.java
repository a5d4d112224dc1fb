// Stand-in for the image viewer library's ImageLoader, which no registry here serves: the caller
// puts one image into the viewer's ImageView.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
