// Stand-in for the SolreVex host: an IOObject stored as a JSON file in a repository folder.
package com.solrevex.repository.versioned;

import com.solrevex.operator.IOObject;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.io.IOException;
import java.nio.file.Path;

public class BasicIOObjectEntry extends BasicDataEntry implements IOObjectEntry {

    private final Class<? extends IOObject> objectClass;

    public BasicIOObjectEntry(String name, RepositoryLocation location, Path file, Class<? extends IOObject> objectClass) {
        super(name, location, file);
        this.objectClass = objectClass;
    }

    @Override
    public Class<? extends IOObject> getObjectClass() {
        return objectClass;
    }

    @Override
    public IOObject retrieveData(Object progressListener) throws RepositoryException {
        try {
            return JsonIOObjectEntry.readIOObject(readFile());
        } catch (IOException e) {
            throw new RepositoryException("Cannot read " + getLocation() + ": " + e.getMessage(), e);
        }
    }
}
