// Stand-in for the SolreVex host: a repository folder read straight from its folder on disk.
package com.solrevex.repository.versioned;

import com.solrevex.operator.IOObject;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BasicFolder implements Folder {

    private final RepositoryAdapter adapter;
    private final RepositoryLocation location;
    private final File fsFolder;

    public BasicFolder(RepositoryAdapter adapter, RepositoryLocation location, File fsFolder) {
        this.adapter = adapter;
        this.location = location;
        this.fsFolder = fsFolder;
    }

    public RepositoryAdapter getRepositoryAdapter() {
        return adapter;
    }

    public File getFsFolder() {
        return fsFolder;
    }

    @Override
    public String getName() {
        return location.getName();
    }

    @Override
    public RepositoryLocation getLocation() {
        return location;
    }

    @Override
    public List<DataEntry> getDataEntries() throws RepositoryException {
        List<DataEntry> entries = new ArrayList<>();
        for (Path file : list(false)) {
            String fileName = file.getFileName().toString();
            int dot = fileName.lastIndexOf('.');
            if (dot <= 0) {
                continue;
            }
            String name = fileName.substring(0, dot);
            String suffix = fileName.substring(dot + 1);
            RepositoryLocation entryLocation = child(name);
            if (suffix.equals("rmp")) {
                entries.add(new BasicProcessEntry(name, entryLocation, file));
            } else {
                Class<? extends IOObject> objectClass = IOObjectSuffixRegistry.getClassForSuffix(suffix);
                if (objectClass != null) {
                    entries.add(new BasicIOObjectEntry(name, entryLocation, file, objectClass));
                }
            }
        }
        return entries;
    }

    @Override
    public List<Folder> getSubfolders() throws RepositoryException {
        List<Folder> folders = new ArrayList<>();
        for (Path dir : list(true)) {
            String name = dir.getFileName().toString();
            folders.add(new BasicFolder(adapter, child(name), new File(fsFolder, name)));
        }
        return folders;
    }

    private RepositoryLocation child(String name) {
        return new RepositoryLocation(location + "/" + name);
    }

    private List<Path> list(boolean directories) throws RepositoryException {
        Path dir = adapter.getRoot().resolve(fsFolder.getPath());
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> Files.isDirectory(p) == directories)
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new RepositoryException("Cannot list folder " + location + ": " + e.getMessage(), e);
        }
    }
}
