package com.galvitor.fs.jni;

import java.util.List;

/**
 * A request that the native layer answers later, through the caller's callback queue.
 */
public class MapRAsyncRpc {
	public Object request;  /* the caller's request, handed back with its response */
	public MapRCallBackQueue cbq;

	public Object getAsyncRequest() {
		return request;
	}

	/**
	 * Requests and responses pair up by position. With no queue set, the answers are dropped.
	 */
	public void callback(List<Object> requests, List<Object> responses) {
		if (cbq != null) {
			cbq.add(requests, responses);
		}
	}
}
