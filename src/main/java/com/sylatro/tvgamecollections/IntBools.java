/*
 * Keeps up to 32 boolean flags as the bits of one int.
 */
package com.sylatro.tvgamecollections;

public class IntBools {
    private int value = 0;

    public void setValue(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    // 获取指定位的值，如果是1则返回true，否则返回false
    public boolean get(int bit) {
        // For example, value 5 (binary 101) makes get(2) true and get(1) false.
        int mask = 1 << bit;
        return (value & mask) == mask;
    }
    // 设置指定位为1
    public void set(int bit) {
        value = value | (1 << bit);
    }
    // 删除指定位，即设置为0
    public void delete(int bit) {
        value = value & ~(1 << bit);
    }
}
