package maple.provider.wz;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes WZ primitives in little-endian order. setFile must be called before any write, and
 * setHeader before writing offsets or directory strings.
 */
public class WzWriter{

	/**
	 * The WZ key used for writing.
	 */
	private WzKeys keyInfo;

	/**
	 * The WZ header used for writing.
	 */
	private WzHeader header;

	/**
	 * The WZ file used for writing.
	 */
	private WzRandomAccessFile file;

	/**
	 * A cache for string offsets.
	 */
	private Map<String, Integer> stringCache = new HashMap<>();

	/**
	 * Creates a new WzWriter with the specified keyInfo.
	 * @param keyInfo The key info used for writing the file.
	 */
	public WzWriter(WzKeys keyInfo) {
		this.keyInfo = keyInfo;
	}

	/**
	 * Sets the header for this writer.
	 * @param header The WZ header for this writer.
	 */
	public void setHeader(WzHeader header) {
		this.header = header;
	}

	/**
	 * Gets the WZ key info for writing data.
	 * @return The WZ key info for writing.
	 */
	public WzKeys getKeyInfo() {
		return keyInfo;
	}

	/**
	 * Sets the WZ key info used for writing data.
	 * @param keyInfo The WZ key info for writing.
	 */
	public void setKeyInfo(WzKeys keyInfo) {
		this.keyInfo = keyInfo;
	}
	
	/**
	 * Gets the WZ header for this writer.
	 * @return The header for the file being written to.
	 */
	public WzHeader getHeader() {
		return header;
	}

	/**
	 * Gets the WZ file being used for writing.
	 * @return The output WZ file.
	 */
	public WzRandomAccessFile getFile() {
		return file;
	}

	/**
	 * Sets the WZ file to write data to.
	 * @param file The file to write data to.
	 */
	public void setFile(WzRandomAccessFile file) {
		this.file = file;
	}

	/**
	 * Gets the common string offset cache.
	 * @return The string offset cache.
	 */
	public Map<String, Integer> getStringCache() {
		return stringCache;
	}

	/**
	 * Writes a fixed length string with the length being the string length without the need of \0.
	 * @param string The string to write.
	 * @throws IOException If an I/O error occurs while writing.
	 */
	public void writeFixedSizeString(String string) throws IOException {
		// No length prefix or terminator is written, so the reader must already know the byte
		// count. The bytes use the default charset.
		for (byte cur : string.getBytes()) {
			file.writeByte(cur);
		}
	}

	/**
	 * Writes a null terminated string \0 at the end of the string.
	 * @param string The string to write.
	 * @throws IOException If an I/O error occurs while writing.
	 */
	public void writeNullTerminatedString(String string) throws IOException {
		writeFixedSizeString(string);
		// A string that contains \0 will end early for a reader that stops at the first zero.
		file.writeByte(0);
	}
	
	/**
	 * Writes an unsigned short type to this output stream. 
	 * Two bytes is written to this output stream. With the first byte being the lower byte, and the second byte being the higher byte.
	 * @param value The value to write.
	 * @throws IOException If an I/O error occured while writing.
	 */
	public void writeFullShort(short value) throws IOException {
		// Reversed so that a big-endian writeShort puts the low byte first. The same applies to
		// the int and long writers.
		file.writeShort(Short.reverseBytes(value));
	}

	/**
	 * Writes an unsigned 32bit integer to this output stream. 
	 * Four bytes is written to this output stream. With the first byte being the lowest byte, 
	 * and the fourth byte being the highest byte.
	 * @param value The value to write.
	 * @throws IOException If an I/O error occured while write.
	 */
	public void writeFullInt(int value) throws IOException {
		file.writeInt(Integer.reverseBytes(value));
	}
	
	/**
	 * Writes an unsigned 64bit long to this output stream. 
	 * Eight bytes is written to this output stream. With the first byte being the lowest byte,
	 * and the eighth byte being the highest byte.
	 * @param value The value to write.
	 * @throws IOException If an I/O error occured while writing.
	 */
	public void writeFullLong(long value) throws IOException {
		file.writeLong(Long.reverseBytes(value));
	}

	/**
	 * Writes a 32bit floating point number to this output stream. 
	 * Four bytes is written to this output stream. With the first byte being the lowest byte,
	 * and the fourth byte being the highest byte.
	 * @param value The value to write.
	 * @throws IOException If an I/O error occured while writing.
	 */
	public void writeFullFloat(float value) throws IOException {
		// The raw IEEE 754 bits are written as a little-endian int.
		writeFullInt(Float.floatToIntBits(value));
	}

	/**
	 * Writes a 64bit floating point number to this output stream. 
	 * Eight bytes is written to this output stream. With the first byte being the lowest byte,
	 * and the eighth byte being the highest byte.
	 * @param value The value to write.
	 * @throws IOException If an I/O error occured while writing.
	 */
	public void writeFullDouble(double value) throws IOException {
		writeFullLong(Double.doubleToLongBits(value));
	}

	/**
	 * Writes a compressed int to the output stream.
	 * Compressed integers are written as follows:
	 * If the value is less than/equal 127 (0x7F) and more than/equal -127 (0x80).
	 * Then 1 byte is written that is of type signed byte, otherwise, 
	 * 0x80 is written as a signed byte, then the normal representation of the int is written.
	 * @param value The value to write.
	 * @throws IOException If an I/O error occured while writing.
	 */
	public void writeWzInt(int value) throws IOException {
		// -128 cannot be a one-byte value because it is the escape marker, so the inline range is
		// -127..127. For example, 200 is written as 0x80 followed by C8 00 00 00.
		if (value <= 127 && value >= -127) {
			file.write(value);
		} else {
			file.write(-128);
			writeFullInt(value);
		}
	}

	/**
	 * Writes a compressed long to the output stream.
	 * Compressed longs are written as follows:
	 * If the value is less than/equal 127 (0x7F) and more than/equal -127 (0x80).
	 * Then 1 byte is written that is of type signed byte, otherwise, 
	 * 0x80 is written as a signed byte, then the normal representation of the long is written.
	 * @param value The value to write.
	 * @throws IOException If an I/O error occured while writing.
	 */
	public void writeWzLong(long value) throws IOException {
		// The cast after the range check keeps the value, because it fits in a byte.
		if (value <= 127 && value >= -127) {
			file.write((int) value);
		} else {
			file.write(-128);
			writeFullLong(value);
		}
	}

	/**
	 * Writes a WZ string to this output stream.
	 * Strings are written as follows:
	 * If it is ascii encoded, then 1 byte is written as a signed byte, with the value (-the length of the string).
	 * If the length of the string is more than 127, then the first byte will be 0x80, 
	 * and a signed 32 bit integer is written next being the value (the length of the string).
	 * The string is then written as an ascii-string.
	 * If it is unicode encoded, then 1 byte is written as a signed byte, with the value being the length of the string.
	 * If the length of the string is more than 126, then the first byte will be 0x7F,
	 * and a signed 32 bit integer is written next being the value (the length of the string).
	 * The string is then written as an unicode-string.
	 * When writing a ascii string the mask is 0xAA, when writing unicode it will be 0xAAAA.
	 * Every character is XOR'd with the key at its position and with the mask, which is incremented after each character.
	 * @param string The string to write.
	 * @param unicode True if this WZ string is in unicode.
	 * @throws IOException If an I/O error occurs while writing.
	 */
	public void writeWzString(String string, boolean unicode) throws IOException {
		// An empty string is a single 0 byte with no payload, in either encoding.
		if (string.length() == 0) {
			file.write(0);
			return;
		}
		if (!unicode) {
			// The length byte is negative for ASCII. For example, "abc" gives -3 (0xFD).
			if (string.length() > 127) {
				file.write(-128);
				writeFullInt(string.length());
			} else {
				file.write(-string.length());
			}

			byte mask = (byte) 0xAA;
			// One byte a char, as the prefix counts and the reader decodes: a char beyond ASCII
			// becomes '?'.
			byte[] bytes = string.getBytes("ASCII");
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] ^= keyInfo.getMutableKeyByte(i);
				bytes[i] ^= mask;
				// The byte mask wraps from 127 to -128 and keeps cycling. Key bytes are indexed by
				// byte position.
				mask++;
			}
			file.write(bytes);
		} else {
			// 127 is the escape marker here, so a length of exactly 127 also takes the long form.
			if (string.length() >= 127) {
				file.write(127);
				writeFullInt(string.length());
			} else {
				file.write(string.length());
			}

			short mask = (short) 0xAAAA;
			// Bytes come out big-endian. Each char is XORed and then swapped, so the low byte goes
			// first, XORed with key byte i and the low mask byte.
			byte[] bytes = string.getBytes("UTF-16BE");
			for (int i = 0; i < bytes.length; i += 2) {
				bytes[i + 1] ^= keyInfo.getMutableKeyByte(i + 0) & 0xFF;
				bytes[i + 0] ^= keyInfo.getMutableKeyByte(i + 1) & 0xFF;
				bytes[i + 1] ^= (mask) & 0xFF;
				bytes[i + 0] ^= (mask >>> 8) & 0xFF;

				byte swap = bytes[i + 0];
				bytes[i + 0] = bytes[i + 1];
				bytes[i + 1] = swap;
				
				// The mask advances once per char, not per byte, and wraps as a short.
				mask++;
			}
			file.write(bytes);
		}
	}

	/**
	 * Writes an offset to the current file pointer to the output stream.
	 * @throws IOException If an I/O error occurs while writing.
	 */
	public void writeWzOffset() throws IOException {
		writeWzOffset(file.getFilePointer());
	}

	/**
	 * Writes an encrypted offset to the output stream.
	 * @param off The offset within the file to write.
	 * @throws IOException If an I/O error occurs while writing.
	 */
	public void writeWzOffset(long off) throws IOException {
		if (getHeader() == null) throw new IOException("No header provided to writer.");
		// The key mixes in the position where these four bytes will land, so call this with the
		// file pointer already at the field's final location.
		int offset = (int) (file.getFilePointer() - getHeader().getContentPosition());
		// XOR with -1 flips every bit. All later int arithmetic wraps on overflow.
		offset = (offset ^ -1);
		offset *= getHeader().getVersionHash();
		offset -= 0x581C3F6D;
		// The rotation distance comes from the low 5 bits of the intermediate value itself, so it
		// is between 0 and 31.
		offset = Integer.rotateLeft(offset, (offset & 0x1F));
		// For example, with content position 60 and off 1000, the value mixed in is 1000 - 120 =
		// 880.
		off -= (getHeader().getContentPosition() * 2l);
		// Only the low 32 bits of the long survive the cast.
		offset = (int) (((off) ^ offset));
		writeFullInt(offset);
	}
	
	/**
	 * Writes a string that is duplicated if it already exists in a common string cache.
	 * The string is written in the following diagram.
	 * 
	 * <pre>
	 * Byte: 1
	 * ---------------
	 * Type: duplicatedType or firstInstanceType
	 * ---------------
	 * If type is firstInstanceType, the string is written after this byte, 
	 * otherwise if it is duplicatedType then an integer representing the offset (relative to imgStart).
	 * 
	 * </pre>
	 * 
	 * If the string already exists in the cache then the duplicated marker is written, 
	 * otherwise the string is cached and the normal string marker is written.
	 * @param string The string to write.
	 * @param firstInstanceType The first instance type, that is if it doesn't exist in the cache.
	 * @param duplicatedType The duplicated write type.
	 * @param imgStart The offset to the beginning of the IMG.
	 * @throws IOException If an I/O error occurs while writing.
	 */
	public void writeDuplicatedString(String string, int firstInstanceType, int duplicatedType, long imgStart) throws IOException {
		writeDuplicatedString(string, firstInstanceType, duplicatedType, false, imgStart);
	}

	/**
	 * Writes a string that is duplicated if it already exists in a common string cache.
	 * The string is written in the following diagram.
	 * 
	 * <pre>
	 * Byte: 1
	 * ---------------
	 * Type: duplicatedType or firstInstanceType
	 * ---------------
	 * If type is firstInstanceType, the string is written after this byte, 
	 * otherwise if it is duplicatedType then an integer representing the offset (relative to imgStart).
	 * 
	 * </pre>
	 * 
	 * If the string already exists in the cache then the duplicated marker is written, 
	 * otherwise the string is cached and the normal string marker is written.
	 * Only strings longer than 3 characters are cached.
	 * @param string The string to write.
	 * @param firstInstanceType The first instance type, that is if it doesn't exist in the cache.
	 * @param duplicatedType The duplicated write type.
	 * @param unicode True if the string should be written in unicode.
	 * @param imgStart The offset to the beginning of the IMG.
	 * @throws IOException If an I/O error occurs while writing.
	 */
	public void writeDuplicatedString(String string, int firstInstanceType, int duplicatedType, boolean unicode, long imgStart) throws IOException {
		Integer offset = stringCache.get(string);
		// Strings of 3 chars or fewer are never looked up or cached, so they are always written
		// inline.
		if (string.length() > 3 && offset != null) {
			file.write(duplicatedType);
			writeFullInt(offset);
		} else {
			file.write(firstInstanceType);
			// The position is taken after the type byte, so a duplicate offset points at the
			// string body. It is relative to imgStart.
			int pos = (int) (file.getFilePointer() - imgStart);
			writeWzString(string, unicode);
			if (string.length() > 3)
				stringCache.put(string, pos);
		}
	}

	/**
	 * Writes a string that is duplicated if it already exists in a common string cache.
	 * The string is written in the following diagram.
	 * 
	 * <pre>
	 * Byte: 1
	 * ---------------
	 * Type: 2 or type
	 * ---------------
	 * If the byte is type, the string is written after this byte, 
	 * otherwise if it is 2 then an integer representing the offset (relative to the content start).
	 * 
	 * </pre>
	 * 
	 * If the string already exists in the cache then the duplicated marker (2) is written, 
	 * otherwise the string is cached and the given type is written.
	 * @param string The string to write.
	 * @param type The first instance type, that is if it doesn't exist in the cache.
	 * @throws IOException If an I/O error occurs while writing.
	 */
	public void writeDirectoryString(String string, byte type) throws IOException {
		Integer offset = stringCache.get(string);
		if (string.length() > 3 && offset != null) {
			// 2 is the fixed duplicate marker for directory entries.
			file.write(2);
			writeFullInt(offset);
		} else {
			// Unlike writeDuplicatedString, the position is taken before the type byte, so the
			// cached offset points at the marker. It is relative to the header content position.
			int pos = (int) (file.getFilePointer() - getHeader().getContentPosition());
			file.write(type);
			writeWzString(string, false);
			if (string.length() > 3)
				stringCache.put(string, pos);
		}
	}
 
}
