package com.fenbetix.core.network;

/**
 * DataHandlerFactory interface.
 */
public interface DataHandlerFactory
{
	/**
	 * Create new instance of DataHandler.
	 * @return new instance of DataHandler
	 */
    DataHandler newDataHandler();
}
