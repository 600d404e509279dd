/*
 * In this stub, attachments are written to the local folder named by ebg.files, and a name already
 * taken gets "(1)", "(2)"... before its extension.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the hosting platform's file-service factory: the attachment service stores files
 * under the folder from the system property ebg.files (default run/files), at the item's path.
 */
public class FileServiceFactory {

    private static final FileService ATTACHMENTS = new LocalFileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    /** The folder attachments are stored under. */
    public static File root() {
        return new File(System.getProperty("ebg.files", "run/files"));
    }

    private static final class LocalFileService implements FileService {

        private static String norm(String path) {
            String p = path == null ? "" : path.replace('\\', '/');
            while (p.startsWith("/")) {
                p = p.substring(1);
            }
            if (p.contains("..")) {
                throw new IllegalArgumentException("file service: bad path " + path);
            }
            return p;
        }

        @Override
        public synchronized String upload(FileItem item) {
            String path = item.getPath();
            if (path == null || path.isEmpty()) {
                path = item.getFileName();
            } else if (path.endsWith("/") || path.endsWith("\\")) {
                path = path + item.getFileName();
            }
            path = norm(path);
            File target = new File(root(), path);
            if (target.exists() && item.isCreateNewFileWhenExists()) {
                String name = target.getName();
                int dot = name.lastIndexOf('.');
                String base = dot > 0 ? name.substring(0, dot) : name;
                String ext = dot > 0 ? name.substring(dot) : "";
                int i = 1;
                do {
                    target = new File(target.getParentFile(), base + "(" + i++ + ")" + ext);
                } while (target.exists());
                String parent = path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
                path = parent + target.getName();
            }
            try {
                target.getParentFile().mkdirs();
                Files.copy(item.getInputStream(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return "/" + path;
        }
    }
}
