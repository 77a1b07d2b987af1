/*
 * File-system helpers: tree scanning, whole-file reads and writes through native calls, extension
 * handling, and unpacking of packaged assets into the cache. Replacement and deletion rely on a
 * hidden ".tmp" directory beside the target: tempForFile and deleteFile place files there under
 * random UUID names, and garbageCollect later deletes anything in such a directory that is over an
 * hour old. Many I/O failures come back as false or null instead of exceptions.
 */
package com.dordanor.Core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.tukaani.xz.XZInputStream;

public final class FileUtils
{
    public static final char EXTENSION_CHAR = '.';

    public interface FileIterator
    {
        boolean process(File f);
    }

    /**
     * Walks depth-first and shows the callback each entry before descending into it. A false
     * return ends only the directory being listed at that level; an enclosing call carries on with
     * its remaining entries.
     */
    public static void scan(@NonNull File dir,@NonNull FileIterator cb)
    {
        if(!dir.exists())
            return;

        File[] files = dir.listFiles();

        // listFiles() returns null if the path is not a readable directory: nothing to scan.
        if(files == null)
            return;
        for(File f : files)
        {
            if(!cb.process(f)) // stop
                return;

            if(f.isDirectory())
                scan(f,cb);
        }
    }

    public static native boolean pathExists(@NonNull String path);

    public static native long atomicWrite(@NonNull byte[] bytes,@NonNull String pathWithExtension);

    /**
     * Creates missing parent directories first; success means the native writer reported exactly
     * bytes.length written. A path with no parent, such as new File("a.txt"), returns false.
     */
    public static boolean atomicWriteFile(@NonNull byte[] bytes,@NonNull File path)
    {
        File dir = path.getParentFile();

        if(dir==null)
            return false;

        dir.mkdirs();

        return atomicWrite(bytes,path.getAbsolutePath())==bytes.length;
    }

    /**
     * Serializes to XML in memory first, so nothing is written unless serialization succeeded; any
     * exception yields false.
     */
    public static boolean atomicWritePlist(@NonNull NSObject obj,@NonNull File path)
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        boolean res = false;

        try
        {
            PropertyListParser.saveAsXML(obj, os);
            res = FileUtils.atomicWriteFile(os.toByteArray(),path);
        }
        catch(Exception ex)
        {

        }
        finally
        {
            try { os.close(); } catch(Exception ignore) {}
        }

        return res;
    }

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private static final long TEMP_FILE_TIMEOUT_MILLIS = 60*60*1000;
    private static final String TEMP_DIR_NAME = ".tmp";

    /**
     * The file goes in the .tmp folder next to dstFile, where garbageCollect finds it once it is
     * over an hour old.
     */
    public static File tempForFile(@NonNull File dstFile)
    {
        File tmpDir = new File(dstFile.getParent(),TEMP_DIR_NAME);
        tmpDir.mkdirs();

        return new File(tmpDir, UUID.randomUUID().toString());
    }

    public static void garbageCollect(@NonNull File rootDir)
    {
        final String tmpIndicator = File.separator + TEMP_DIR_NAME + File.separator; //"/.tmp/";

        scan(rootDir,new FileIterator()
        {
            @Override
            public boolean process(File f)
            {
                // The separators on both sides match only entries inside a .tmp directory:
                // "/x/.tmp/abc" qualifies, "/x/.tmp" does not. Because scan calls this before
                // descending, a non-empty directory there fails to delete on this pass.
                if(f.getAbsolutePath().contains(tmpIndicator) && (System.currentTimeMillis()-f.lastModified()) > TEMP_FILE_TIMEOUT_MILLIS) // timeout
                {
                    boolean res = f.delete();

                    if(!res)
                    {
                        Log.d("FileUtils", "failed to delete:" + f.getAbsolutePath());
                    }
                }

                return true; // don't stop
            }
        });
    }

    @Nullable
    public static String getExtension(@NonNull String fileName,char extensionChar)
    {
        int pos = fileName.lastIndexOf(extensionChar);

        if(pos<0)
            return null;

        return fileName.substring(pos+1);
    }

    @Nullable
    public static String getExtension(@NonNull String fileName)
    {
        return getExtension(fileName,EXTENSION_CHAR);
    }

    @NonNull
    public static String removeExtension(@NonNull String fileName,char extensionChar)
    {
        int pos = fileName.lastIndexOf(extensionChar);

        if(pos<0)
            return fileName;

        return fileName.substring(0,pos);
    }

    @NonNull
    public static String removeExtension(@NonNull String fileName)
    {
        return removeExtension(fileName, EXTENSION_CHAR);
    }

    @Nullable
    public static File fileWithExtention(@Nullable File file,@Nullable String extention)
    {
        if(file==null)
            return null;

        // Strips from the last dot in the file's name only, so a dotted directory stays whole. The
        // new extension must include its own dot.
        String path = new File(file.getAbsoluteFile().getParentFile(), removeExtension(file.getName())).getPath();

        // A null extension only drops the old one: "/p/b.jpg" with ".png" gives "/p/b.png", with
        // null gives "/p/b".
        if(extention!=null)
            path += extention;

        return new File(path);
    }

    /**
     * Copies in 1 KB chunks; any exception along the way returns false.
     */
    public static boolean copyFile(@NonNull File sourceFile, @NonNull File destFile)
    {
        try
        {
            InputStream in = new FileInputStream(sourceFile);
            OutputStream out = new FileOutputStream(destFile);

            byte[] buf = new byte[1024];

            int len;

            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();

            return true;
        }
        catch(Exception ignore)
        {
            return false;
        }
    }

    /**
     * Children go before their directory, since File.delete cannot remove a non-empty directory.
     */
    static void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Renames the target into a sibling .tmp folder under a UUID name before deleting it, so the
     * original path is gone as soon as the rename succeeds, and anything left behind is later
     * removed by garbageCollect. The result reflects the rename only. With leaveSyncIndicator, a
     * successful rename also creates an empty marker, e.g. "/p/b.jpg.deleted".
     */
    public static boolean deleteFile(@NonNull File file, boolean leaveSyncIndicator)
    {
        File tmpDir = new File(file.getParentFile(),TEMP_DIR_NAME);
        tmpDir.mkdirs();

        final File tmp = new File(tmpDir, UUID.randomUUID().toString());

        boolean res = file.renameTo(tmp);

        deleteRecursive(tmp);

        if(res && leaveSyncIndicator)
        {
            File deleteIndicator = new File(file.getAbsolutePath()+".deleted");

            try
            {
                deleteIndicator.createNewFile();
            }
            catch(Exception ignore)
            {
            }

        }

        return res;
    }


    public static boolean atomicCopyFile(@NonNull File src, @NonNull File dest)
    {
        if(src==null || dest==null || !src.exists())
            return false;

        // Reads the whole source into memory, then writes it through atomicWriteFile.
        byte[] contents = loadFile(src);

        if(contents==null)
            return false;

        return atomicWriteFile(contents,dest);
    }

    @Nullable
    public static String pathForAsset(@NonNull String assetName,@NonNull Context context)
    {
        File dir = context.getCacheDir();
        File tmpDst,dst;

        String dstName = assetName.endsWith(".xz") ? assetName.substring(0,assetName.length()-3) : assetName;

        tmpDst = new File(dir,dstName + ".tmp");
        dst = new File(dir,dstName);

        if(!dst.exists())
        {
            try
            {
                dir.mkdirs();
                // Clears a partial file left by an earlier attempt that failed before its rename.
                tmpDst.delete();

                InputStream is = context.getAssets().open(assetName);

                if(assetName.endsWith(".xz"))
                    is = new XZInputStream(is);

                OutputStream os = new FileOutputStream(tmpDst);

                byte[] buf = new byte[1024];

                int len;

                while((len=is.read(buf))>0)
                {
                    os.write(buf,0,len);
                }

                os.close();
                is.close();

                tmpDst.renameTo(dst);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        return dst.getAbsolutePath();
    }

    public static byte[] loadBinaryAsset(@NonNull String assetName,@NonNull Context context)
    {
        try
        {
            InputStream is = context.getAssets().open(assetName);

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];

            int len;

            while((len=is.read(buf))>0)
            {
                os.write(buf,0,len);
            }

            is.close();

            return os.toByteArray();
        }
        catch(Exception ignore)
        {
            return null;
        }
    }

    /**
     * Same as loadBinaryAsset, but the bytes are decoded with the platform default charset.
     */
    public static String loadStringAsset(@NonNull String assetName,@NonNull Context context)
    {
        try
        {
            InputStream is = context.getAssets().open(assetName);

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];

            int len;

            while((len=is.read(buf))>0)
            {
                os.write(buf,0,len);
            }

            is.close();

            return os.toString();
        }
        catch(Exception ignore)
        {
            return null;
        }
    }

    public static native byte[] loadFile(@NonNull String path);
    public static byte[] loadFile(@NonNull File path) { return loadFile(path.getAbsolutePath()); }

    /**
     * Decodes as UTF-8, and the fallback uses the platform default charset; null when the native
     * read returns null.
     */
    public static String loadString(@NonNull String path)
    {
        byte[] bytes = loadFile(path);

        if(bytes==null)
            return null;

        try
        {
            return new String(bytes,"UTF-8");
        }
        catch (Exception e)
        {
            return new String(bytes);
        }
    }

    public static String loadString(@NonNull File path) { return loadString(path.getAbsolutePath()); }

    public static boolean storeString(@NonNull String val,@NonNull File path)
    {
        try
        {
            // Encodes as UTF-8 and writes through atomicWriteFile, which creates parent
            // directories.
            return FileUtils.atomicWriteFile(val.getBytes("UTF-8"),path);
        }
        catch (Exception ignored)
        {
        }

        return false;
    }

    public static boolean storeString(@NonNull String val,@NonNull String path)
    {
        return storeString(val,new File(path));
    }
}
