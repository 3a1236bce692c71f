package com.fenbetix.protocol;

/**
 * Message handed to listeners when receiving fails; it carries the exception instead of protocol
 * data.
 */
public class ErrorMsg implements Msg {
    private Exception exception;
    private String errorString;

    /**
     * Constructs an ErrorMsg object.
     *
     * @param exception the parameter recording the exception that ocurred during
     *                  receving.
     */
    public ErrorMsg(Exception exception) {
        this(exception, null);
    }

    public ErrorMsg(Exception exception, String errorString) {
        this.exception = exception;
        this.errorString = errorString;
    }

    /**
     * Gets the exception reocurring during receving.
     *
     * @return the exception reocurr during receving.
     */
    public Exception getException() {
        return exception;
    }


    public String getErrorString() {
        return errorString;
    }

    // --------------------------------------------------------------------
    //  Implement Msg Interface
    // --------------------------------------------------------------------

    /**
     * For ErrorMsg, the type is always -99999
     *
     * @return the message's type
     */
    public int getType() {
        // Fixed sentinel type so a listener can tell this apart from messages actually received.
        return -99999;
    }
}
