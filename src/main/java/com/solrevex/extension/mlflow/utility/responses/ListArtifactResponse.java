package com.solrevex.extension.mlflow.utility.responses;

import java.util.Collections;
import java.util.List;

/**
 * Reply of /api/2.0/mlflow/artifacts/list. The server leaves out "files" for an empty folder.
 */
public class ListArtifactResponse {
    private String root_uri;
    private List<FileInfo> files;

    public List<FileInfo> getFileInfo() {
        return files == null ? Collections.emptyList() : files;
    }
}
