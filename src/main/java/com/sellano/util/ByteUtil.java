package com.sellano.util;

public class ByteUtil
{
    // Returns the position of pattern b inside s[left, right), or -1.
    public static int byteIndexOf(byte[] b, byte[] s, int left, int right)
    {
        int startpos = 0;
        int findlen = 0;
        for(int i = left; i < right; i++)
        {
            if(s[i] == b[findlen])
            {
                if(findlen == 0)
                {
                    startpos = i;
                }
                
                findlen++;
                
                if(findlen == b.length)
                    return startpos;
            }
            else
            {
                // A failed partial match restarts one byte after its start, so overlapping
                // prefixes such as "aab" in "aaab" are found.
                if(findlen > 0)
                    i = startpos + 1;
                findlen = 0;
                
                // the byte there may itself start a new match
                if(s[i] == b[findlen])
                {
                    startpos = i;
                    findlen++;
                }
            }
        }
        
        return -1;
    }
}
