package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the hosting platform's file service (attachments).
 */
public interface FileService {

    /** Stores the item and returns the path it was stored at. */
    String upload(FileItem item);

    InputStream getInputStream(String path);

    void download(String path, OutputStream out, String userAgent);

    boolean exists(String path);

    void delete(String path);
}
