// Stand-in for the SolreVex host: one stored file in a repository folder.
package com.solrevex.repository;

public interface DataEntry {

    String getName();

    RepositoryLocation getLocation();
}
