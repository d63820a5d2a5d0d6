package com.zallevia.jsql;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * A BufferedOutputStream that exposes the number of bytes
 * currently held in its buffer.
 */
final class CountingOutputStream extends BufferedOutputStream
{
	public CountingOutputStream( OutputStream os )
	{
		super( os );
	}

	/**
	 * Only bytes not yet flushed are counted; flushing resets this to 0.
	 */
	public int getCount()
	{
		return count;
	}
}
