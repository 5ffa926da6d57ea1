package app.store.cache;

import java.io.File;
import java.io.FileFilter;

/**
 * Lists the entry files of a cache directory; sub-directories are not entries.
 */
public class CacheFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isFile();
    }
}
