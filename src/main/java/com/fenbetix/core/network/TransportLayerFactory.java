package com.fenbetix.core.network;

/**
 * TransportLayerFactory creates TransportLayer instances.
 */
public class TransportLayerFactory
{
 	/**
 	 * These codes differ from TransportConstants. Here TCP is 0, while there TCP is 1 and UDP is
 	 * 0.
 	 */
 	public final static int TCP = 0;
	public final static int IP = 1;
	public final static int IPX = 2;

	private TransportLayerFactory()
	{
	}

	/**
	 * newTransportLayer
	 * create a new TransportLayer according to type.
	 * valid type values are TCP and IP
	 */
	public static TransportLayer newTransportLayer(int type)
	{
		if (type == TCP)
		{ 
			return new TcpTransportLayer();
		}
		else if (type == IP)
		{
			// IP selects the UDP layer. IPX and any other value are rejected.
			return new UdpTransportLayer();
		}
		else
		{
			throw new UnsupportedOperationException(
					"No such transport layer!");
		}
	}
}
