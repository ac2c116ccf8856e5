/*
 * Copies a file into a named subfolder of the Context's cache folder, keeping its name, and
 * returns the copy. It creates the subfolder when it is absent.
 */
package com.telmera.lib.basics;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSharer
{
    private final Context context;

    public FileSharer(Context context) {
        this.context = context;
    }

    // Copies src into the folder dirName under the cache folder, keeping its name, and returns the copy.
    public File share(File src, String dirName) throws IOException {
        File dir = new File(context.getCacheDir(), dirName);
        // exists() is checked first because mkdirs() also returns false when the folder is already
        // there, which would otherwise throw.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // A directory already standing at this path makes FileOutputStream throw, and
        // ShareTest.blockedCopy relies on that.
        File dst = new File(dir, src.getName());
        try (InputStream input = new FileInputStream(src); OutputStream output = new FileOutputStream(dst)) {
            byte[] buff = new byte[10240];
            int readSize;
            // read may return fewer than 10240 bytes, so only readSize bytes are written on each
            // pass.
            while ((readSize = input.read(buff)) != -1) {
                output.write(buff, 0, readSize);
            }
        }
        return dst;
    }
}
