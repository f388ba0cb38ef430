/*
 * Reports the space on the data partition that is available to the app, in megabytes: block size
 * times available blocks, divided by 1024 * 1024.
 */
package com.zalrinia.meikoidate.service;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class FreeSize {
    public static Double getFreeSize() {

        File file = Environment.getDataDirectory();
        String path = file.getPath();
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();

        // For example, 4096-byte blocks with 300 available give 1,228,800 bytes, which is
        // 1.171875.
        return blockSize * availableBlocks / (1024.0 * 1024.0);
    }
}
