/*
 * Decodes values from a WzRandomAccessFile. It reads little-endian numbers, compact ints and
 * longs, strings that are masked and XORed with the current key, and offsets decoded with the
 * header's version hash. setFile must be called before any read, and setHeader before
 * readWzOffset. setKeyInfo may swap keys between reads, as WzRandomAccessFile does when it probes
 * keys. Every read advances the shared file pointer except readWzStringAtOffset, which restores
 * it.
 */
package maple.provider.wz;

import java.io.IOException;

public class WzReader {
    
    /**
     * Supplies the per-index key bytes XORed into string bytes by readWzString, so changing it
     * changes how later strings decode.
     */
    private WzKeys keyInfo;
    private WzHeader header;
    private WzRandomAccessFile file;
    
    public WzReader(WzKeys keyInfo) {
        this.keyInfo = keyInfo;
    }
    
    public void setHeader(WzHeader header) {
        this.header = header;
    }
    
    public WzKeys getKeyInfo() {
        return keyInfo;
    }
    
    public void setKeyInfo(WzKeys keyInfo) {
        this.keyInfo = keyInfo;
    }
    
    public WzHeader getHeader() {
        return header;
    }
    
    public WzRandomAccessFile getFile() {
        return file;
    }
    
    public void setFile(WzRandomAccessFile file) {
        this.file = file;
    }
    
    public String readNullTerminatedString() throws IOException {
        StringBuilder sb = new StringBuilder(50);
        byte byteRead = 0;
        // Reads up to a zero byte, which is consumed but not appended; reaching the end of the
        // file first throws from readByte.
        while ((byteRead = file.readByte()) != 0) {
            sb.append((char) byteRead);
        }
        return sb.toString();
    }
    
    public String readFixedSizeString(int size) throws IOException {
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            sb.append((char) file.readByte());
        }
        return sb.toString();
    }
    
    /**
     * One signed byte holds values from -127 to 127, while -128 marks a following 4-byte
     * little-endian int. Byte 0x05 gives 5, and 0x80 followed by E8 03 00 00 gives 1000.
     */
    public int readWzInt() throws IOException {
        byte value = file.readByte();
        if (value == Byte.MIN_VALUE) { // byte "-128"
            return readFullInt();
        }
        return value;
    }
    
    public long readWzLong() throws IOException {
        byte value = file.readByte();
        if (value == Byte.MIN_VALUE) { // byte "-128"
            return readFullLong();
        }
        return value;
    }
    
    private static final WzString emptyString = new WzString("", false);
    
    /**
     * The sign of the first byte picks the encoding. A positive byte is a UTF-16 char count, with
     * 127 meaning a full int follows; a negative byte is a negated ASCII byte count, with -128
     * meaning a full int follows; zero gives the shared empty string. A byte of -3 reads 3 ASCII
     * bytes.
     */
    public WzString readWzString() throws IOException {
        int length = file.readByte();
        boolean ascii = false;
        if (length > 0) {
            if (length == 127) {
                length = readFullInt();
            }
            // A char count of zero or one that overflows when doubled ends up here as a length of
            // zero or less.
            length *= 2; // length given is # of chars, not bytes
            if (length <= 0) {
                return new WzString("", true);
            }
        } else {
            if (length >= 0) {
                return emptyString;
            }
            if (length == -128) {
                length = readFullInt();
            } else {
                length *= -1;
            }
            ascii = true;
            if (length <= 0) {
                return emptyString;
            }
        }
        // Checked before allocating so that a bad length read with a wrong key fails with an
        // IOException instead of a huge buffer.
        if (length > file.length() - file.getFilePointer()) {
            throw new IOException("String length " + length + " exceeds the remaining file size.");
        }
        byte[] encStringBuf = new byte[length];
        file.read(encStringBuf);
        if (!ascii) {
            // Each char's two bytes are XORed with a 16-bit mask that starts at 0xAAAA and rises
            // by one per char, then with key bytes, then swapped so the UTF-16BE decode below
            // reads them in order.
            int mask = 0xAAAA;
            for (int i = 0; i < encStringBuf.length; i += 2) {
                encStringBuf[i + 0] ^= (mask) & 0xFF;
                encStringBuf[i + 1] ^= (mask) >>> 8;
                encStringBuf[i + 0] ^= keyInfo.getMutableKeyByte(i + 0);
                encStringBuf[i + 1] ^= keyInfo.getMutableKeyByte(i + 1);
                byte swap = encStringBuf[i + 0];
                encStringBuf[i + 0] = encStringBuf[i + 1];
                encStringBuf[i + 1] = swap;
                mask++;
            }
        } else {
            // The byte mask starts at 0xAA, rises by one per byte and wraps from 0xFF to 0x00.
            byte mask = (byte) 0xAA;
            for (int i = 0; i < encStringBuf.length; i++) {
                encStringBuf[i] ^= mask++;
                encStringBuf[i] ^= keyInfo.getMutableKeyByte(i);
            }
        }
        if (ascii) {
            return new WzString(new String(encStringBuf, "ASCII"), false);
        }
        return new WzString(new String(encStringBuf, "UTF-16BE"), true);
    }
    
    /**
     * Types 1 and 27 read a 4-byte int and resolve it relative to stringTableOffset. Any other
     * type returns the empty string without reading further.
     */
    public WzString readDeduplicatedString(long stringTableOffset) throws IOException {
        byte type = file.readByte();
        switch (type) {
            case 0:
            case 115: // Inline readwzstring
                return readWzString();
            case 1:
            case 27: // Reference to add the value at that offset
                return readWzStringAtOffset(stringTableOffset + readFullInt());
            default:
                return emptyString;
        }
    }
    
    /**
     * Attempts to read WzString from offset.
     * @param offset The offset to read from.
     * @return The WzString instance.
     * @throws IOException on I/O error.
     */
    public WzString readWzStringAtOffset(long offset) throws IOException {
        return readWzStringAtOffset(offset, false);
    }
    
    /**
     * When readByte is true, a leading type byte at the offset is skipped. The old position is
     * restored so the caller's stream continues unchanged.
     */
    public WzString readWzStringAtOffset(long offset, boolean readByte) throws IOException {
        long oldPos = file.getFilePointer();
        file.seek(offset);
        if (readByte) {
            file.readByte();
        }
        WzString ret = readWzString();
        file.seek(oldPos);
        return ret;
    }
    
    public long readWzOffset() throws IOException {
        if (getHeader() == null) {
            throw new IOException("No header provided to reader.");
        }
        // Uses the position before the 4 encrypted bytes, relative to the content start, so the
        // same stored bytes decode differently at different places. The int arithmetic below wraps
        // on overflow.
        int offset = (int) (file.getFilePointer() - getHeader().getContentPosition());
        offset = ~offset;
        offset *= getHeader().getVersionHash();
        offset -= 0x581C3F6D;
        // The rotation amount is the low 5 bits of the value being rotated.
        offset = Integer.rotateLeft(offset, offset & 0x1F);
        int encryptedOffset = readFullInt();
        offset ^= encryptedOffset;
        offset += getHeader().getContentPosition() * 2;
        return offset;
    }
    
    /**
     * The RandomAccessFile reads are big-endian, so the byte reversal yields the file's
     * little-endian values.
     */
    public short readFullShort() throws IOException {
        return Short.reverseBytes(file.readShort());
    }
    
    public int readFullInt() throws IOException {
        return Integer.reverseBytes(file.readInt());
    }
    
    public long readFullLong() throws IOException {
        return Long.reverseBytes(file.readLong());
    }
    
    public float readFullFloat() throws IOException {
        return Float.intBitsToFloat(readFullInt());
    }
    
    public double readFullDouble() throws IOException {
        return Double.longBitsToDouble(readFullLong());
    }
}
