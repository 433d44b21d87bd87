// Stand-in for the SolreVex host: a stored IOObject that can be read back.
package com.solrevex.repository;

import com.solrevex.operator.IOObject;

public interface IOObjectEntry extends DataEntry {

    Class<? extends IOObject> getObjectClass();

    IOObject retrieveData(Object progressListener) throws RepositoryException;
}
