// Stand-in for the SolreVex host: marks an IOObject that can be stored as JSON.
package com.solrevex.repository.versioned;

import com.solrevex.operator.IOObject;

public interface JsonStorableIOObject extends IOObject {
}
