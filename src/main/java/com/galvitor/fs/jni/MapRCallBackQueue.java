package com.galvitor.fs.jni;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Where the caller reads the answers to its async requests, in the order they were answered.
 */
public class MapRCallBackQueue {
	/**
	 * The queue is unbounded, so add never blocks and never drops an answer.
	 */
	private final LinkedBlockingQueue<Object[]> answered_ = new LinkedBlockingQueue<Object[]>();

	/**
	 * A responses list shorter than requests throws NoSuchElementException, after the earlier
	 * pairs are already queued.
	 */
	void add(List<Object> requests, List<Object> responses) {
		Iterator<Object> response = responses.iterator();
		for (Object request : requests) {
			answered_.add(new Object[] { request, response.next() });
		}
	}

	/**
	 * Waits up to timeoutMs for the next answer: { request, response }, or null if none came.
	 */
	public Object[] poll(long timeoutMs) throws InterruptedException {
		// A timeout returns null; an interrupt while waiting throws InterruptedException.
		return answered_.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}
}
