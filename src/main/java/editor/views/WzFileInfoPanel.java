/*
 * Shows read-only facts about one opened file node: its path and size on disk, header version,
 * encryption key and IV, image and edited-node counts, and how long the initial and full loads
 * took. setContent reads all of these from the first selected node's file object into nine labels
 * created once in the constructor. Nothing here is editable, and resetValue does nothing.
 */
package editor.views;

import editor.Util;
import editor.components.WzEditComponent;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.awt.GridLayout;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import maple.provider.wz.WzRandomAccessFile;

public class WzFileInfoPanel
        extends JPanel
        implements WzEditComponent
{
    /**
     * Single panel built on the first getInstance call and reused afterwards.
     */
    private static WzFileInfoPanel instance;
    private WzFileTreeNode content;

    private JLabel fullPathLabel;
    private JLabel fileSizeLabel;
    private JLabel wzVersionLabel;
    private JLabel wzEncryptionKeyLabel;
    private JLabel wzEncryptionIVLabel;
    private JLabel nodeCountLabel;
    private JLabel dirtyNodeCountLabel;
    private JLabel structureLoadTimeLabel;
    private JLabel fullLoadTimeLabel;
    
    public static WzFileInfoPanel getInstance() {
        if (instance == null) {
            instance = new WzFileInfoPanel();
        }
        return instance;
    }
    
    protected WzFileInfoPanel() {
        // Twenty equal rows in one column. The nine labels fill the top nine rows and the rest
        // stay blank, which keeps every line at the same fixed height.
        setLayout(new GridLayout(20, 0));
        fullPathLabel = new JLabel();
        fileSizeLabel = new JLabel();
        wzVersionLabel = new JLabel();
        wzEncryptionKeyLabel = new JLabel();
        wzEncryptionIVLabel = new JLabel();
        nodeCountLabel = new JLabel();
        dirtyNodeCountLabel = new JLabel();
        structureLoadTimeLabel = new JLabel();
        fullLoadTimeLabel = new JLabel();
        
        add(fullPathLabel);
        add(fileSizeLabel);
        add(wzVersionLabel);
        add(wzEncryptionKeyLabel);
        add(wzEncryptionIVLabel);
        add(nodeCountLabel);
        add(dirtyNodeCountLabel);
        add(structureLoadTimeLabel);
        add(fullLoadTimeLabel);
    }

    @Override
    public void setContent(List<WzObjectTreeNode> selectedNodes) {
        // Only the first selected node is used, and it must be a file tree node; any other node
        // type makes this cast fail.
        content = (WzFileTreeNode) selectedNodes.get(0);
        WzRandomAccessFile file = (WzRandomAccessFile) content.getUserObject();
        fullPathLabel.setText("Path : " + file.getFile().getAbsolutePath());
        fileSizeLabel.setText("File size : " + Util.humanReadableByteCountBin(file.getFile().length()));
        wzVersionLabel.setText("Version : " + file.getReader().getHeader().getVersion());
        // With no key info, both the key and the IV are null. Their labels then read "Encryption
        // key : null" and "Encryption IV : null", because string concatenation prints null as that
        // word.
        byte[] encKey = file.getReader().getKeyInfo() != null ? file.getReader().getKeyInfo().getKey() : null;
        wzEncryptionKeyLabel.setText("Encryption key : " + (encKey != null ? Util.bytesToHexString(encKey, 0, -1, null) : null));
        if (encKey != null) {
            StringBuilder sb = new StringBuilder("<html>");
            // The tooltip lists the key eight bytes per line. A 20-byte key gives 3 lines, the
            // last one of 4 bytes.
            for (int i = 0; i < encKey.length; i += 8) {
                sb.append(Util.bytesToHexString(encKey, i, Math.min(8, encKey.length - i), "-")).append("<br>");
            }
            wzEncryptionKeyLabel.setToolTipText(sb.toString() + "</html>");
        } else {
            // Clears any tooltip left over from a previously shown file that had a key.
            wzEncryptionKeyLabel.setToolTipText(null);
        }
        byte[] iv = file.getReader().getKeyInfo() != null ? file.getReader().getKeyInfo().getIv() : null;
        wzEncryptionIVLabel.setText("Encryption IV : " + (iv != null ? Util.bytesToHexString(iv, 0, -1, "-") : null));
        // Counts use the default locale's grouping; 12345, for example, shows as "12,345" under an
        // English locale.
        NumberFormat formatter = NumberFormat.getInstance();
        nodeCountLabel.setText("Total img nodes : " + formatter.format(file.getTotalImageCount()));
        dirtyNodeCountLabel.setText("Edited nodes : " + formatter.format(file.getRootDirectory().getDirtiness()));
        structureLoadTimeLabel.setText("Initial load time : " + content.getInitialLoadTimeTaken() + "ms");
        // A full load time of -1 is shown as "-" rather than "-1ms".
        fullLoadTimeLabel.setText("Full load time : " + (content.getFullLoadTimeTaken() != -1 ? content.getFullLoadTimeTaken() + "ms" : "-"));
    }
    
    @Override
    public boolean hasContent() {
        if (content != null) {
            return true;
        }
        return false;
    }
    
    @Override
    public void resetValue() {

    }
    
}
