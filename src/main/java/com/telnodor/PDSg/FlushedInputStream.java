/*
 * Wraps a stream so that skip keeps going until the requested count is skipped or the stream ends,
 * reading a single byte whenever the inner skip returns zero; the worker decodes downloaded images
 * through it.
 */
package com.telnodor.PDSg;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class
FlushedInputStream
extends FilterInputStream
{
	// Facebook 그림 로딩을 위한 클래스
	public
	FlushedInputStream(InputStream InStream)
	{
		super(InStream);
	}

	@Override
	public 
	long 
	skip(long byteCount) 
	throws IOException 
	{
		long TotalBytesSkipped = 0L;

		while (TotalBytesSkipped < byteCount) 
		{
			long BytesSkipped = in.skip(byteCount - TotalBytesSkipped);
			if (BytesSkipped == 0L) 
			{
				int nextByte = read();
				if (nextByte < 0) 
				{
					break;  // we reached EOF
				} 
				else 
				{
					BytesSkipped = 1L; // we read one byte
				}
			}
			TotalBytesSkipped += BytesSkipped;
		}
		return TotalBytesSkipped;
	}
}
