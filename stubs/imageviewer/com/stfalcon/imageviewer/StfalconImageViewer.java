// Stand-in for the image viewer library, which no registry here serves: show() opens a full-screen
// dialog whose ImageView the given ImageLoader fills with the first image; a tap closes it.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public class StfalconImageViewer<T> {
    private final Dialog dialog;

    private StfalconImageViewer(Builder<T> builder) {
        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(builder.context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(imageView);
        // Only the first image in the list is ever shown in this stub, unlike the library, whose
        // viewer lets the user swipe through every image.
        builder.imageLoader.loadImage(imageView, builder.images.get(0));
    }

    /**
     * In this stub the animate argument is ignored and the dialog simply appears, unlike the
     * library, where true animates the opening.
     */
    public void show(boolean animate) {
        dialog.show();
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        public StfalconImageViewer<T> build() {
            return new StfalconImageViewer<>(this);
        }
    }
}
