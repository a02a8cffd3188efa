package com.zalrorio.documentscanner.utils;

import java.util.Locale;

/**
 * Sorts files into the kinds the app cares about by their name's extension.
 */
public final class DocumentIcons {

    public static final int TYPE_OTHER = 0;
    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_IMAGE = 8;

    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "bmp", "webp", "gif"};

    private DocumentIcons() {
    }

    /**
     * TYPE_FOLDER for a folder, TYPE_IMAGE (8) for a picture BitmapFactory can decode (jpg, jpeg,
     * png, bmp, webp, gif, in any case), else TYPE_OTHER.
     */
    public static int getTypeOfFile(String path, boolean isFolder) {
        if (isFolder) {
            return TYPE_FOLDER;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return TYPE_OTHER;
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String imageExtension : IMAGE_EXTENSIONS) {
            if (imageExtension.equals(extension)) {
                return TYPE_IMAGE;
            }
        }
        return TYPE_OTHER;
    }
}
