package maple.provider.wz;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile over one WZ file. It holds the root directory and the load/save progress, and
 * it binds any given reader and writer to itself so their reads and writes go through this file.
 */
public class WzRandomAccessFile extends RandomAccessFile {
    
    /**
     * The readers to help read values from the WZ file.
     */
    private final WzReader reader;
    /**
     * The writer for this WZ file.
     */
    private final WzWriter writer;
    /**
     * The WZ directory for this WZ file.
     */
    private WzDirectory rootDirectory;
    /**
     * The current WZ file.
     */
    private File file;
    /**
     * The name of this WZ file.
     */
    private final String fileName;
    /**
     * Whether or not this WZ is the String WZ
     */
    private final boolean isStringWz;
    /**
     * The current <code>WzLoadStatus</code>
     */
    private volatile WzLoadStatus loadStatus = WzLoadStatus.NONE;
    /**
     * The current <code>WzSaveStatus</code>
     */
    private volatile WzSaveStatus saveStatus = WzSaveStatus.NONE;
    /**
     * The total node count.
     */
    private volatile int totalNodes;
    /**
     * The total image count.
     */
    private volatile int totalImages;
    /**
     * Whether the WZ file is fully loaded.
     */
    private volatile boolean isFullyLoaded;
    /**
     * Candidate keys for auto-detection. When null, loadRootDirectory keeps whatever key the
     * reader already has.
     */
    private WzKeys[] keysToTry;
    
    
    /**
     * Creates a new <code>WzRandomAccessFile</code> for the specified file.
     * @param f The file to open for random I/O.
     * @param mode The mode to use when opening the file.
     * @param reader The reader instance to use, may be <code>null</code>.
     * @param writer The writer instance to use, may be <code>null</code>.
     * @throws FileNotFoundException If the file cannot be found.
     */
    public WzRandomAccessFile(File f, String mode, WzReader reader, WzWriter writer) throws FileNotFoundException {
        super(f, mode);
        this.file = f;
        this.reader = reader;
        if (reader != null) {
            reader.setFile(this);
        }
        this.writer = writer;
        if (writer != null) {
            writer.setFile(this);
        }
        // The name drops only the last extension. For example "String.wz" gives "String", which
        // sets isStringWz because the comparison ignores case, and "a.b.wz" gives "a.b".
        String tempName = f.getName();
        if (tempName.lastIndexOf(".") != -1) {
            tempName = tempName.substring(0, tempName.lastIndexOf("."));
        }
        fileName = tempName;
        isStringWz = fileName.equalsIgnoreCase("string");
    }
    
    /**
     * Gets the root directory for this WZ file.
     * @return The root directory instance.
     */
    public WzDirectory getRootDirectory() {
        return rootDirectory;
    }
    
    /**
     * Gets the reader for this WZ file.
     * @return The reader instance.
     */
    public WzReader getReader() {
        return reader;
    }
    
    /**
     * Gets the writer for this WZ file.
     * @return The writer instance.
     */
    public WzWriter getWriter() {
        return writer;
    }
    
    /**
     * Reads the WzHeader for the WZ file and stores it in the reader.
     * @throws IOException on read error.
     */
    public void readHeader() throws IOException {
        reader.setHeader(WzUtil.readHeader(this));
    }
    
    /**
     * Loads the WZ root directory from the file. Version is automatically detected.
     * @throws IOException on read error.
     */
    public void loadRootDirectory() throws IOException {
        // The old layout, with a stored two-byte version hash, is tried first and then the new
        // layout. If both fail, nothing is thrown and the load status is left at INVALID_HEADER.
        if (!loadRootDirectory(false))
            if (!loadRootDirectory(true))
                return;
    }

    /**
     * Loads the WZ root directory from the file using the specified format.
     * @param newFormat Whether it's the new format or not.
     * @return Whether loading of the directory was successfully or not.
     * @throws IOException on read error.
     */
    public boolean loadRootDirectory(boolean newFormat) throws IOException {
        // Precondition: readHeader must have run before this.
        if (reader.getHeader() == null) {
            throw new IOException("No header provided to reader.");
        }
        boolean autoDetect = keysToTry != null;
        final WzHeader header = reader.getHeader();

        // The old format reads the stored hash and advances the pointer by two bytes. The new
        // format reads nothing and uses a computed hash as the target. Each calculateVersionHash
        // call also overwrites the header's version hash.
        final short encVersion = newFormat ? WzUtil.calculateVersionHash(777, header) : reader.readFullShort();
        // This is where the directory starts. On failure, the seek at the end rewinds two bytes so
        // that a following new-format attempt treats those bytes as the directory start.
        final long savedFp = getFilePointer();
        // The first key whose directory parses plausibly is used, else the first candidate.
        // testParseDirectory restores the previous key, so the chosen key must be set afterwards.
        if (autoDetect) {
            boolean found = false;
            for (WzKeys curKey : keysToTry) {
                if (testParseDirectory(savedFp, curKey)) {
                    found = true;
                    reader.setKeyInfo(curKey);
                    break;
                }
            }
            if (!found) {
                reader.setKeyInfo(keysToTry[0]);
            }
        }

        // Try to detect the version number
        for (int i = 0; i < 1000; i++) {
            final short calcVersion = WzUtil.calculateVersionHash(i, header);

            if (calcVersion == encVersion) { // ooooo we got one
                // The hash call above has already left this version's full hash in the header,
                // and readWzOffset depends on it during the load below.
                header.setVersion(i);
                header.setIsNewFormat(newFormat);
                try {
                    WzDirectory wzd = new WzDirectory(file.getName(), null, savedFp);
                    wzd.load(this, reader);
                    rootDirectory = wzd;
                    // A null first image makes the load below throw, so that version counts as
                    // failed.
                    WzImage firstImage = WzUtil.getFirstImage(this, wzd);
                    try {
                        firstImage.load(this, reader);
                    } catch (Exception e) {
                        continue;
                    }
                    // The image is loaded only as a probe and is released again.
                    firstImage.unload();
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                return true;
            }
        }
        // Rewind to before the old-format hash short so the file position is as it was on entry.
        setLoadingStatus(WzLoadStatus.INVALID_HEADER);
        seek(savedFp - 2);
        return false;
    }
    
    /**
     * Tests whether the directory at the given position parses with the given key.
     * @param savedFp The position of the directory.
     * @param keyInfoToTry The key to test.
     * @return Whether the directory parsed with the key.
     */
    public boolean testParseDirectory(long savedFp, WzKeys keyInfoToTry) {
        // A null key never matches.
        if (keyInfoToTry == null) {
            return false;
        }
        // The probe swaps in the candidate key, and the finally block always restores the previous
        // key, including after an exception.
        WzKeys oldKeyInfo = getReader().getKeyInfo();
        try {
            getReader().setKeyInfo(keyInfoToTry);
            if (getFilePointer() != savedFp) {
                seek(savedFp);
            }
            // Only the first type 3 entry with a non-empty name, or the first type 4 entry,
            // decides the result. Entries of other types consume only their type byte.
            int entryCount = reader.readWzInt();
            for (int i = 0; i < entryCount; i++) {
                byte type = readByte();
                if (type == 3) { // Directory
                    String dirName = reader.readWzString().string;
                    if (dirName.length() == 0) {
                        continue;
                    }
                    for (char c : dirName.toCharArray()) {
                        // A wrong key tends to decode to characters above Latin-1, and a single
                        // such character rejects the key.
                        if (c > 255) { // outside Latin-1
                            return false;
                        }
                    }
                    return true;
                } else if (type == 4) { // property
                    String propName = reader.readWzString().string;
                    // A property entry passes only if its name ends in ".img", ignoring case.
                    return propName.toLowerCase().endsWith(".img");
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            // if we got an exception somewhere, probably wrong key
            return false;
        } finally {
            getReader().setKeyInfo(oldKeyInfo);
        }
    }
    
    /**
     * Writes the WZ file to disk using the specified file.
     * @param inputFile The input WZ file to use.
     * @throws IOException on read/write error.
     */
    public void writeToWzFile(WzRandomAccessFile inputFile) throws IOException {
        // A closed input is reopened read-only with the same reader and root directory so its
        // images can still be copied.
        if (!inputFile.getChannel().isOpen()) {
            inputFile.close();
            WzRandomAccessFile temp = new WzRandomAccessFile(inputFile.getFile(), "r", inputFile.getReader(), null);
            temp.rootDirectory = inputFile.rootDirectory;
            inputFile = temp;
        }
        setSaveStatus(WzSaveStatus.SAVING);
        this.rootDirectory = inputFile.getRootDirectory();

        // Header layout: "PKG1", an 8-byte size placeholder, the 4-byte content start, the
        // null-terminated description, and in the old format only, the 2-byte version hash.
        writer.writeFixedSizeString("PKG1");
        writeLong(0L); // Storage for the file size at the end.
        int offsetHashStart = (int) getFilePointer();
        // Content starts after this 4-byte field and the description plus its terminator. For
        // example, pointer 12 and a 20-character description give 12 + 4 + 20 + 1 = 37.
        offsetHashStart += 4 + writer.getHeader().getDescription().length() + 1;
        writer.writeFullInt(offsetHashStart);
        writer.getHeader().setContentPosition(offsetHashStart);
        writer.writeNullTerminatedString(writer.getHeader().getDescription());
        if (!writer.getHeader().isNewFormat()) {
            writer.writeFullShort(WzUtil.calculateVersionHash(writer.getHeader().getVersion(), writer.getHeader()));
        }
        // Save images to a temp file that will be copied over later.
        WzWriter tempWriter = new WzWriter(writer.getKeyInfo());
        tempWriter.setHeader(writer.getHeader());
        // Images go to a temp file first. It is deleted explicitly at the end and also marked for
        // deletion on exit.
        File tempFile = File.createTempFile(fileName + "-WZ", ".tmp");
        try (WzRandomAccessFile wzTempFile = new WzRandomAccessFile(tempFile, "rw", null, tempWriter)) {
            wzTempFile.file.deleteOnExit();
            // The tree must be saved into the temp file before the directory and images are
            // written here, because both writes take the temp file as input.
            rootDirectory.save(wzTempFile, tempWriter, -1L);
            rootDirectory.writeDirectory(this, writer, wzTempFile);
            rootDirectory.writeImages(this, writer, wzTempFile, inputFile);
            // Truncation drops leftover bytes when an existing, longer file is overwritten.
            getChannel().truncate(getFilePointer());
            long endOfDataPos = getFilePointer();
            // Offset 4 is the placeholder after "PKG1". The value stored there is the length from
            // the content start to the end of the data, not the total file size.
            seek(4);
            writer.writeFullLong(endOfDataPos - writer.getHeader().getContentPosition());
            wzTempFile.file.delete();
        }
        // This closes the reopened copy when one was made.
        inputFile.close(); // Done reading from the input file.
    }

    /**
     * Gets whether this WZ file is the String WZ file.
     * @return 
     */
    public boolean isStringWz() {
        return isStringWz;
    }

    /**
     * Gets the <code>WzLoadStatus</code> for this WZ.
     * @return The WzLoadStatus instance. 
     */
    public WzLoadStatus getLoadingStatus() {
        return loadStatus;
    }

    /**
     * Sets the loading WzLoadStatus for this WZ.
     * @param loadStatus The WzLoadStatus to set.
     */
    public void setLoadingStatus(WzLoadStatus loadStatus) {
        this.loadStatus = loadStatus;
    }

    /**
     * Gets the <code>WzSaveStatus</code> for this WZ.
     * @return The WzSaveStatus instance.
     */
    public WzSaveStatus getSaveStatus() {
        return saveStatus;
    }

    /**
     * Sets the saving WzSaveStatus for this WZ.
     * @param saveStatus The WzSaveStatus to set.
     */
    public void setSaveStatus(WzSaveStatus saveStatus) {
        this.saveStatus = saveStatus;
    }

    /**
     * Gets the file for this WZ.
     * @return The file for this WZ.
     */
    public File getFile() {
        return file;
    }
    
    /**
     * Renames the file for this WZ.
     * @param newName The new file name.
     * @return Whether the rename succeeded.
     */
    public boolean renameFile(String newName) {
        File f = new File(newName);
        boolean ret = getFile().renameTo(f);
        // The stored file changes only when the rename succeeds.
        if (ret) {
            file = f;
        }
        return ret;
    }
    
    /**
     * Creates a new WzWriter instance for this WZ file.
     * @return The WzWriter instance.
     */
    public WzWriter createWriter() {
        WzWriter ret = new WzWriter(reader.getKeyInfo().clone());
        // The header is new, so only the version is carried over from the reader's header.
        ret.setHeader(new WzHeader());
        ret.getHeader().setVersion(reader.getHeader().getVersion());
        return ret;
    }
    
    /**
     * Increments the total node count by one.
     */
    public void incrementTotalNodes() {
        // The increment is not atomic despite volatile, so counts are exact only when a single
        // thread updates them.
        totalNodes++;
    }
    
    /**
     * Gets the total node count.
     * @return The total node count.
     */
    public int getTotalNodeCount() {
        return totalNodes;
    }
    
    /**
     * Increments the total image count by one.
     */
    public void incrementTotalImages() {
        totalImages++;
    }
    
    /**
     * Gets the total image count.
     * @return The total image count.
     */
    public int getTotalImageCount() {
        return totalImages;
    }
    
    /**
     * Gets whether the WZ file is fully loaded or not.
     * @return 
     */
    public boolean isFullyLoaded() {
        return isFullyLoaded;
    }
    
    /**
     * Sets whether the WZ file is fully loaded or not.
     * @param isFullyLoaded 
     */
    public void setFullyLoaded(boolean isFullyLoaded) {
        this.isFullyLoaded = isFullyLoaded;
    }
    
    /**
     * Sets the list of keys to attempt auto key detection.
     * @param keysToTry The list of keys to try.
     */
    public void setKeysToTry(WzKeys[] keysToTry) {
        this.keysToTry = keysToTry;
    }
    
    /**
     * The text is a display message. It is null for DONE_PARTIAL, DONE_LOADING and UNLOAD, so
     * callers must handle null.
     */
    public static enum WzLoadStatus {
        NONE("Not loading"),
        INVALID_HEADER("Header error"),
        ERROR("Error"),
        LOADING_STRUCTURE("Loading structure..."),
        DONE_PARTIAL(null),
        LOADING_IN_BACKGROUND("Loading in background..."),
        LOADING_CANCELLED("Loading cancelled."),
        DONE_LOADING(null),
        UNLOAD(null);
        
        public final String text;
        
        private WzLoadStatus(String text) {
            this.text = text;
        }
    }
    
    /**
     * The text is null for SAVING.
     */
    public static enum WzSaveStatus {
        NONE("Not saving"),
        SAVING(null),
        DONE_SAVING("Done."),
        SAVING_CANCELLING("Cancelling..."),
        SAVING_CANCELLED("Cancelled.");
        
        public final String text;
        
        private WzSaveStatus(String text) {
            this.text = text;
        }
    }
}
