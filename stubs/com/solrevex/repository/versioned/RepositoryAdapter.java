// Stand-in for the SolreVex host: the disk folder a repository is stored in.
package com.solrevex.repository.versioned;

import java.nio.file.Path;

public class RepositoryAdapter {

    private final Path root;

    public RepositoryAdapter(Path root) {
        this.root = root;
    }

    public Path getRoot() {
        return root;
    }

    public void refresh() {
        // Nothing to do: folders are always read from disk.
    }
}
