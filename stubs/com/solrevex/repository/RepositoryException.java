// Stand-in for the SolreVex host: an error while reading or writing the repository.
package com.solrevex.repository;

public class RepositoryException extends Exception {

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
