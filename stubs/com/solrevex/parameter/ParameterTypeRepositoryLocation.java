// Stand-in for the SolreVex host: a parameter holding a repository location such as //Local/a/b.
package com.solrevex.parameter;

public class ParameterTypeRepositoryLocation extends ParameterType {

    public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowFolders,
                                           boolean allowAbsoluteEntries, boolean optional) {
        super(key, description, optional);
    }

    public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowFolders,
                                           boolean allowAbsoluteEntries, boolean optional, boolean enforceValidName,
                                           boolean onlyWriteable) {
        super(key, description, optional);
    }

    @Override
    public String getDefaultValueAsString() {
        return null;
    }
}
