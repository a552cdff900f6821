// Stand-in for the host platform's API (kd.bos): the temp-file cache; files go under a temp folder
// and the URL handed out is their path.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class TempFileCache {
    /**
     * timeoutSeconds is ignored here, unlike the platform, where the temp file expires after it.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            Path dir = Files.createTempDirectory("tempfile");
            Path file = dir.resolve(name);
            Files.copy(in, file);
            return file.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
