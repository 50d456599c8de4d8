package com.zendaza.argo.Utils;

import android.net.Uri;

import java.io.File;

public class FrescoUtil {

    /**
     * A file: URI that Fresco's image views load, for the file name in the directory.
     */
    public static Uri getFrescoUriFromFile(String dir, String fileName) {
        return Uri.fromFile(new File(dir, fileName));
    }
}
