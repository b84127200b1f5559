package maple.provider.wz;

/**
 * A wrapper for a parsed WZ string so we know if the string is unicode or not.
 */
public class WzString {
    
    public final String string;
    /**
     * True when decoded from the UTF-16 form. Identical text with a different flag is a different
     * value.
     */
    public final boolean unicode;

    /**
     * Initializes this WzString instance.
     * @param string The string.
     * @param unicode Whether it's unicode.
     */
    public WzString(String string, boolean unicode) {
        this.string = string;
        this.unicode = unicode;
    }

    /**
     * Equality requires the exact same class, equal text and an equal flag.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        WzString o = (WzString) obj;
        if (string.equals(o.string) && unicode == o.unicode) {
            return true;
        }
        return false;
    }
    
    /**
     * Agrees with equals: equal text and flag give equal hashes.
     */
    @Override
    public int hashCode() {
        return string.hashCode() * 31 + (unicode ? 1 : 0);
    }
    
    @Override
    public String toString() {
        return string;
    }
}
