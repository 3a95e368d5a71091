/*
 * Stand-in for the platform class kd.bos.fileservice.FileServiceFactory, written from this project's callers.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The attachment and image file stores; in the stand-in, folders under the temp directory. */
public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FolderFileService("hric-attachment");
    private static final FileService IMAGE = new FolderFileService("hric-image");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    public static FileService getImageFileService() {
        return IMAGE;
    }

    private static final class FolderFileService implements FileService {

        private final Path root;

        private FolderFileService(String name) {
            try {
                root = Files.createTempDirectory(name);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private Path resolve(String path) {
            return root.resolve(path.replaceFirst("^/+", ""));
        }

        @Override
        public boolean exists(String path) {
            return Files.exists(resolve(path));
        }

        @Override
        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public long getFileSize(String path) {
            try {
                return Files.size(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String upload(FileItem item) {
            Path target = resolve(item.getPath());
            try {
                Files.createDirectories(target.getParent());
                Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return item.getPath();
        }
    }
}
