package com.fenbetix.core.network;

import java.io.Serializable;

/**
 * DataHandler interface.
 */

public interface DataHandler extends Cloneable, Serializable
{

    /**
	* After clone (copy) a new DataHandler object,
	* initialize will be called to initialize
	* all variables within this DataHandler
	*/
    void initialize();

    /**
	* handle packe data from client
	*/
    int handleData(SocketServer server, Object socketData,
                   TransportData requestData);

    /**
	* handle Connection from client
	*/
    int handleNewConnection(SocketServer server, Object socketData);

    /**
	* client exit, do clean-up actions.
	*/
    void cleanup();

    /**
	* check whether to exit DataHandler.  This is called by SocketServer to
	* control whether SocketServer will exit.
	*
	* @return	true if needs to exit.
	*/
    boolean shouldExit();

    /**
	* create a new blank DataHandler like this one
	*/
    DataHandler copy();
}
