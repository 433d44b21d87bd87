// Stand-in for the SolreVex host: a process stored as an .rmp file in a repository folder.
package com.solrevex.repository.versioned;

import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class BasicProcessEntry implements ProcessEntry {

    private final String name;
    private final RepositoryLocation location;
    private final Path file;

    public BasicProcessEntry(String name, RepositoryLocation location, Path file) {
        this.name = name;
        this.location = location;
        this.file = file;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public RepositoryLocation getLocation() {
        return location;
    }

    @Override
    public String retrieveXML() throws RepositoryException {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RepositoryException("Cannot read " + location + ": " + e.getMessage(), e);
        }
    }
}
