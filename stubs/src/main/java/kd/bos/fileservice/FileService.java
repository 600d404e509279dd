package kd.bos.fileservice;

/**
 * Stand-in for the hosting platform's file service (attachments).
 */
public interface FileService {

    /** Stores the item and returns the path it was stored at. */
    String upload(FileItem item);
}
