/*
 * A fixed-size circular byte buffer. putData appends bytes after endP and wraps to index 0,
 * findHead2 moves forward to a frame header, and pull removes bytes from headP, also wrapping.
 * headP is the index of the oldest byte and endP the index of the newest, with endP == -1 meaning
 * empty. Every method reads or moves these two shared indices. Same-package parsers also read
 * cacheData directly at headP plus an offset and wrap those indices themselves.
 */
package com.evralix.remotecontrol.usb.saga;

public class GduDataQueue {
    /**
     * Protected so same-package parsers can read bytes in place; they must wrap indices with %
     * cacheData.length themselves.
     */
    protected byte[] cacheData;
    private int cacheDataSize;
    /**
     * headP is the index of the oldest byte and endP the index of the newest, or -1 when empty;
     * after a wrap, endP is less than headP.
     */
    private int headP, endP;

    public GduDataQueue(int cacheDataSize) {
        this.cacheDataSize = cacheDataSize;
        cacheData = new byte[cacheDataSize];
        endP = -1;
        headP = 0;
    }

    public int getCacheDataSize() {
        return cacheDataSize;
    }

    public int getHeadP() {
        return headP;
    }

    public int getEndP() {
        return endP;
    }

    public byte getDataByIndex(int index) {
        // index must be non-negative; larger values wrap, so headP + 13 still works past the array
        // end.
        index = index % cacheDataSize;
        return cacheData[index];
    }

    public int getSize() {
        if (endP == -1) {
            return 0;
        }
        // Both ends are inclusive: headP 3 and endP 7 hold 5 bytes, and a wrapped headP 1000 and
        // endP 9 in a capacity of 1024 hold 9 + 1024 - 1000 + 1 = 34.
        if (endP >= headP) {
            return endP - headP + 1;
        }
        // 数据已绕回缓存区开头
        return endP + cacheDataSize - headP + 1;
    }

    /**
     * Takes dataLength bytes from the head without discarding any first, or returns null if fewer
     * are buffered.
     */
    public byte[] pull2(int dataLength) {
        return pull(0, dataLength);
    }

    /**
     * 先丢弃缓存区头部的一段数据，再从缓存区头pull出一段长度的数据
     * 
     * @param headRemoveLength 先丢弃的长度
     * @param dataLength       取出的长度
     * @return null 无足够长度的数据
     */
    public byte[] pull(int headRemoveLength, int dataLength) {
        // The check runs before any index moves, so a null return leaves the queue unchanged.
        int size = getSize();
        if (size < dataLength + headRemoveLength) {
            return null;
        }
        byte[] rData = new byte[dataLength];
        if (headRemoveLength > 0) {
            headP += headRemoveLength;
            headP = headP % cacheDataSize;
        }

        // Strictly greater keeps headP below cacheDataSize; an exact fit to the array end takes
        // the else branch, whose second copy is empty and which sets headP to 0.
        if (cacheDataSize - headP > dataLength) {
            System.arraycopy(cacheData, headP, rData, 0, dataLength);
            headP += dataLength;
        } else {
            int len = cacheDataSize - headP;
            System.arraycopy(cacheData, headP, rData, 0, len);
            System.arraycopy(cacheData, 0, rData, len, dataLength - len);
            headP = dataLength - len;
        }
        // Emptying must reset both indices: with headP 0, endP 9 and a pull of 10, headP becomes
        // 10, and getSize would then report 9 + 1024 - 10 + 1 = 1024, a full buffer.
        if (size == dataLength + headRemoveLength) {
            headP = 0;
            endP = -1;
        }
        return rData;
    }

    /**
     * Returns how many bytes were stored. If the new bytes would not fit beside what is buffered,
     * every buffered byte is dropped first, so newer data replaces older.
     */
    public int putData(byte[] usbData, int length) {
        if (length + getSize() > cacheDataSize) {
            headP = 0;
            endP = -1;
        }

        // Example with a capacity of 1024, headP 1000 and endP 1019: a length of 10 gives 1030,
        // which does not fit, so 4 bytes go to 1020..1023, the other 6 go to 0..5, and endP ends
        // at 5.
        if (endP + 1 + length < cacheDataSize) {
            System.arraycopy(usbData, 0, cacheData, endP + 1, length);
            endP += length;
            return length;
        }
        int len = cacheDataSize - endP - 1;// endP + 1 + len = cacheDataSize
        System.arraycopy(usbData, 0, cacheData, endP + 1, len);
        endP += len;
        int lastLen = length - len;
        // The wrapped part may only fill indices below headP; if it would not fit there, only the
        // first part is kept and its smaller count is returned.
        if (lastLen > headP) {
            return len;// 缓冲区已满
        }
        System.arraycopy(usbData, len, cacheData, (endP + 1) % cacheDataSize, lastLen);
        endP += lastLen;
        endP = endP % cacheDataSize;
        return length;
    }

    /**
     * 寻找数据头，并向后移动数据节点
     * 
     * @param headData
     * @return 是否找到数据头
     */
    public boolean findHead(byte[] headData) {
        return findHead2(headData, null) == FINDHEAD_No ? false : true;
    }

    /**
     * Result codes of findHead2; these are instance fields, so callers read them through a queue
     * reference.
     */
    public final byte FINDHEAD_1 = 1, FINDHEAD_2 = 2, FINDHEAD_No = 0;

    /**
     * 寻找数据头，并向后移动数据节点
     * 
     * @param headData
     * @param headData2
     * @return 返回FINDHEAD_No表示未找到，返回FINDHEAD_1/2表示找到其中的一个
     */
    public byte findHead2(byte[] headData, byte[] headData2) {
        // Scans from headP for the first position where either pattern matches, testing headData
        // first at each position. On a match, headP jumps there and the earlier bytes are dropped.
        // When nothing matches, the queue is emptied.
        int i = 0;
        // Unwrapped data with at least two bytes uses plain indices checked against endP; the
        // other case (wrapped, one byte or empty) falls to the loop below.
        if (endP > headP) {
            for (i = headP; i < endP; i++) {
                if (headData != null) {
                    if (equalArray(headData, i)) {
                        headP = i;
                        return FINDHEAD_1;
                    }
                }
                if (headData2 != null) {
                    if (equalArray(headData2, i)) {
                        headP = i;
                        return FINDHEAD_2;
                    }
                }

            }
            // 未找到时，重置头尾指针
            endP = -1;
            headP = 0;
            return FINDHEAD_No;
        }
        // The loop runs over unwrapped indices from headP to headP + size - 1; an empty queue runs
        // no iterations and reaches the reset.
        for (i = headP; i < headP + getSize(); i++) {
            if (headData != null) {
                if (equalArray2(headData, i)) {
                    // i can go past cacheDataSize here, so it is wrapped before it becomes headP.
                    headP = i % cacheDataSize;
                    return FINDHEAD_1;
                }
            }
            if (headData2 != null) {
                if (equalArray2(headData2, i)) {
                    headP = i % cacheDataSize;
                    return FINDHEAD_2;
                }
            }

        }
        endP = -1;
        headP = 0;
        return FINDHEAD_No;
    }

    private boolean equalArray(byte[] standardData, int srcOffset) {
        // a pattern that runs past the last written byte is not there yet
        if (srcOffset + standardData.length - 1 > endP)
            return false;
        boolean result = true;
        for (int i = 0; i < standardData.length; i++) {
            if (standardData[i] != cacheData[srcOffset + i]) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Offsets are unwrapped, and headP + getSize() is one past the newest byte. With headP 1000
     * and size 34, a 2-byte pattern fits at 1032 but not at 1033.
     */
    private boolean equalArray2(byte[] standardData, int srcOffset) {
        if (srcOffset + standardData.length > headP + getSize())
            return false;
        boolean result = true;
        for (int i = 0; i < standardData.length; i++) {
            if (standardData[i] != cacheData[(srcOffset + i) % cacheDataSize]) {
                result = false;
                break;
            }
        }
        return result;
    }
}
