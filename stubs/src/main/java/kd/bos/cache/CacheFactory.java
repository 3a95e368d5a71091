/*
 * Stand-in for the platform class kd.bos.cache.CacheFactory, written from this project's callers.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out the caches; in the stand-in they live in this process, temporary files in a temp folder. */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    private final TempFileCache tempFileCache = new TempFileCache() {
        private final Path folder = createFolder();

        private Path createFolder() {
            try {
                return Files.createTempDirectory("hric-tempfile");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private Path path(String url) {
            String name = url.substring(url.lastIndexOf("configKey=") + "configKey=".length());
            return folder.resolve(name.replaceAll("[^A-Za-z0-9._-]", "_"));
        }

        @Override
        public boolean exists(String url) {
            return Files.exists(path(url));
        }

        @Override
        public InputStream getInputStream(String url) {
            try {
                return Files.newInputStream(path(url));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        // The timeoutSeconds argument is ignored here, so a saved file stays in the temp folder
        // until that folder is removed, while the platform's temporary file cache drops it after
        // that many seconds.
        @Override
        public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
            String url = "tempfile/download.do?configKey=" + kd.bos.id.ID.genStringId() + "_" + fileName;
            try {
                Files.copy(in, path(url));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return url;
        }
    };

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return caches.computeIfAbsent(region, r -> new DistributeSessionlessCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            @SuppressWarnings("unchecked")
            @Override
            public <T> T get(String key) {
                return (T) values.get(key);
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        });
    }
}
