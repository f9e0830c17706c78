/*
 * Static file helpers for the app's saved project files. They read a file or an asset into a
 * String, list saved project names, delete a file or a whole directory tree, and write a String to
 * a file. Saved projects live under ProjectFile on external storage with the ends extension, and
 * ReadFileList returns their names without it. The readers report failure by returning null
 * instead of throwing, while writeFile passes its IOException to the caller.
 */
package com.code.piano.pressed;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 工具类
 */
public class tool {
    /**
     * Root folder for saved projects on external storage; ReadFileList creates it when it is
     * missing.
     */
    public static final String ProjectFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Cola/Piano/Project/";
    public static final String ends = ".cpc";
    /**
     * 读取某个已保存工程文件
     *
     * @param ctx  传入Context用作提示
     * @param path 文件路径
     * @return 读取的内容
     */
    public static String ReadString(Context ctx, String path) {
        // Stays null when the file can't be opened or read; such errors are only printed, and the
        // toast appears only if closing fails.
        String text = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            try {
                // Sizes the buffer from available() and reads it in one call, decoding with the
                // platform default charset.
                byte[] bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                text = new String(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Toast.makeText(ctx, "文件读取错误", Toast.LENGTH_SHORT).show();
            }

        }
        return text;
    }

    /**
     * 读取assets中的文件
     *
     * @param ctx  传入Context用作提示
     * @param path 文件路径
     * @return 读取的内容
     */
    public static String ReadAssets(Context ctx, String path) {
        String text = null;
        InputStream inputStream = null;
        try {
            // Same pattern as ReadString, but the path is resolved inside the app's assets.
            inputStream = ctx.getResources().getAssets().open(path);
            try {
                byte[] bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                text = new String(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Toast.makeText(ctx, "文件读取错误", Toast.LENGTH_SHORT).show();
            }
        }
        return text;
    }

    /**
     * 读取某目录下的文件名
     *
     * @param path 文件路径
     * @return 读取的列表或空
     */
    public static ArrayList ReadFileList(String path) {
        // The folder is created if needed, so a missing folder yields an empty list rather than a
        // failure.
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // listFiles is null when the folder can't be made or read; the list is then empty.
        File[] list = file.listFiles();
        ArrayList ret = new ArrayList();
        for (int i = 0; list != null && i < list.length; i++) {
            String text = list[i].getName();
            // Only names ending in ends are kept, cut at the last dot, e.g. "song.cpc" becomes
            // "song" and "notes.txt" is skipped.
            if (text.endsWith(ends)) {
                text = text.substring(0, text.lastIndexOf("."));
                ret.add(text);
            }
        }
        return ret;
    }

    /**
     * 删除文件夹或文件
     *
     * @param filePath 要删除的文件夹或文件的路径
     * @return 删除成功 true, 否则false
     */
    public static boolean delete(String filePath) {
        // A missing path returns false at once; otherwise the work goes to the file or the
        // directory routine.
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return deleteSingleFile(filePath);
        } else {
            return deleteDirectory(filePath);
        }
    }

    /**
     * 删除单个文件
     *
     * @param filePath 被删除文件的文件名
     * @return 单个文件删除成功 true, 否则false
     */
    private static boolean deleteSingleFile(String filePath) {
        // True only when the path is an existing file and File.delete succeeds.
        boolean flag = false;
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param filePath 被删除目录的文件路径
     * @return 目录删除成功 true, 否则false
     */
    private static boolean deleteDirectory(String filePath) {
        boolean flag = false;
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // Starts as true so that an empty directory goes straight to its own delete.
        flag = true;
        File[] files = dirFile.listFiles();
        // 遍历删除文件夹下的所有文件(包括子目录)
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                // A failure stops the walk: entries already removed stay deleted and this
                // directory is kept.
                flag = deleteSingleFile(files[i].getAbsolutePath());
                if (!flag)
                    break;// 如果删除失败,跳出循环
            } else if (files[i].isDirectory()) {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                    break;// 如果删除失败,跳出循环
            }
        }
        if (!flag)
            return false;// 如果删除失败
        if (dirFile.delete()) {// 删除当前目录
            return true;
        } else
            return false;
    }

    /**
     * 写入文件
     *
     * @param s    要写入的字符串
     * @param path 要写入到的文件路径
     * @throws IOException 文件操作错误抛出
     */
    public static void writeFile(String s, String path) throws IOException {
        // FileOutputStream creates the file or truncates an existing one; the constructor throws
        // if the parent folder does not exist.
        OutputStream outputStream = new FileOutputStream(path);
        // Encodes with the default charset and copies in 1024-byte chunks, e.g. 2500 bytes are
        // written as 1024, 1024 and 452.
        byte[] buffer = s.getBytes();
        InputStream inputStream = new ByteArrayInputStream(buffer);
        byte[] total = new byte[1024];
        int i;
        try {
            while ((i = inputStream.read(total)) != -1) {
                outputStream.write(total, 0, i);
            }
        } finally {
            // Both streams are closed even when a write throws, and that IOException still reaches
            // the caller.
            inputStream.close();
            outputStream.close();
        }
    }
}
