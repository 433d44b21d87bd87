// Stand-in for the SolreVex host: the process an operator runs in, with its macros and repository location.
package com.solrevex.operator;

import com.solrevex.repository.RepositoryLocation;

public class Process {

    private final MacroHandler macroHandler = new MacroHandler();
    private RepositoryLocation repositoryLocation;

    public MacroHandler getMacroHandler() {
        return macroHandler;
    }

    public void setRepositoryLocation(RepositoryLocation repositoryLocation) {
        this.repositoryLocation = repositoryLocation;
    }

    public RepositoryLocation getRepositoryLocation() {
        return repositoryLocation;
    }
}
