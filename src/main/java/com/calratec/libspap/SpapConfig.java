package com.calratec.libspap;

/**
 * Port settings handed to every open call. StopBit is 1, 2 or 3 (= 1.5); Parity is 0 none,
 * 1 odd, 2 even, 3 mark, 4 space. Skip picks the nth matching device, and a nonzero DiscardNull
 * makes ReadData drop zero bytes.
 */
public class SpapConfig {
    public int BaudRate = 9600;
    public int DataBit = 8;
    public int StopBit = 1;
    public int Parity = 0;
    public int Skip = 0;
    public int DiscardNull = 0;
}
