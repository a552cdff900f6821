// Stand-in for the host platform's API (kd.bos): a file service keeping files in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import host.Seen;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores a file and returns its path. */
    public String upload(String path, byte[] content) {
        files.put(path, content);
        return path;
    }

    /** The stored file's content; a path not stored gives an error. */
    public InputStream getInputStream(String path) {
        byte[] content = files.get(path);
        if (content == null) {
            throw new IllegalArgumentException("no file " + path);
        }
        return new ByteArrayInputStream(content);
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    public void delete(String path) {
        Seen.add("file deleted: " + path + (files.remove(path) == null ? " (none there)" : ""));
    }
}
