/*
 * Stand-in for the native file functions of Core/FileUtils (pathExists, atomicWrite, loadFile), done
 * in Java: an atomic write goes to a temp file in the folder's ".tmp" and is renamed over the target.
 */
package com.dordanor.stubs;

import com.dordanor.Core.FileUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@Implements(FileUtils.class)
public class ShadowFileUtils {
    @Implementation
    public static boolean pathExists(String path) {
        return new File(path).exists();
    }

    @Implementation
    public static long atomicWrite(byte[] bytes, String pathWithExtension) {
        File dst = new File(pathWithExtension);
        File tmp = FileUtils.tempForFile(dst);
        try {
            Files.write(tmp.toPath(), bytes);
            Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return bytes.length;
        } catch (IOException e) {
            tmp.delete();
            return -1;
        }
    }

    @Implementation
    public static byte[] loadFile(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
