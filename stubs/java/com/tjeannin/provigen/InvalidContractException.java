// Stand-in for the ProviGen 1.x API, written for this project because no registry serves that version.
package com.tjeannin.provigen;

/** Thrown when a contract class lacks @Contract or an @ContentUri field, or cannot be read. */
public class InvalidContractException extends Exception {
    public InvalidContractException(String message) {
        super(message);
    }
}
