// Stand-in for the SolreVex host: a file in a repository folder, with its name and location.
package com.solrevex.repository.versioned;

import com.solrevex.repository.DataEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class BasicDataEntry implements DataEntry {

    private final String name;
    private final RepositoryLocation location;
    private final Path file;

    protected BasicDataEntry(String name, RepositoryLocation location, Path file) {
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

    protected String readFile() throws RepositoryException {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RepositoryException("Cannot read " + location + ": " + e.getMessage(), e);
        }
    }
}
