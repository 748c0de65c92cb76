package com.ns.util;

public class Tools {
    /**
     * Combines the bytes between start and end (both inclusive) into an int.
     * The byte at end is always the least significant; returns -1 for invalid arguments.
     */
    public static int byteArrayToInt(byte[] array,int start,int end){
        if (array == null || array.length <= end || start < 0 || start >= array.length) return -1;
        int val = 0;
        if (start < end){
            for (int i = end; i >= start; i--){
                int len = (end - i) * 8;
                // Masking with 0xff stops negative bytes from sign-extending. For example, start
                // 0, end 1 gives 0x1234.
                val |= ((array[i] & 0xff) << len);
            }
        }else{
            // When start is above end, the bytes are read upward from end, so {0x12, 0x34} with
            // start 1, end 0 gives 0x3412.
            for (int i = end; i <= start; i++){
                int len = (i - end) * 8;
                val |= ((array[i] & 0xff) << len);
            }
        }
        return val;
    }

    /**
     * Copies the bytes from start to end, both inclusive.
     */
    public static byte[] subArrayByte(byte[] array,int start,int end){
        if (array == null || array.length <= end || start < 0 || start >= array.length || start > end)
            throw new IllegalArgumentException("哥们参数有问题呀⊙▽⊙");
        // Start equal to end copies one byte.
        byte [] val = new byte[end - start + 1];
        for (int i = 0; i < val.length; i++) {
            val[i] = array[i + start];
        }
        return val;
    }

}
