package com.a.a;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Stand-in for the obfuscated image loader that the video adapters call. It hands each call on to
 * Glide 3.7.0: b(context) picks the loader, a(path) loads the file, a() centre-crops, b(id) sets
 * the placeholder, a(id) the error image and a(view) loads into the view.
 */
public class e_2 {
    private RequestManager manager;
    private DrawableRequestBuilder<String> request;

    private e_2(RequestManager manager) {
        this.manager = manager;
    }

    public static e_2 b(Context context) {
        return new e_2(Glide.with(context));
    }

    public e_2 a(String path) {
        request = manager.load(path);
        return this;
    }

    public e_2 a() {
        request = request.centerCrop();
        return this;
    }

    public e_2 b(int placeholderId) {
        request = request.placeholder(placeholderId);
        return this;
    }

    public e_2 a(int errorId) {
        request = request.error(errorId);
        return this;
    }

    public void a(ImageView view) {
        request.into(view);
    }
}
