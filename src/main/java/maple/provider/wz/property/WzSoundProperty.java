package maple.provider.wz.property;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzReader;
import maple.provider.wz.WzWriter;

import net.openhft.hashing.LongHashFunction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps the header and sound bytes exactly as read so save can write them back unchanged; parsed
 * header fields only supply checks and format info.
 */
public class WzSoundProperty extends WzProperty {
  private byte[] originalHeaderData;
  private byte[] originalSoundData;
  private int originalDuration;
  private boolean isHeaderEncrypted;
  private WaveHeader originalHeader;
  private Object sound;
  private long hash;

  /*
   * Sound File Format: 1 byte - Unknown, wzInt - Sound data length, wzInt -
   * Duration, 52 bytes plus WAV format length - Header, then the sound data.
   */
  protected WzSoundProperty(String name, WzObject parent, long offset, long startOfData) {
    super(name, parent, offset, startOfData);
  }

  @Override
  public void load(WzRandomAccessFile file, WzReader reader) throws IOException {
    if (isLoading || isLoaded) return;
    isLoading = true;
    try {
      // offsetToData is where parseProperty left the pointer, right after the type string.
      if (file.getFilePointer() != offsetToData) {
        file.seek(offsetToData);
      }
      file.readByte(); // unknown
      int dataLength = reader.readWzInt();
      originalDuration = reader.readWzInt();
      long headerStart = file.getFilePointer();

      int bytesRead = 0;
      // Magic number 51 here is due to the fact that the 52nd byte tells us what
      // size the WAV extra data buffer is.
      while (bytesRead < 51) {
        // skipBytes may skip fewer bytes than asked, so it is repeated until all 51 are passed.
        // At the end of the file it skips none.
        int skipped = file.skipBytes(51 - bytesRead);
        if (skipped <= 0) {
          throw new EOFException("Unexpected end of sound header for " + getFullPath());
        }
        bytesRead += skipped;
      }
      // readByte is signed, so lengths above 127 come out negative and are rejected. With a length
      // of 18, the stored header is 70 bytes and bytes 52 to 69 form the WAV header.
      int wavFormatLength = file.readByte();
      if (wavFormatLength < 0) {
        throw new IOException(
            "Invalid sound WAV format length " + wavFormatLength + " for " + getFullPath());
      }

      // Seek to the beginning of the WAV header buffer so we can copy it all.
      file.seek(headerStart);

      originalHeaderData = new byte[52 + wavFormatLength];
      file.read(originalHeaderData);
      byte[] wavHeader = new byte[wavFormatLength];
      System.arraycopy(originalHeaderData, 52, wavHeader, 0, wavFormatLength);
      // A WAV header shorter than 18 bytes gives no format, but the sound data is still read so
      // that it saves as it was.
      parseHeader(reader, wavHeader);

      if (dataLength < 0) {
        throw new IOException(
            "Invalid sound data length " + dataLength + " for " + getFullPath());
      }
      byte[] buffer = new byte[8192];
      ByteArrayOutputStream soundData =
          new ByteArrayOutputStream(Math.min(dataLength, buffer.length));
      int remaining = dataLength;
      while (remaining > 0) {
        int read = file.read(buffer, 0, Math.min(buffer.length, remaining));
        if (read < 0) {
          throw new EOFException("Unexpected end of sound data for " + getFullPath());
        }
        soundData.write(buffer, 0, read);
        remaining -= read;
      }
      originalSoundData = soundData.toByteArray();

      // Summing the two hashes keys hashCode on both arrays that equals compares.
      hash = LongHashFunction.xx().hashBytes(originalHeaderData);
      hash += LongHashFunction.xx().hashBytes(originalSoundData);
    } catch (IOException e) {
      isLoading = false;
      throw e;
    }
    isLoaded = true;
    isLoading = false;
  }

  private boolean parseHeader(WzReader reader, byte[] headerData) {
    if (headerData.length < 18) {
      System.err.println("Sound WAV header invalid for " + this.getFullPath());
      return false;
    }
    WaveHeader header = new WaveHeader(headerData);
    // A header parses correctly when its 18 fixed bytes plus extraSize equal the buffer length.
    // Otherwise it is XORed with the reader's key bytes and parsed again.
    if (((WaveHeader.getHeaderSize()
        + header.extraSize) != headerData.length)) {
      for (int i = 0; i < headerData.length; i++) {
        headerData[i] ^= reader.getKeyInfo().getMutableKeyByte(i);
      }
      header.reload(headerData);
      if (((WaveHeader.getHeaderSize()
          + header.extraSize) != headerData.length)) {
        System.err.println(
            "Failed to validate sound header after decrypting. " + this.getFullPath());
      }
      // Set even when the second check fails, so the flag records that the XOR was applied, not
      // that it validated.
      isHeaderEncrypted = true;
    }
    // An MP3 header needs 30 bytes, so shorter MP3 data leaves originalHeader null and decode
    // throws.
    if (header.format == WaveHeader.FORMAT_MP3
        && headerData.length >= Mp3Header.getHeaderSize()) {
      originalHeader = new Mp3Header(headerData);
    } else if (header.format == WaveHeader.FORMAT_PCM) {
      originalHeader = header;
    }
    return true;
  }

  /*
   * TODO If this function isn't called often, then memory usage isn't an
   * issue. But if sound usage is high, whether it be playing a sound or only
   * looking to decode the sound once, then caching it could cause memory
   * usage to skyrocket, which wouldn't be great to have for an image parser.
   */
  public Object decode() {
    if (originalHeader == null) {
      throw new IllegalStateException(
          "Sound file is missing header data. (" + getFullPath() + ")");
    }

    AudioFormat format = null;
    if (originalHeader instanceof Mp3Header) {
      Mp3Header originalHeader = (Mp3Header) this.originalHeader;
    } else {
      format = new AudioFormat(originalHeader.sampleRate,
          originalHeader.bitsPerSample, originalHeader.channels,
          true, false);
    }

    ByteArrayInputStream bais = new ByteArrayInputStream(originalSoundData);
    AudioInputStream audio = new AudioInputStream(bais, format, 0);

    sound = null;
    /*
     * TODO Make sound data based on header Create sound object
     */
    return sound;
  }

  @Override
  public void save(WzRandomAccessFile file, WzWriter writer, long imgStart) throws IOException {
    // The layout mirrors load: one byte after the type string, the data length, the duration, then
    // the stored header and sound bytes. The header is written as stored, still XORed if it was.
    writer.writeDuplicatedString("Sound_DX8", 0x73, 0x1B, imgStart);
    // A null byte between the type string and the duration/header data
    file.writeByte(0);
    writer.writeWzInt(originalSoundData.length);
    writer.writeWzInt(originalDuration);
    file.write(originalHeaderData);
    file.write(originalSoundData);
    finishedSaving();
  }

  @Override
  public Node toXml(Document document, Element parent, boolean includeData) {
    Element element = document.createElement("sound");
    element.setAttribute("name", getName());
    element.setAttribute("encHeader", Boolean.toString(isHeaderEncrypted));
    // Without includeData, only the name and the encryption flag are written.
    if (includeData) {
      element.setAttribute("header", Base64.getEncoder().encodeToString(originalHeaderData));
      element.setAttribute("data", Base64.getEncoder().encodeToString(originalSoundData));
    }
    parent.appendChild(element);
    return element;
  }

  public static WzSoundProperty fromXml(String name, WzObject parent, Node root) {
    Element element = (Element) root;
    WzSoundProperty ret = new WzSoundProperty(name, parent, -1, -1);

    // Only the flag and raw bytes are restored, and the hash worked out from them as load does;
    // the parsed header and duration keep their defaults.
    ret.isHeaderEncrypted = Boolean.parseBoolean(element.getAttribute("encHeader"));
    ret.originalHeaderData = Base64.getDecoder().decode(element.getAttribute("header"));
    ret.originalSoundData = Base64.getDecoder().decode(element.getAttribute("data"));
    ret.hash = LongHashFunction.xx().hashBytes(ret.originalHeaderData);
    ret.hash += LongHashFunction.xx().hashBytes(ret.originalSoundData);
    ret.isLoaded = true;

    return ret;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(hash);
  }

  @Override
  public boolean equals(Object obj) {
    if (!getClass().equals(obj.getClass())) {
      return false;
    }
    WzSoundProperty o = (WzSoundProperty) obj;
    if (!Arrays.equals(originalHeaderData, o.originalHeaderData)) return false;
    return Arrays.equals(originalSoundData, o.originalSoundData);
  }

  @Override
  public boolean isExtendedProperty() {
    return true;
  }

  @Override
  public void reset() {
    setName(originalName);
    addDirtiness(-getDirtiness());
  }

  public static WzSoundProperty create(String name, WzObject parent) {
    WzSoundProperty ret = new WzSoundProperty(name, parent, -1, -1);
    // No sound data, and a stored header whose byte 51 announces an 18-byte WAV format, so that
    // the new sound saves and loads again.
    ret.originalHeaderData = new byte[52 + 18];
    ret.originalHeaderData[51] = 18;
    ret.originalSoundData = new byte[0];
    ret.isLoaded = true;
    return ret;
  }

  /**
   * The fixed part is little-endian, 2+2+4+4+2+2+2 = 18 bytes, matching getHeaderSize.
   */
  public static class WaveHeader {
    public static short FORMAT_MP3 = 0x55;
    public static short FORMAT_PCM = 0x01;

    public short format;
    public short channels;
    public int sampleRate;
    public int averageBytesPerSecond;
    public short blockAlign;
    public short bitsPerSample;
    public short extraSize;

    protected WaveHeader() {}

    public WaveHeader(byte[] data) {
      reload(data);
    }

    public ByteBuffer reload(byte[] data) {
      ByteBuffer buf = ByteBuffer.wrap(data);
      buf.order(ByteOrder.LITTLE_ENDIAN);
      format = buf.getShort();
      channels = buf.getShort();
      sampleRate = buf.getInt();
      averageBytesPerSecond = buf.getInt();
      blockAlign = buf.getShort();
      bitsPerSample = buf.getShort();
      extraSize = buf.getShort();
      return buf;
    }

    public static int getHeaderSize() {
      return 18;
    }
  }

  /**
   * Adds 2+4+2+2+2 = 12 bytes after the 18-byte base, giving 30.
   */
  public static class Mp3Header extends WaveHeader {
    // Used when the wave format is 85 (MP3)
    public short format;
    public int flags;
    public short blockSize;
    public short framesPerBlock;
    public short codecDelay;

    public Mp3Header(byte[] data) {
      reload(data);
    }

    @Override
    public ByteBuffer reload(byte[] data) {
      ByteBuffer buf = super.reload(data);
      format = buf.getShort();
      flags = buf.getInt();
      blockSize = buf.getShort();
      framesPerBlock = buf.getShort();
      codecDelay = buf.getShort();

      return buf;
    }

    public static int getHeaderSize() {
      return 30;
    }
  }


  @Override
  public WzSoundProperty deepCopy() {
    WzSoundProperty ret =new WzSoundProperty(this.getName(), this.getParent(), this.offsetToData, this.startOfData);
    ret.hash = this.hash;
    ret.isHeaderEncrypted = this.isHeaderEncrypted;
    ret.originalDuration = this.originalDuration;
    // The parsed header object is shared between copies, while the byte arrays are copied.
    ret.originalHeader = this.originalHeader;
    ret.originalHeaderData = Arrays.copyOf(this.originalHeaderData, this.originalHeaderData.length);
    ret.originalSoundData = Arrays.copyOf(this.originalSoundData, this.originalSoundData.length);
    return ret;
  }
}
