// Stand-in for the SolreVex host: an IOObject stored as a JSON file in a repository folder.
package com.solrevex.repository.versioned;

import com.solrevex.operator.IOObject;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class BasicIOObjectEntry implements IOObjectEntry {

    private final String name;
    private final RepositoryLocation location;
    private final Path file;
    private final Class<? extends IOObject> objectClass;

    public BasicIOObjectEntry(String name, RepositoryLocation location, Path file, Class<? extends IOObject> objectClass) {
        this.name = name;
        this.location = location;
        this.file = file;
        this.objectClass = objectClass;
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
    public Class<? extends IOObject> getObjectClass() {
        return objectClass;
    }

    @Override
    public IOObject retrieveData(Object progressListener) throws RepositoryException {
        try {
            return JsonIOObjectEntry.readIOObject(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RepositoryException("Cannot read " + location + ": " + e.getMessage(), e);
        }
    }
}
