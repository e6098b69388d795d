package com.welrovel.zhixia.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * 本地缓存：每个 key 存成目录下的一个文件，应用重启后仍在。
 * get() 用 cacheDir（可被"清除缓存"清掉），getFile() 用 filesDir，两者互不相干。
 */
public class ACache {

    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
        dir.mkdirs();
    }

    public static ACache get(Context ctx) {
        return new ACache(new File(ctx.getCacheDir(), "ACache"));
    }

    public static ACache getFile(Context ctx) {
        return new ACache(new File(ctx.getFilesDir(), "ACache"));
    }

    /**
     * A null value removes the key, so getAsString then returns null as for a key never stored.
     */
    public void put(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        write(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String key, Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        write(key, bytes.toByteArray());
    }

    /**
     * @return the stored text, or null when the key is missing or cannot be read
     */
    public String getAsString(String key) {
        byte[] bytes = read(key);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * @return the stored object, or null when the key is missing or does not hold a readable object
     */
    public Object getAsObject(String key) {
        byte[] bytes = read(key);
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public boolean remove(String key) {
        return new File(mDir, key).delete();
    }

    private void write(String key, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(new File(mDir, key))) {
            out.write(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] read(String key) {
        File file = new File(mDir, key);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
