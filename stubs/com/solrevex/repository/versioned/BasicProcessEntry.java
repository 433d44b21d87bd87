// Stand-in for the SolreVex host: a process stored as an .rmp file in a repository folder.
package com.solrevex.repository.versioned;

import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.nio.file.Path;

public class BasicProcessEntry extends BasicDataEntry implements ProcessEntry {

    public BasicProcessEntry(String name, RepositoryLocation location, Path file) {
        super(name, location, file);
    }

    @Override
    public String retrieveXML() throws RepositoryException {
        return readFile();
    }
}
