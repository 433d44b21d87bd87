// Stand-in for the SolreVex host: a repository folder with its data entries and subfolders.
package com.solrevex.repository;

import java.util.List;

public interface Folder {

    String getName();

    RepositoryLocation getLocation();

    List<DataEntry> getDataEntries() throws RepositoryException;

    List<Folder> getSubfolders() throws RepositoryException;
}
