/*
 * Single-method callback contract whose implementers receive a notification carrying no data.
 */
package com.zalmefen.common;

public interface ImageDownloadedListener {
	/**
	 * Passes no arguments, so implementers learn only that the call happened.
	 */
	void imageDowloadedCompelte();
}
