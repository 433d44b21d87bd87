// Stand-in for the SolreVex host: a stored process (.rmp file) whose XML text can be read.
package com.solrevex.repository;

public interface ProcessEntry extends DataEntry {

    String retrieveXML() throws RepositoryException;
}
