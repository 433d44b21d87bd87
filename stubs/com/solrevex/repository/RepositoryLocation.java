// Stand-in for the SolreVex host: a location such as //Local/a/b in a repository that maps to a folder on disk.
package com.solrevex.repository;

import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.RepositoryAdapter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RepositoryLocation {

    private static final Map<String, Path> REPOSITORIES = new ConcurrentHashMap<>();

    private final String repository;
    private final List<String> segments;

    public RepositoryLocation(String absoluteLocation) {
        if (absoluteLocation == null || !absoluteLocation.startsWith("//")) {
            throw new IllegalArgumentException("Not an absolute repository location: " + absoluteLocation);
        }
        String rest = absoluteLocation.substring(2);
        if (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        List<String> parts = Arrays.asList(rest.split("/", -1));
        if (parts.contains("") || parts.contains(".") || parts.contains("..")) {
            throw new IllegalArgumentException("Not a valid repository location: " + absoluteLocation);
        }
        this.repository = parts.get(0);
        this.segments = List.copyOf(parts.subList(1, parts.size()));
    }

    public static void addRepository(String name, Path root) {
        REPOSITORIES.put(name, root);
    }

    public RepositoryLocation parent() {
        if (segments.isEmpty()) {
            return null;
        }
        String parentPath = String.join("/", segments.subList(0, segments.size() - 1));
        return new RepositoryLocation("//" + repository + (parentPath.isEmpty() ? "" : "/" + parentPath));
    }

    public String getName() {
        return segments.isEmpty() ? repository : segments.get(segments.size() - 1);
    }

    public String getPath() {
        return "/" + String.join("/", segments);
    }

    public Folder locateFolder() throws RepositoryException {
        Path root = root();
        if (!Files.isDirectory(root.resolve(relativePath()))) {
            return null;
        }
        return new BasicFolder(new RepositoryAdapter(root), this, new File(relativePath()));
    }

    public void createFoldersRecursively() throws RepositoryException {
        Path folder = root().resolve(relativePath());
        try {
            Files.createDirectories(folder);
        } catch (Exception e) {
            throw new RepositoryException("Cannot create folder " + this + ": " + e.getMessage(), e);
        }
    }

    private Path root() throws RepositoryException {
        Path root = REPOSITORIES.get(repository);
        if (root == null) {
            throw new RepositoryException("Unknown repository " + repository);
        }
        return root;
    }

    private String relativePath() {
        return String.join(File.separator, segments);
    }

    @Override
    public String toString() {
        return "//" + repository + (segments.isEmpty() ? "" : getPath());
    }
}
