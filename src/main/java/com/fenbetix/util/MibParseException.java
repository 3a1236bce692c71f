package com.fenbetix.util;

import java.text.ParseException;

/**
 * Thrown when a MIB module cannot be parsed or an import or type cannot be resolved. The error
 * offset is the line of the MIB file where the problem was found (-1 when unknown).
 */
public class MibParseException extends ParseException
{
    /**
     * 1 marks an unresolved import or type, 2 malformed input.
     */
    private int errorCode;

    private String mibModuleName;

    private String importMibModuleName;

    public MibParseException(String message, int line)
    {
        // The line becomes ParseException's error offset, read back with getErrorOffset.
        super(message, line);
    }

    /**
     * 0 when setErrorCode was never called.
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * Name of the module being parsed.
     */
    public String getMibModuleName()
    {
        // Null until setMibModuleName is called.
        return mibModuleName;
    }

    public void setMibModuleName(String mibModuleName)
    {
        this.mibModuleName = mibModuleName;
    }

    /**
     * Name of the module an unresolved symbol was imported from.
     */
    public String getImportMibModuleName()
    {
        // Null until setImportMibModuleName is called.
        return importMibModuleName;
    }

    public void setImportMibModuleName(String importMibModuleName)
    {
        this.importMibModuleName = importMibModuleName;
    }
}
