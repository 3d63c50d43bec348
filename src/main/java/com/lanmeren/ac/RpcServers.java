package com.lanmeren.ac;

/**
 * RPC Servers
 */
public enum RpcServers {

	/**
	 * Each constant names one RPC server; renaming or reordering changes name() and ordinal().
	 */
	UIAP, METASERVER;
}
