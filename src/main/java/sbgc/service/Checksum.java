/*
 * Keeps a running sum modulo 256, fed byte by byte or from the first len bytes of an array;
 * negative bytes wrap, so update(-1) starting from 0 gives 255.
 */
package sbgc.service;

/**
 * 8-bit sum of the bytes given.
 */
public class Checksum {

    private int sum = 0;

    public Checksum() {
    }

    public Checksum(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            update(data[i]);
        }
    }

    public void update(int b) {
        sum = (sum + b) & 0xff;
    }

    public int get() {
        return sum;
    }

    public boolean check(int value) {
        return get() == value;
    }
}
