package maple.provider.wz;

/**
 * This class represents the header of a MapleStory WZ file.
 */
public class WzHeader {
    /**
     * Set from the file's signature check.
     */
    private boolean isValid;
    private int version;
    private int versionHash;
    /**
     * Base for the name offsets stored in type 2 directory entries.
     */
    private long contentPosition;
    /**
     * Upper bound used to check entry counts and sizes while loading directories.
     */
    private long fileSize;
    /**
     * Incremented once per image copied by WzDirectory.writeImages.
     */
    private volatile int imagesSaved;
    private String description = "Package file v1.0 Copyright 2002 Wizet, ZMS";
    private boolean isNewFormat;

    /**
     * Returns {@code true} if the signature of the WZ file is a MapleStory WZ
     * signature, or otherwise {@code false}.
     * 
     * @return boolean state
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * Sets the state as true if the signature is a valid MapleStory WZ
     * signature.
     * 
     * @param isValid
     *            {@code true} if the signature is a Wz signature,
     *            {@code false} otherwise.
     */
    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public long getContentPosition() {
        return contentPosition;
    }

    public void setContentPosition(long contentPosition) {
        this.contentPosition = contentPosition;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersionHash() {
        return versionHash;
    }

    public void setVersionHash(int versionHash) {
        this.versionHash = versionHash;
    }

    public void incrementSavedImages() {
        imagesSaved++;
    }

    public int getSavedImageCount() {
        return imagesSaved;
    }

    public boolean isNewFormat() {
        return isNewFormat;
    }

    public void setIsNewFormat(boolean isNewFormat) {
        this.isNewFormat = isNewFormat;
    }

}
