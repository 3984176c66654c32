/*
 * Reads bit fields most significant bit first from a byte array, with pos kept across calls;
 * readbits returns -1, without moving pos, when too few bits remain.
 */
package com.quavaren.media;

public class BitStreamReader 
{
	int 	pos = 0;
	byte [] data;

	public BitStreamReader ( byte [] data )
	{
		this.data = data;
	}

	public int	readbits ( int nbBits )
	{
		int temp = 0;
		int endPos = pos + nbBits;
		if ( endPos > data.length * 8 )
		{
			temp = -1; // failed
		}
		else
		{
			int tempMask = 1<<(nbBits-1);
			while ( pos < endPos ) 
			{
				int x = pos % 8;
				int bytesOffset = pos/8;
				int mask = (0x80>>>x);
				if ( (data[bytesOffset] & mask) != 0 ) temp |= tempMask;
				tempMask = tempMask >>> 1;
				pos++;
			}
		}
		return temp;
	}
}
