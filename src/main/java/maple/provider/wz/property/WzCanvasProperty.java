/*
 * Holds one canvas image of a WZ property tree, kept as compressed bytes plus an optional decoded
 * BufferedImage and child properties. load reads the header fields and the compressed bytes,
 * removing the ListWz block XOR when the first two bytes are not one of four recognised values.
 * decodeImage inflates those bytes into pixels on demand. save writes the stored bytes back
 * unchanged when nothing is dirty, or re-encodes the current image when it is. toXml and fromXml
 * carry the same bytes as Base64, and create, deepCopy and copyFromLinked build instances from
 * scratch or from another canvas.
 */
package maple.provider.wz.property;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import maple.provider.wz.WzCanvasUtil;
import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzReader;
import maple.provider.wz.WzUtil;
import maple.provider.wz.WzWriter;

import net.openhft.hashing.LongHashFunction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A property holding an image and, optionally, child properties.
 */
public class WzCanvasProperty extends WzSubProperty {

	/**
	 * Compressed form of a blank 1x1 RGBA4 image, built once and shared by create and fromXml;
	 * stays null if the static encoding throws.
	 */
	private final static byte[] emptyImageCompressedData;
	
	/**
	 * Decoded or replaced pixels; null until decodeImage or setImage runs, and cleared again after
	 * a dirty save or a reset.
	 */
	private BufferedImage currentImage;
	/**
	 * True when the bytes on disk were ListWz blocks; originalCompressedData already holds them
	 * decrypted, and save encrypts them again.
	 */
	private boolean usesListWz;
	/**
	 * First two bytes of the decrypted compressed data read little-endian, passed to
	 * WzCanvasUtil.toBytes whenever the image is re-encoded.
	 */
	private int header;
	private int originalWidth, originalHeight;
	/**
	 * Compressed pixel data with any ListWz layer removed, so it always begins with the two header
	 * bytes.
	 */
	private byte[] originalCompressedData;
	private ImageFormat currentImageFormat, originalImageFormat;
	/**
	 * Cached xxHash of originalCompressedData; 0 means not yet computed.
	 */
	private long hash;
	
	/**
	 * Only save reads this flag; when set, the data is written without ListWz blocks even if
	 * usesListWz is true.
	 */
	private boolean forceRemoveListWz;
	
	static {
		byte[] data = null;
		try {
			// Encodes one transparent pixel as RGBA4 with the same header value that create and
			// fromXml assign alongside this array.
			data = WzCanvasUtil.toBytes(new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR), ImageFormat.RGBA4, 40056);
		} catch (IOException e) {
			e.printStackTrace();
		}
		emptyImageCompressedData = data;
	}
	
	protected WzCanvasProperty(String name, WzObject parent, long offset, long startOfData) {
		super(name, parent, offset, startOfData);
	}
	
	@Override
	public void load(WzRandomAccessFile file, WzReader reader) throws IOException {
		// Repeated or re-entrant calls return at once, so the fields are filled from the file a
		// single time.
		if (isLoading || isLoaded) {
			return;
		}
		isLoading = true;
		try {
			if (file.getFilePointer() != offsetToData) {
				file.seek(offsetToData); // just in case
			}
			file.readByte(); // null byte 
			
			// A flag byte of 1 means a property list precedes the image fields; the short after it
			// is skipped unread.
			if (file.readByte() == 1) {
				file.readShort(); // unknown bytes
				currentProperties = WzProperty.parsePropertyList(file, reader, parent, startOfData);
				originalProperties = new ArrayList<> (currentProperties);
			}
			
			originalWidth = reader.readWzInt();
			originalHeight = reader.readWzInt();
			
			// Each side must fit in 16 bits; a larger value is treated as a corrupt entry and ends
			// the load.
			if (originalWidth > 0xFFFF || originalHeight > 0xFFFF) {
				throw new IOException("Image in WZ file too large : " + this.getName() + ". Parent : " + parent.getName());
			}
			
			// together these select the image format
			int format = reader.readWzInt();
			int magLevel = file.readByte();
			file.readInt(); // unknown, ignored
			
			// The stored length counts the zero byte that follows; e.g. a stored 1001 means 1000
			// bytes of image data.
			int compressedLength = reader.readFullInt() - 1; // -1 for that extra null byte in the front
			file.readByte(); // another unknown thing that can be ignored
			
			// At least two bytes are needed to read the header below.
			if (compressedLength < 2) {
				throw new IOException("Invalid image data length in WZ file : " + this.getName() + ". Parent : " + parent.getName());
			}
			
			int bytesRead = 0;
			// Reads in chunks of at most 8192 bytes until the length is reached; e.g. 20000 bytes
			// arrive as 8192, 8192 and 3616. A -1 from read ends the load with an error rather
			// than looping.
			byte[] chunk = new byte[Math.min(compressedLength, 8192)];
			ByteArrayOutputStream compressedStream = new ByteArrayOutputStream(chunk.length);
			while (bytesRead < compressedLength) {
				int count = file.read(chunk, 0, Math.min(chunk.length, compressedLength - bytesRead));
				if (count < 0) {
					throw new IOException("Unexpected end of WZ file while reading image : " + this.getName() + ". Parent : " + parent.getName());
				}
				compressedStream.write(chunk, 0, count);
				bytesRead += count;
			}
			originalCompressedData = compressedStream.toByteArray();
			
			// Little-endian: byte 0 is the low half and byte 1 the high half.
			header = (originalCompressedData[0] & 0xff) | ((originalCompressedData[1]&0xff) << 8);
			
			// Any header outside these four values is taken as the start of ListWz block data
			// rather than plain compressed data.
			usesListWz = !(header == 40056 || header == 55928 ||
					header == 376 || header == 24184);
			if (usesListWz) {
				// ListWz data is a sequence of length-prefixed blocks, each XORed with the key
				ByteBuffer buf = ByteBuffer.wrap(originalCompressedData);
				buf.order(ByteOrder.LITTLE_ENDIAN);
				ByteArrayOutputStream baos = new ByteArrayOutputStream(originalCompressedData.length);
				while (buf.hasRemaining()) {
					if (buf.remaining() < 4) {
						throw new IOException("Malformed ListWz image data in WZ file : " + this.getName() + ". Parent : " + parent.getName());
					}
					// Each block is a 4-byte little-endian length followed by that many XORed
					// bytes; a zero length ends the list early.
					int count = buf.getInt();
					
					if (count == 0) {
						break;
					}
					
					if (count < 0 || count > buf.remaining()) {
						throw new IOException("Malformed ListWz image data in WZ file : " + this.getName() + ". Parent : " + parent.getName());
					}
					
					for (int i = 0; i < count; i++) {
						// The key index restarts at 0 in every block, matching
						// writeEncryptedImageData, which writes two blocks.
						baos.write(((buf.get() & 0xFF) ^ reader.getKeyInfo().getMutableKeyByte(i)));
					}
				}
				originalCompressedData = baos.toByteArray();
				
				if (originalCompressedData.length < 2) {
					throw new IOException("Malformed ListWz image data in WZ file : " + this.getName() + ". Parent : " + parent.getName());
				}
				
				// The header is read again from the decrypted bytes, since the first two raw bytes
				// were the block length.
				header = (originalCompressedData[0] & 0xff) | ((originalCompressedData[1]&0xff) << 8);
			}
			
			// The format is chosen by the sum of the two stored values; e.g. a format of 0x201
			// with mag level 4 gives 517, which selects T517 and not RGB565 (513).
			switch (format + magLevel) {
			case 1:
				originalImageFormat = ImageFormat.RGBA4;
				break;
			case 2:
				originalImageFormat = ImageFormat.RGBA8;
				break;
			case 257:
				originalImageFormat = ImageFormat.RGBA5551;
				break;
			case 513:
				originalImageFormat = ImageFormat.RGB565;
				break;
			case 517:
				originalImageFormat = ImageFormat.T517;
				break;
			case 1026:
				originalImageFormat = ImageFormat.DXT3;
				break;
			case 2050:
				originalImageFormat = ImageFormat.DXT5;
				break;
			default:
				// An unrecognised sum only prints the full path; the load still completes and is
				// marked loaded.
				System.out.println("Unknown WZ PNG format : " + (format + magLevel) + ". Full path : \"" + getFullPath() + "\".");
				break;
			}
			
			currentImageFormat = originalImageFormat;
		} catch (IOException e) {
			// Clearing isLoading while isLoaded is still false lets a later call try the load
			// again.
			isLoading = false;
			throw e;
		}
		isLoaded = true;
		isLoading = false;
	}
	
	/***
	 * Decodes and returns a WZ image based off the compressed, ListWz-decrypted bytes.
	 * 
	 * <p>If no current image is set, the decoded image becomes the current image.</p>
	 * 
	 * @return A decoded WZ image, or null if decoding failed.
	 */
	public BufferedImage decodeImage() {
		// Closing the stream does not end an inflater it was given, so it is ended below.
		Inflater zlib = new Inflater(true);
		// Inflater(true) expects raw deflate data without a header, which is why the two header
		// bytes are skipped before inflating.
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(originalCompressedData);
			bais.skip(2); // skip the two-byte zlib header
			InflaterInputStream inflater = new InflaterInputStream(bais, zlib);
			BufferedImage ret = null;
			int bytesRead = 0;
			switch (originalImageFormat) {
			case RGBA4: {
				// Each RGBA4 pixel is two bytes and expands to four; each 4-bit value is copied
				// into both halves of its byte, so 0xA becomes 0xAA.
				ret = new BufferedImage(originalWidth, originalHeight, BufferedImage.TYPE_4BYTE_ABGR);
	            byte[] uncompressedData = new byte[originalWidth * originalHeight * 2];
	            // Loops because one read may return fewer bytes than asked.
	            while (bytesRead < uncompressedData.length) {
					bytesRead += inflater.read(uncompressedData, bytesRead, uncompressedData.length - bytesRead);
				}
	            final byte[] imageData = new byte[uncompressedData.length * 2];

	            for (int i = 0; i < uncompressedData.length; i += 2) {
	            	int r = (uncompressedData[i] & 0xf);
	            	int g = (uncompressedData[i] & 0xf0);
	            	int b = (uncompressedData[i+1] & 0xf);
	            	int a = (uncompressedData[i+1] & 0xf0);
	            	// The low nibble of byte 0 goes to element 2 of the pixel, its high nibble to
	            	// element 1, and the nibbles of byte 1 to elements 0 and 3.
	            	imageData[i*2 + 2] = (byte) (r | (r << 4));
					imageData[i*2 + 1] = (byte) (g | (g >>> 4));
					imageData[i*2 + 0] = (byte) (b | (b << 4));
					imageData[i*2 + 3] = (byte) (a | (a >>> 4));
	            }
	            
	            ret.getRaster().setDataElements(0, 0, originalWidth, originalHeight, imageData);
	            
			}
				break;
			case RGBA8: {
				ret = new BufferedImage(originalWidth, originalHeight, BufferedImage.TYPE_4BYTE_ABGR);
				byte[] uncompressedData = new byte[originalWidth * originalHeight * 4];
				while (bytesRead < uncompressedData.length) {
					bytesRead += inflater.read(uncompressedData, bytesRead, uncompressedData.length - bytesRead);
				}
	            final byte[] imageData = new byte[uncompressedData.length * 4];
				// Byte order example: source pixel 10, 20, 30, 40 is stored as 30, 20, 10, 40.
				for (int i = 0; i < uncompressedData.length; i += 4) { // swap the first and third byte of each pixel
					imageData[i +2] = uncompressedData[i];
					imageData[i +1] = uncompressedData[i + 1];
					imageData[i +0] = uncompressedData[i + 2];
					imageData[i +3] = uncompressedData[i + 3];
				}
	            ret.getRaster().setDataElements(0, 0, originalWidth, originalHeight, imageData);
			}
				break;
			case RGBA5551: {
				ret = new BufferedImage(originalWidth, originalHeight, BufferedImage.TYPE_4BYTE_ABGR);
	            byte[] uncompressedData = new byte[originalWidth * originalHeight * 2];
	            while (bytesRead < uncompressedData.length) {
					bytesRead += inflater.read(uncompressedData, bytesRead, uncompressedData.length - bytesRead);
				}
	            final byte[] imageData = new byte[uncompressedData.length * 2];
				for (int i = 0; i < uncompressedData.length; i += 2) {
					// Reads the pixel little-endian and drops the top bit, which is handled
					// separately as alpha below.
					short pixel = (short) ((uncompressedData[i] & 0xff | (uncompressedData[i + 1] << 8)) & 0x7FFF);
					// Each 5-bit field is moved to the top of a byte and its high three bits are
					// copied into the low three; e.g. field 31 gives 0xF8 | 0x07 = 0xFF, and field
					// 0 stays 0.
					int b = ((pixel & 0x1F) << 3) & 0xf8;
					int g = ((pixel & 0x3E0) >>> 2) & 0xf8;
					int r = ((pixel & 0x7C00) >>> 7) & 0xf8;

					imageData[i*2 + 2] = (byte) (b | (b>>>5));
					imageData[i*2 + 1] = (byte) (g | (g>>>5));
					imageData[i*2 + 0] = (byte) (r | (r>>>5));
					// Shifting bit 7 of byte 1 to the sign bit and back fills the byte, so alpha
					// is 0xFF when that bit is set and 0 when clear.
					imageData[i*2 + 3] = (byte) (((uncompressedData[i+1] << 24) >> 31)); // full MSB
				}
	            ret.getRaster().setDataElements(0, 0, originalWidth, originalHeight, imageData);
			}
				break;
			case RGB565: {
				ret = new BufferedImage(originalWidth, originalHeight, BufferedImage.TYPE_USHORT_565_RGB);
				byte[] uncompressedData = new byte[originalWidth * originalHeight * 2];
				while (bytesRead < uncompressedData.length) {
					bytesRead += inflater.read(uncompressedData, bytesRead, uncompressedData.length - bytesRead);
				}
				short[] imageData = new short[originalWidth * originalHeight];
				for (int i = 0; i < imageData.length; i++) {
					// Two bytes per pixel form one little-endian short, copied as is into the 565
					// raster.
					int cur = ((uncompressedData[i * 2 + 0] & 0xff) );
					cur |= (uncompressedData[i * 2 + 1] & 0xff) << 8;
					imageData[i] = (short) cur;
				}
	            ret.getRaster().setDataElements(0, 0, originalWidth, originalHeight, imageData);
			}
				break;
			case T517: {
				ret = new BufferedImage(originalWidth, originalHeight, BufferedImage.TYPE_USHORT_565_RGB);
				// The compressed form holds one byte per 128 pixels; e.g. a 256x256 canvas
				// inflates to 512 bytes before WzCanvasUtil expands it.
				byte[] uncompressedData = new byte[originalWidth * originalHeight / 128];
				while (bytesRead < uncompressedData.length) {
					bytesRead += inflater.read(uncompressedData, bytesRead, uncompressedData.length - bytesRead);
				}
				short[] pixelData = WzCanvasUtil.decodePixelFormat517(originalWidth, originalHeight, uncompressedData);
	            ret.getRaster().setDataElements(0, 0, originalWidth, originalHeight, pixelData);
			}
				break;
			case DXT3: {
				ret = new BufferedImage(originalWidth, originalHeight, BufferedImage.TYPE_4BYTE_ABGR);
				// Block-compressed data takes one byte per pixel; DXT5 below uses the same size.
				byte[] uncompressedData = new byte[originalWidth * originalHeight];
				while (bytesRead < uncompressedData.length) {
					bytesRead += inflater.read(uncompressedData, bytesRead, uncompressedData.length - bytesRead);
				}
				byte[] imageData = WzCanvasUtil.decodeDXT3(uncompressedData, originalWidth, originalHeight);
	            ret.getRaster().setDataElements(0, 0, originalWidth, originalHeight, imageData);
			}
				break;
			case DXT5: {
				ret = new BufferedImage(originalWidth, originalHeight, BufferedImage.TYPE_4BYTE_ABGR);
				byte[] uncompressedData = new byte[originalWidth * originalHeight];
				while (bytesRead < uncompressedData.length) {
					bytesRead += inflater.read(uncompressedData, bytesRead, uncompressedData.length - bytesRead);
				}
				byte[] imageData = WzCanvasUtil.decodeDXT5(uncompressedData, originalWidth, originalHeight);
	            ret.getRaster().setDataElements(0, 0, originalWidth, originalHeight, imageData);
			}
				break;
			default:
				System.out.println("Unknown WzCanvas type on decode " + originalImageFormat + ". Full path : \"" + getFullPath() + "\".");
				break;
			}
			
			// An image already set with setImage is not replaced; the decoded one is still
			// returned.
			if (currentImage == null) {
				currentImage = ret;
			}
			
			inflater.close();
			
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, releasing the native inflater that closing the
			// stream leaves open.
			zlib.end();
		}
        return null;
	}

	/**
	 * Saves the WzCanvasProperty to the given file.
	 * @param file
	 * @param writer
	 * @param imgStart The start of the current WzImage.
	 * @throws IOException
	 */
	@Override
	public void save(WzRandomAccessFile file, WzWriter writer, long imgStart) throws IOException {
		writer.writeDuplicatedString("Canvas", 115, 27, imgStart);
		
		// Mirrors load: a zero byte, then a flag telling whether a property list follows.
		file.writeByte(0);
		file.writeByte(currentProperties != null ? 1 : 0);
		
		// Read before the child properties are saved, so the branch below follows the state on
		// entry.
		boolean wasDirty = isDirty();
		
		if (currentProperties != null) {
			super.saveProperties(file, writer, imgStart);
		}
		// Unchanged canvas: the stored bytes are written back without being decoded or re-encoded.
		if (!wasDirty) {
			writer.writeWzInt(originalWidth);
			writer.writeWzInt(originalHeight);
			writer.writeWzInt(originalImageFormat.format);
			file.write(originalImageFormat.magLevel);
			file.writeInt(0);
			// The +1 covers the zero byte written next; ListWz adds two 4-byte block lengths. E.g.
			// 100 bytes of data record 109, or 101 without ListWz.
			writer.writeFullInt(originalCompressedData.length + 1 + (usesListWz && !forceRemoveListWz ? 8 : 0)); // extra 8 for the extra space that listwz encrypted data requires
			file.write(0);
			if (usesListWz && !forceRemoveListWz) {
				file.write(writeEncryptedImageData(file, writer, originalCompressedData));
			} else {
				file.write(originalCompressedData);
			}
		} else {
			try {
				// A dirty canvas with no image set is decoded first so that its pixels can be
				// re-encoded in the current format.
				if (currentImage == null) {
					currentImage = decodeImage();
				}
				byte[] pixelData = WzCanvasUtil.toBytes(currentImage, currentImageFormat, header);
				byte[] newPixelData = pixelData;
				
				writer.writeWzInt(currentImage.getWidth());
				writer.writeWzInt(currentImage.getHeight());
				writer.writeWzInt(currentImageFormat.format);
				file.write(currentImageFormat.magLevel);
				file.writeInt(0);
				
				if (usesListWz && !forceRemoveListWz) {
					pixelData = writeEncryptedImageData(file, writer, pixelData);
				} 
				// The length is taken after encryption, so it already includes the 8 bytes of
				// block lengths.
				writer.writeFullInt(pixelData.length + 1);
				file.write(0);
				file.write(pixelData);
				
				// The new unencrypted bytes become the original state and the image is dropped; a
				// later clean save writes these bytes as they are.
				originalCompressedData = newPixelData;
				originalImageFormat = currentImageFormat;
				originalWidth = currentImage.getWidth();
				originalHeight = currentImage.getHeight();
				currentImage = null;
			} catch (Exception e) {
				System.err.println("Error when saving canvas " + getFullPath());
				throw e;
			}
		}
		finishedSaving();
	}
	
	/**
	 * Splits the data into two ListWz blocks, the two header bytes and then the rest, each XORed
	 * from key index 0. E.g. 10 bytes become 18: length 2, two bytes, length 8, eight bytes. The
	 * data must hold at least two bytes.
	 */
	private static byte[] writeEncryptedImageData(WzRandomAccessFile file, WzWriter writer, byte[] data) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(data.length + 8);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(2);
		buf.put((byte) ((data[0] & 0xff) ^ writer.getKeyInfo().getMutableKeyByte(0)));
		buf.put((byte) ((data[1] & 0xff) ^ writer.getKeyInfo().getMutableKeyByte(1)));
		buf.putInt(data.length - 2);
		for (int i = 2; i < data.length; i++) {
			buf.put((byte) ((data[i] & 0xff) ^ writer.getKeyInfo().getMutableKeyByte(i - 2)));
		}
		return buf.array();
	}
	
	@Override
	public Node toXml(Document document, Element parent, boolean includeData) {
		Element root = document.createElement("canvas");
		root.setAttribute("name", getName());
		
		// Uses the image's size when one is set, since setImage may have changed it; otherwise the
		// stored size.
		int width = currentImage != null ? currentImage.getWidth() : originalWidth;
		int height = currentImage != null ? currentImage.getHeight() : originalHeight; // just in case data is not decoded
		root.setAttribute("width", Integer.toString(width));
		root.setAttribute("height", Integer.toString(height));
		
		if (includeData) {
			String dataText;
			// A set image is re-encoded in the current format; otherwise the stored bytes are
			// emitted, which carry no ListWz layer, as load already removed it.
			if (currentImage != null) {
				try {
					dataText = Base64.getEncoder().encodeToString(WzCanvasUtil.toBytes(currentImage, currentImageFormat, header));
				} catch (IOException e) {
					e.printStackTrace();
					dataText = "Error";
				}
			} else {
				dataText = Base64.getEncoder().encodeToString(originalCompressedData);
			}
			
			// Records whether the source used ListWz, so fromXml can restore the flag and a later
			// save can encrypt again.
			root.setAttribute("usesListWz", Boolean.toString(usesListWz));
			root.setAttribute("data", dataText);
			root.setAttribute("format", currentImageFormat.toString());
		}
		
		if (getProperties() != null) {
			for (WzProperty prop : getProperties()) {
				prop.toXml(document, root, includeData);
			}
		}
		
		parent.appendChild(root);
		
		return root;
	}
	
	public static WzCanvasProperty fromXml(String name, WzObject parent, Node root) {
		Element element = (Element) root;
		// Offsets of -1 mark a canvas that did not come from a file.
		WzCanvasProperty ret = new WzCanvasProperty(name, parent, -1, -1);
		ret.originalWidth = Integer.parseInt(element.getAttribute("width"));
		ret.originalHeight = Integer.parseInt(element.getAttribute("height"));
		
		String format = element.getAttribute("format");
		// A missing or empty format attribute means the element carried no image data.
		if (format.length() > 0) {
			ret.originalCompressedData = Base64.getDecoder().decode(element.getAttribute("data"));
			// Reads the header the same way load does, so a later re-encode uses the same value.
			ret.header = (ret.originalCompressedData[0] & 0xff) | ((ret.originalCompressedData[1]&0xff) << 8);
			ret.originalImageFormat = ImageFormat.valueOf(format);
			ret.usesListWz = Boolean.parseBoolean(element.getAttribute("usesListWz"));
		} else {
			// Fill in with default empty image-data: one RGBA4 pixel, as create gives
			ret.currentImage = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
			ret.header = 40056;
			ret.originalImageFormat = ImageFormat.RGBA4;
			ret.originalWidth = 1;
			ret.originalHeight = 1;
			ret.originalCompressedData = emptyImageCompressedData;
		}
		ret.currentImageFormat = ret.originalImageFormat;
		
		NodeList children = root.getChildNodes();
		ret.currentProperties = new ArrayList<WzProperty>(children.getLength());
		
		for (int i = 0; i < children.getLength(); i++) {
			Node cur = children.item(i);
			// Text nodes, such as the whitespace between elements, are skipped; every other child
			// is built as a property.
			if (cur.getNodeType() != Node.TEXT_NODE) { 
				ret.addProperty((WzProperty) WzUtil.createObjectFromXml(ret, cur));
			}
		}
		
		// Copies the list, so later changes to the current properties leave this snapshot as it
		// was.
		ret.originalProperties = new ArrayList<WzProperty>(ret.currentProperties);
		ret.isLoaded = true; // If the file is loaded for the sake of XML it's already loaded
		return ret;
	}
	
	/**
	 * Gets the image of this WzCanvasProperty.
	 * @return The current image of this WzCanvasProperty, or null if none is set
	 */
    public BufferedImage getImage() {
    	// Returns null until decodeImage or setImage has supplied an image.
    	return currentImage;
    }
    
    /**
     * Gets the image format of this WzCanvasProperty.
     * @return The ImageFormat of this WzCanvasProperty
     */
	public ImageFormat getImageFormat() {
		return currentImageFormat;
	}
	
	/**
     * Gets the original, unchanged image format of this WzCanvasProperty.
     * @return The original ImageFormat of this WzCanvasProperty
     */
	public ImageFormat getOriginalImageFormat() {
		return originalImageFormat;
	}
	
	/**
	 * Sets the image of this WzCanvasProperty.
	 * @param newImage The new image to set
	 */
    public void setImage(BufferedImage newImage) {
    	// Adds one to the dirtiness unless isOnlyDirty already reports true; the new image is
    	// stored either way.
    	if (!isOnlyDirty()) {
    		addDirtiness(1);
    	}
    	this.currentImage = newImage;
    }
    
    /***
     * Drops the reference to the current image.
     */
    public void freeImage() {
    	this.currentImage = null;
    }
    
    /***
     * Sets the format of this WzCanvasProperty's image.
     * @param newFormat The format to set.
     */
    public void setImageFormat(ImageFormat newFormat) {
    	// Only a change away from the original format adds dirtiness; choosing the original format
    	// again leaves any earlier dirtiness in place.
    	if (originalImageFormat != newFormat && !isOnlyDirty()) {
    		addDirtiness(1);
    	}
    	this.currentImageFormat = newFormat;
	}
    
    /***
     * Gets the OriginalWidth of the image.
     * @return The width of the original image.
     */
    public int getOriginalWidth() {
		return originalWidth;
	}
    
    /***
     * Gets the OriginalHeight of the image.
     * @return The height of the original image.
     */
	public int getOriginalHeight() {
		return originalHeight;
	}
	
	private long getImageHash(BufferedImage img) {
		// The cast needs a byte-typed raster such as 4BYTE_ABGR; a 565 raster returns short data
		// and the cast would fail.
		return LongHashFunction.xx().hashBytes((byte[]) img.getRaster().getDataElements(0, 0, img.getWidth(), img.getHeight(), null));
	}
	
    /***
     * Checks to see if this WzCanvasProperty uses ListWz.
     * @return True if this WzCanvasProperty uses ListWz, false if not.
     */
    public boolean usesListWz() {
    	return usesListWz;
    }
    
    /**
     * Makes it so if saved, the image will not be encrypted with ListWz.
     */
    public void setForceRemoveListWzEncryption() {
    	forceRemoveListWz = true;
    }
    
    @Override
    public boolean isExtendedProperty() {
    	return true;
    }
    
    @Override
    public int hashCode() {
    	// Computed once from the stored bytes, which equals also compares, so canvases that are
    	// equal give the same hash.
    	if (hash == 0) {
	    	hash = LongHashFunction.xx().hashBytes(originalCompressedData);
    	}
    	return Long.hashCode(hash);
    }
    
    @Override
    public boolean equals(Object other) {
    	if (!(other instanceof WzCanvasProperty)) {
    		return false;
    	}
    	WzCanvasProperty o = (WzCanvasProperty) other;
    	// Both the compressed bytes and the state compared by the superclass must match.
    	if (Arrays.equals(originalCompressedData, o.originalCompressedData) && super.equals(o)) {
    		return true;
    	}
    	return false;
    }

	public boolean arePropertiesEqual(WzCanvasProperty o) {
		// Compares only the superclass state and ignores the image bytes.
		return super.equals(o);
	}
	
	public void copyFromLinked(WzCanvasProperty o) {
		// important thing is to copy the image
		this.checksum = o.checksum;
		// Fields are assigned by reference, so both canvases share the same image and byte array
		// after the call.
		this.currentImage = o.currentImage;
		this.currentImageFormat = o.currentImageFormat;
		this.originalCompressedData = o.originalCompressedData;
		this.header = o.header;
		this.originalWidth = o.originalWidth;
		this.originalHeight = o.originalHeight;
		this.originalImageFormat = o.originalImageFormat;
		this.usesListWz = o.usesListWz;
		this.hash = o.hash;
	}
	
	@Override
	public void reset() {
		setName(originalName);
		currentImageFormat = originalImageFormat;
		// The image is dropped only when there are stored bytes that decodeImage can rebuild it
		// from.
		if (originalCompressedData != null) {
			currentImage = null;
		}
		if (originalProperties != null) {
			currentProperties = new ArrayList<>(originalProperties);
		}
		// Adding the negative of the current dirtiness brings it back to zero.
		addDirtiness(-getDirtiness());
	}
	
	public static WzCanvasProperty create(String name, WzObject parent) {
		// A new canvas starts loaded with a 1x1 RGBA4 image and the shared blank compressed bytes.
		WzCanvasProperty ret = new WzCanvasProperty(name, parent, -1, -1);
		ret.isLoaded = true;
		ret.currentImage = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
		ret.originalImageFormat = ImageFormat.RGBA4;
		ret.currentImageFormat = ret.originalImageFormat;
		ret.header = 40056;
		ret.originalCompressedData = emptyImageCompressedData;
		return ret;
	}
	
	@Override
	public WzCanvasProperty deepCopy() {
		WzCanvasProperty ret = new WzCanvasProperty(getName(), getParent(), offsetToData, startOfData);
		// The byte array is copied so that the copy and the source never share it, while the
		// current image is not carried over and is decoded again on demand.
		ret.originalCompressedData = new byte[originalCompressedData.length]; // to make sure the saved image array doesn't get modified.
		System.arraycopy(originalCompressedData, 0, ret.originalCompressedData, 0, originalCompressedData.length);
		ret.originalImageFormat = originalImageFormat;
		ret.originalWidth = originalWidth;
		ret.originalHeight = originalHeight;
		ret.hash = hash;
		ret.header = header;
		ret.usesListWz = usesListWz;
		ret.currentImageFormat = currentImageFormat;
		
		// Child properties are deep-copied from the original list, and the current list starts as
		// a copy of that list.
		if (originalProperties != null) {
			ret.originalProperties = new ArrayList<>(originalProperties.size());
			for (WzProperty prop : this.originalProperties) {
				ret.originalProperties.add(prop.deepCopy());
			}
			ret.currentProperties = new ArrayList<>(ret.originalProperties);
		}
		return ret;
	}
	
	// format + magLevel together give the format value stored in the WZ file
	public enum ImageFormat {
        /** BGR444
         * <p><strong>Format:</strong> 1
         * <p> <strong>Mag level:</strong> 0
         */
		RGBA4(0x1, 0x00),
		/** BGR888
         * <p><strong>Format:</strong> 2
         * <p> <strong>Mag level:</strong> 0
         */
		RGBA8(0x2, 0x00),
		/** BGR555
         * <p><strong>Format:</strong> 0x101
         * <p> <strong>Mag level:</strong> 0
         */
		RGBA5551(0x101, 0x00),
		/** BGR565
         * <p><strong>Format:</strong> 0x201
         * <p> <strong>Mag level:</strong> 0
         */
		RGB565(0x201, 0x00),
		/** BGR565 variant
         * <p><strong>Format:</strong> 0x201
         * <p> <strong>Mag level:</strong> 0x04
         */
		T517(0x201, 0x04),
		/** DXT3
         * <p><strong>Format:</strong> 0x402
         * <p> <strong>Mag level:</strong> 0
         */
		DXT3(0x402, 0x00),
		/** DXT5
         * <p><strong>Format:</strong> 0x802
         * <p> <strong>Mag level:</strong> 0
         */
		DXT5(0x802, 0x00);
		
		/**
		 * Each format and mag-level pair sums to a distinct value (1, 2, 257, 513, 517, 1026,
		 * 2050), the same sums load switches on, so every entry is read back as itself.
		 */
		private final int format;
		private final int magLevel;
		private ImageFormat(int format, int magLevel) {
			this.format = format;
			this.magLevel = magLevel;
		}
	}
}
