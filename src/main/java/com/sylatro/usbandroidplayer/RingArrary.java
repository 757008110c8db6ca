/*
 * Stores bytes in a fixed-size circular buffer: put appends arrays at the end index, wrapping past
 * the array's end, and get removes bytes from the start index in the same order. When start equals
 * end the buffer is empty, and get resets both to 0 once it drains the buffer. put refuses any
 * array that would fill every free slot.
 */
package com.sylatro.usbandroidplayer;

import java.util.Arrays;

public class RingArrary {
	private byte[] buf = null;
	/**
	 * Index where the next put writes; bytes from start up to end, wrapping, are the stored data.
	 */
	private int end;
	private int start;
	
	public RingArrary(int len)
	{
		buf = new byte[len];
		start = end = 0;
		Arrays.fill(buf, (byte) 0);
	}

	/**
	 * @return 缓冲区长度足够放下，返回true，空间不够返回false
	 */
	public boolean put(byte[] b)
	{
		//判断首尾是否连接
		if (end + 1 == start || (start == end && start == 0 && b.length >= buf.length))
			return false;
		//判断剩余空间是否足够
		else if (start < end && b.length >= buf.length - end + start)
			return false;
		else if(start > end && b.length >= start - end)
			return false;
		else if(start < end && b.length < buf.length - end + start)
		{
			if(b.length < buf.length - end)
			{
				System.arraycopy(b, 0, buf, end, b.length);
				end += b.length;
				return true;
			}
			System.arraycopy(b, 0, buf, end, buf.length - end);
			System.arraycopy(b, buf.length - end, buf, 0, b.length - (buf.length - end));
			
			end = b.length - (buf.length - end);
			return true;
		}
		else if(start > end && b.length < start - end)
		{
			System.arraycopy(b, 0, buf, end, b.length);
			end += b.length;
			return true;
		}
		else
		{
			if (start == end && start == 0)
			{
				if (b.length < buf.length)
				{
					start = 0;
					System.arraycopy(b, 0, buf, start, b.length);
					end = b.length;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns null, and consumes nothing, when len exceeds the number of bytes stored.
	 */
	public byte[] get(int len)
	{
		byte[] result = new byte[len];
		if (start < end)
		{
			if(len > end - start)
			{
				//尝试获取的数据大于缓冲区所有数据
				return null;
			}
			else
			{
				System.arraycopy(buf, start, result, 0, len);
				
				start += len;
				if (start == end)
				{
					end = start = 0;
				}
				return result;
			}
		}
		else if(start > end)
		{
			if(len <= buf.length - start)
			{
				System.arraycopy(buf, start, result, 0, len);
				
				start += len;
				if (start == end)
				{
					end = start = 0;
				}
				return result;
			}
			else if(len <= buf.length - start + end)
			{
				// With 8 slots, start 6, end 2 and len 3, 2 bytes are read from indexes 6 and 7, 1
				// byte from index 0, and start becomes 1.
				System.arraycopy(buf, start, result, 0, buf.length - start);
				System.arraycopy(buf, 0, result, buf.length - start, len - (buf.length - start));
				start = len - (buf.length - start);

				if (start == end)
				{
					end = start = 0;
				}
				
				return result;
			}
		}
		return null;
	}
	
	public byte getValue_Index(int index)
	{
		//判断范围是否合法
		if((index < 0) || (index >= 512))
			return 0;
		// The offset is counted from the oldest byte and wraps modulo the array size. Only the
		// 0..511 range is checked, not the number of bytes actually stored.
		index += start;
		return buf[index % buf.length];
	}
	
	public int GetLength()
	{
		int len = 0;

		if(start == end)
			return len;

		// This branch only sees start > end, because the equal case returned above; the count
		// wraps, so 8 slots with start 6 and end 2 give 4.
		len = start >= end ? end+buf.length - start : end - start;
		
		if (len > 512)
		{
			len = 512;
		}
		if (len<0)
		{
			len = 0;
		}
		return len;
	}
}
