/*
 * Turns folders of Base64-text sound files back into raw audio in place, and Base64-encodes
 * request strings. decodeAllSound hands each folder entry's path to decodeSound as both input and
 * output, so each matching file is overwritten with its decoded bytes. encodeForRequest stands
 * apart from the sound path.
 */
package com.zalrinia.meikoidate.utilities;

import android.util.Base64;
import android.util.Log;

import com.zalrinia.meikoidate.Const;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64Util {

    private static final String TAG = "Base64Util";

    // The .ogg file holds Base64 text; it is decoded and the raw bytes are written to pathNameOut.
    private static void decodeSound(String pathNameInput, String pathNameOut) {
        try {
            File fileSound = new File(pathNameInput);
            // Only regular files whose name ends in "ogg" are decoded; every other entry is left
            // untouched.
            if (fileSound.isFile() && !fileSound.isDirectory() && fileSound.getName().endsWith("ogg")) {
                InputStream inputStream = new FileInputStream(fileSound);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int nRead;
                // The buffer size sets only how much each read takes; the loop still reads the
                // whole file.
                byte[] data = new byte[Const.MAX_SOUND_POOL_BYTE];
                while ((nRead = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, nRead);
                }
                byte[] soundBytes = outputStream.toByteArray();
                String base64Sound = new String(soundBytes);
                // The input is closed before the output stream opens, which matters because
                // decodeAllSound passes the same path for both: the file is fully read before it
                // is truncated.
                inputStream.close();
                soundBytes = Base64.decode(base64Sound, Base64.DEFAULT);

                try (FileOutputStream fosSound = new FileOutputStream(pathNameOut)) {
                    fosSound.write(soundBytes, 0, soundBytes.length);
                    fosSound.flush();
                }
            }
        } catch (IOException | IllegalArgumentException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    public static void decodeAllSound(String path) {
        File fileFolder = new File(path);
        File[] fileSounds = fileFolder.listFiles();
        for (int i = 0; i < fileSounds.length; i++) {
            String pathNameInput = fileSounds[i].getAbsolutePath();
            String pathNameOut = pathNameInput;
            decodeSound(pathNameInput, pathNameOut);
        }
    }

    public static String encodeForRequest(String requestData) {
        // NO_WRAP keeps the result on a single line; the bytes come from the platform default
        // charset.
        String result = Base64.encodeToString(requestData.getBytes(), Base64.NO_WRAP);
        Log.d(TAG, "EncodedJSON:" + result);
        return result;
    }

}
