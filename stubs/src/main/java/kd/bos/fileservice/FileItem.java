package kd.bos.fileservice;

import java.io.InputStream;

/**
 * Stand-in for the hosting platform's file-service item: a file name, the path to store it at
 * and its content.
 */
public class FileItem {

    private String fileName;
    private String path;
    private InputStream inputStream;
    private boolean createNewFileWhenExists = true;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    /** When true (the default) an existing file is kept and the new one gets another name. */
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
