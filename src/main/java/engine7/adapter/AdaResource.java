/*
 * Gives engine scripts static access to device storage and to the app's packaged resources.
 * Writable files are named relative to baseDirectory. getResourceContent resolves a resource name
 * through a fixed chain: the update/ then resource/ files when patch mode is on, then the current
 * language folder in assets, then either a plain asset or a slice of a numbered .pak asset located
 * through the resourceMap table. All state is static and shared. One of the initialize methods
 * must run first to set context, baseDirectory, resourceMap and buffer, and usePatch and
 * useLanguage change the lookup chain for every later call.
 */
package engine7.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * 编写 Adaptive 脚本，使用内核接口访问资源和文件
 *
 */
public class AdaResource {

    /** 资源映射表 */
    public static int[] resourceMap;
    /** 是否使用补丁模式 */
    public static boolean patchEnabled;
    /** 资源文件所在的目录 */
    public static String baseDirectory;
    /** assets 路径前缀 */
    public static String assetPrefix = "";
    /** 当前 context */
    public static Context context;
    /** 当前使用的资源语言 */
    public static String languageName;
    /** 当前语言目录下的资源文件名 */
    public static HashSet<String> languageAssets;
    /** 读取小文件内容用的缓冲区 */
    public static byte[] buffer;

    /**
     * 递归删除指定目录或文件
     * @param file
     */
    public static void deleteRecursive(File file) {
        // 如果是目录，先删除其中的内容
        if (file.isDirectory()) {
            // Children are removed first because File.delete removes a directory only when it is
            // empty.
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; ++i) {
                deleteRecursive(files[i]);
            }
        }
        // 清空完毕，最后删除该目录
        file.delete();
    }

    /**
     * 清除指定目录下的所有文件
     * @param relativeDirectoryPath 目录
     */
    public static void clearDirectory(String relativeDirectoryPath) {
        File file = new File(baseDirectory + relativeDirectoryPath);
        // A regular file at this path is left untouched.
        if (file.isFile()) {
            return;
        }
        deleteRecursive(file);
        // Recreating the directory means it exists and is empty after the call, even when it did
        // not exist before.
        file.mkdirs();
    }

    /**
     * 删除文件
     * @param relativeFilePath 文件路径
     */
    public static void deleteFile(String relativeFilePath) {
        new File(baseDirectory + relativeFilePath).delete();
    }
    
    public static boolean fileIsExist(String relativeFileName) {
        // baseDirectory already ends with a slash, so relative names such as "update/a.png" are
        // appended directly.
        return new File(baseDirectory + relativeFileName).exists();
    }

    /**
     * 获取内容路径
     * @return path {String}
     */
    public static String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * 获取当前上下文
     * @return {Context}
     */
    public static Context getContext() {
        return context;
    }

    /**
     * 获取文件内容
     * @param relativeFilePath 文件路径
     * @return {InputStream}
     */
    public static InputStream getFileContent(String relativeFilePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(baseDirectory + relativeFilePath);
        } catch (Exception exception) {
            // A missing or unreadable file prints a stack trace and returns null, so callers must
            // check for null.
            exception.printStackTrace(System.out);
        }
        return inputStream;
    }

    /**
     * 获取磁盘剩余空间
     * @return {long}
     */
    public static long getFreeSpace() {
        StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The cast to long comes before the multiply so large volumes do not overflow int:
        // 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, above the int maximum.
        return (long) stats.getBlockSize() * stats.getAvailableBlocks();
    }

    /**
     * 获取资源内容
     * @param relativeFilePath 资源路径
     * @return {InputStream}
     */
    public static InputStream getResourceContent(String relativeFilePath) {
        // An update file wins over a resource file, and both win over anything in assets; with
        // patch mode off neither directory is probed.
        if (patchEnabled) {
            // 先尝试加载更新文件
            String relativeUpdateFileName = "update/" + relativeFilePath;
            if (fileIsExist(relativeUpdateFileName)) {
                // 读取更新的文件
                return getFileContent(relativeUpdateFileName);
            }
            // 再尝试加载当前文件
            String nativeFileName = "resource/" + relativeFilePath;
            if (fileIsExist(nativeFileName)) {
                // 读取当前的文件
                return getFileContent(nativeFileName);
            }
        }
        // 尝试加载指定语言文件
        if (languageName != null) {
            try {
                // languageAssets holds only the entry names AssetManager.list returned for the
                // language folder, so a name matches only when it equals one of them; a failed
                // open falls through to the default lookup.
                if (languageAssets.contains(relativeFilePath)) {
                    // 加载指定语言文件成功
                    return context.getAssets().open(assetPrefix + languageName + "/" + relativeFilePath);
                }
            } catch (Exception exception) { }
        }
        // 加载当前文件
        try {
            // Without a resource table, each name maps directly to an asset file under
            // assetPrefix.
            if (resourceMap == null) {
                // 没有资源表时直接读取 assets
                return context.getAssets().open(assetPrefix + relativeFilePath);
            } else {
                // 否则从 pak 文件中读取
                int mapIndex = findResourceIndex(relativeFilePath);
                // The map holds triples of name hash, pak number and byte offset;
                // findResourceIndex returns the position of the pak number, so mapIndex + 1 is the
                // offset. An unknown name gives -1, the array access throws, and the catch returns
                // null.
                InputStream inputStream = context.getAssets().open(assetPrefix + pakFileName(resourceMap[mapIndex]));
                // Positions the stream at this resource's record; when returned directly it is not
                // bounded and reads on to the end of the pak.
                inputStream.skip(resourceMap[mapIndex + 1]);
                // 取出 PCM 数据和 GLSL 脚本
                boolean isAudioOrShader = (relativeFilePath.endsWith(".wav") && inputStream.available() < 256 * 1024)
                        || (relativeFilePath.endsWith(".fs") || relativeFilePath.endsWith(".vs"));
                // A .wav record is copied out only while available() reports under 256 * 1024
                // bytes; a .fs or .vs record always is.
                if (isAudioOrShader) {
                    // These records begin with a 4-byte big-endian length read by readInt,
                    // followed by that many content bytes.
                    int contentLength = readInt(inputStream);
                    new DataInputStream(inputStream).readFully(buffer, 0, contentLength);
                    // The returned stream reads the shared static buffer, so its bytes are
                    // replaced by the next call that takes this branch; buffer holds (1024 + 2) *
                    // 256 = 262,656 bytes, and a longer record makes readFully throw, ending in
                    // null.
                    return new ByteArrayInputStream(buffer, 0, contentLength);
                }
                return inputStream;
            }
        } catch (Exception exception) {
            // Any failure on the asset or pak path yields null instead of an exception.
            return null;
        }
    }

    /**
     * 初始化 Bundle 模式
     * @param activity
     */
    public static void initialize(Activity activity) {
        // 获取当前上下文
        context = activity;
        // 获取应用名称
        int nameResourceId = activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName());
        // The string resource app_name_en must exist; its value names the storage folder.
        String applicationName = activity.getString(nameResourceId);
        // 设置保存文件的目录
        int targetSdkVersion = activity.getApplicationInfo().targetSdkVersion;
        // Apps targeting below API 23 store under a folder at the external storage root; newer
        // targets use the app's external files directory with that folder name.
        if (targetSdkVersion < Build.VERSION_CODES.M) {
            baseDirectory = Environment.getExternalStorageDirectory() + "/" + applicationName + "/";
        } else {
            baseDirectory = activity.getExternalFilesDir(applicationName).getAbsolutePath() + "/";
        }
        // 支持通过 Intent 指定资源及目录
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null) {
            String currentAssetPrefix = bundle.getString("assetPath");
            // patchDirectory is read only when assetPath is present: assetPath "gameA" with
            // patchDirectory "p1" gives assetPrefix "gameA/" and a baseDirectory ending in "/p1/".
            if (currentAssetPrefix != null) {
                assetPrefix = currentAssetPrefix + "/";
                // 支持指定补丁目录
                String patchDirectory = bundle.getString("patchDirectory");
                if (patchDirectory != null) {
                    baseDirectory += patchDirectory + "/";
                }
            }
        }
        System.out.println(
                String.format("io assetPrefix:%s directory:%s", assetPrefix, baseDirectory)
        );
        // 创建新的目录
        new File(baseDirectory).mkdirs();
        new File(baseDirectory + "resource").mkdirs();
        // Both folders are created up front because the patch lookups probe resource/ and update/.
        new File(baseDirectory + "update").mkdirs();
        // 加载资源表
        try {
            DataInputStream dataInputStream = new DataInputStream(
                    new BufferedInputStream(activity.getAssets().open(assetPrefix + "resource.map"))
            );
            // resource.map starts with an entry count followed by three ints per entry, so 2
            // entries give 6 ints; the binary search in findResourceIndex needs entries in
            // ascending hash order.
            resourceMap = new int[dataInputStream.readInt() * 3];
            for (int i = 0; i < resourceMap.length; ++i) {
                resourceMap[i] = dataInputStream.readInt();
            }
            dataInputStream.close();
            // buffer is allocated only when the map loads, matching its single use on the pak
            // path; without resource.map, resourceMap keeps its earlier value (null on a first
            // call) and lookups use plain assets.
            buffer = new byte[(1024 + 2) * 256];
        } catch (Exception exception) { }
    }

    /**
     * 判断补丁目录或资源包中是否存在指定资源
     * @param relativeFilePath 资源路径
     * @return {boolean}
     */
    public static boolean resourceIsExist(String relativeFilePath) {
        if (patchEnabled) {
            // Unlike getResourceContent, this probes resource/ before update/; a file in either
            // counts as present.
            if (fileIsExist("resource/" + relativeFilePath)) {
                return true;
            } else {
                if (fileIsExist("update/" + relativeFilePath)) {
                    return true;
                } else {
                    try {
                        if (resourceMap == null) {
                            // Opening and closing the asset is the existence probe; a missing
                            // asset throws and yields false.
                            context.getAssets().open(assetPrefix + relativeFilePath).close();
                            return true;
                        } else {
                            // Presence is decided by hash alone, so any name whose String.hashCode
                            // equals a stored hash is reported present.
                            return findResourceIndex(relativeFilePath) >= 0;
                        }
                    } catch (Exception exception) {
                        return false;
                    }
                }
            }
        } else {
            try {
                if (resourceMap == null) {
                    context.getAssets().open(assetPrefix + relativeFilePath).close();
                    return true;
                } else {
                    return findResourceIndex(relativeFilePath) >= 0;
                }
            } catch (Exception exception) {
                return false;
            }
        }
    }

    /**
     * 保存内容到指定文件
     * @param relativeFilePath 文件路径
     * @param content 写入的数据
     * @param append 是否追加到文件末尾
     */
    public static void setFileContent(String relativeFilePath, byte[] content, boolean append) {
        try {
            // append true adds to an existing file and false replaces it; a missing parent
            // directory makes the open fail, which only prints a stack trace.
            OutputStream outputStream = new FileOutputStream(baseDirectory + relativeFilePath, append);
            outputStream.write(content);
            outputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace(System.out);
        }
    }

    /**
     * 设置使用的资源语言
     * @param languageName 资源名称
     */
    public static void useLanguage(String languageName) {
        if (languageName != null) {
            try {
                languageAssets = new HashSet<String>();
                // An I/O failure here disables language lookup by storing null below.
                String[] assets = context.getAssets().list(assetPrefix + languageName);
                for (int i = 0; i < assets.length; ++i) {
                    languageAssets.add(assets[i]);
                }
            } catch (Exception exception) {
                languageName = null;
            }
        }
        // Storing null turns language lookup off; languageAssets from an earlier call stays but is
        // no longer consulted.
        AdaResource.languageName = languageName;
    }

    /**
     * 设置是否使用补丁模式
     * @param useFlag
     */
    public static void usePatch(boolean useFlag) {
        patchEnabled = useFlag;
    }

    /**
     * 读取 {@link InputStream} 整形数值
     * @param inputStream 数据来源
     * @return {int} 数值
     */
    public static int readInt(InputStream inputStream) {
        try {
            int ch1 = inputStream.read(), ch2 = inputStream.read(), ch3 = inputStream.read(), ch4 = inputStream.read();
            // read returns -1 at end of stream, and OR-ing in any -1 makes the result negative, so
            // a short stream throws EOFException. Bytes are big-endian: 0x00 0x00 0x01 0x02 gives
            // 258.
            if ((ch1 | ch2 | ch3 | ch4) >= 0) {
                return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
            } else {
                throw new EOFException();
            }
        } catch (Throwable throwable) {
            // The checked exception leaves without a throws clause; the throw keyword only
            // satisfies the compiler.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 获取 pak 文件名
     * @param index 顺序值
     * @return {String} pak 文件名
     */
    public static String pakFileName(int index) {
        // Pads the pak number to four digits: 7 gives "0007.pak", 42 gives "0042.pak", and 12345
        // keeps all five digits.
        if (index < 10) {
            return "000" + index + ".pak";
        } else if (index < 100) {
            return "00" + index + ".pak";
        } else if (index < 1000) {
            return "0" + index + ".pak";
        } else {
            return index + ".pak";
        }
    }

    /**
     * 在资源表中查询指定资源的目录索引值
     * @param key 资源名
     * @return {int} 目录索引。(-1 表示没找到)
     */
    public static int findResourceIndex(String key) {
        // Only String.hashCode values are compared, never the names themselves.
        int hashCode = key.hashCode();
        // l and r count entries, not ints; entry m starts at resourceMap[3 * m].
        int l = 0, r = resourceMap.length / 3, m;
        while (r >= l) {
            m = l + ((r - l) >> 1);
            if (hashCode == resourceMap[3 * m]) {
                // Returns the slot after the hash, holding the pak number: a match on entry 2
                // returns 7, with the offset at 8.
                return 3 * m + 1;
            } else {
                if (hashCode > resourceMap[3 * m]) {
                    l = m + 1;
                } else {
                    r = m - 1;
                }
            }
        }
        // -1 means no entry matched.
        return -1;
    }

    /**
     * Relies on context already set by initialize(Activity). baseDirectory is rebuilt from
     * scratch, so a directory from an earlier call is replaced, not nested; "gameB" and "p2" give
     * assetPrefix "gameB/" and a base ending in "/p2/".
     */
    public static void initialize(String assetPrefix, String directory) {
        // 获取应用名称
        int nameResourceId = context.getResources().getIdentifier("app_name_en", "string", context.getPackageName());
        String applicationName = context.getString(nameResourceId);
        // 设置保存文件的目录
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        if (targetSdkVersion < Build.VERSION_CODES.M) {
            baseDirectory = Environment.getExternalStorageDirectory() + "/" + applicationName + "/";
        } else {
            baseDirectory = context.getExternalFilesDir(applicationName).getAbsolutePath() + "/";
        }
        AdaResource.assetPrefix = assetPrefix + "/";
        baseDirectory += directory + "/";
        System.out.println(
                String.format("set io assetPrefix:%s directory:%s", AdaResource.assetPrefix, baseDirectory)
        );
        // 创建新的目录
        new File(baseDirectory).mkdirs();
        new File(baseDirectory + "resource").mkdirs();
        new File(baseDirectory + "update").mkdirs();
        // 加载资源表
        try {
            DataInputStream dataInputStream = new DataInputStream(
                    new BufferedInputStream(context.getAssets().open(AdaResource.assetPrefix + "resource.map"))
            );
            // Reloads the table from the new prefix; if resource.map is missing there, the
            // previous resourceMap stays in use.
            resourceMap = new int[dataInputStream.readInt() * 3];
            for (int i = 0; i < resourceMap.length; ++i) {
                resourceMap[i] = dataInputStream.readInt();
            }
            dataInputStream.close();
            buffer = new byte[(1024 + 2) * 256];
        } catch (Exception exception) { }
    }

    /**
     * 不声明地重新抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased, so any Throwable is rethrown unchanged; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }

}
