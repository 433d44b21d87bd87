package com.solrevex.extension.mlflow.utility.responses;

/**
 * One entry of the artifact list; the fields carry the JSON keys of the reply.
 */
public class FileInfo {
    private String path;
    private boolean is_dir;
    private long file_size;

    public String getPath() {
        return path;
    }

    public boolean getIs_dir() {
        return is_dir;
    }
}
