/*
 * Wraps the list of images a take-photo request produced. The only factory builds a new list
 * holding the single image given, and getImages returns that same list.
 */
package com.welbefen.kit.internal.takephoto.model;

import java.util.ArrayList;

/**
 * The pictures a take-photo request gave.
 */
public class TResult {

    private ArrayList<TImage> images;

    private TResult(ArrayList<TImage> images) {
        this.images = images;
    }

    public static TResult of(TImage image) {
        ArrayList<TImage> images = new ArrayList<>();
        images.add(image);
        return new TResult(images);
    }

    public ArrayList<TImage> getImages() {
        return images;
    }
}
