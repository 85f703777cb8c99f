/*
 * Buffers written bytes in a list of fixed-size chunks, adding a chunk when the last one fills, so
 * the buffer grows without copying earlier bytes; size counts all bytes, and write(OutputStream)
 * replays the chunks in order.
 */
package com.vallevex.utility.initializer.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

class FlippedByteArrayOutputStream extends OutputStream
{
    class ByteArray
    {
        private byte[] arr = new byte[arraySize];
        private int    size = 0; 
    }
    
    private int arraySize;
    private ArrayList<ByteArray> arrays = new ArrayList<ByteArray>();
    private ByteArray last;
    
    private int size = 0;
    
    FlippedByteArrayOutputStream(int arraySize)
    {
        this.arraySize = arraySize;
        arrays.add(last = new ByteArray());
    }
    
    public void write(int b) throws IOException
    {
        // A full chunk starts a new one: with a chunk size of 1024, byte 1025 lands at index 0 of
        // the second chunk.
        if (last.size == arraySize)
            arrays.add(last = new ByteArray());
        
        last.arr[last.size++] = (byte)b;
        size++;
    }
    
    public int size()
    {
        return size;
    }
    
    void write(OutputStream out) throws IOException
    {
        int size = arrays.size();
        for (int i=0; i<size; i++)
        {
            ByteArray arr = arrays.get(i);
            out.write(arr.arr, 0, arr.size);
        }
    }
}
