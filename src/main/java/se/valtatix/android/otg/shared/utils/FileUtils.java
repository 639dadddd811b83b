/*
 * Deletes named folders under the app's cache directory, together with everything inside them.
 */
package se.valtatix.android.otg.shared.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {
    public static void deleteCachedImages(Context context) {
        delete(new File(context.getCacheDir(), "images"));
    }

    public static void deleteCachedChatMessages(Context context) {
        delete(new File(context.getCacheDir(), "chatmessages"));
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, so the recursion stops there.
        // Children are deleted first because File.delete fails on a folder that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
