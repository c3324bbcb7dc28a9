// Stand-in for the host SDK's MoneytreeLinkException (the maker's core SDK, which no registry serves).
package com.gallerio;

public class MoneytreeLinkException extends Exception {

    public enum Error {
        FAILED_TO_GET_VALID_RESPONSE,
        OPERATION_IS_NOT_ALLOWED
    }

    public MoneytreeLinkException(Error error) {
        super(error.name());
    }
}
