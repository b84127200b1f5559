/*
 * Builds a patch that turns the "from" archive into the "to" archive, serializes it as XML,
 * compresses and encrypts it, and saves it to a file the user picks. createPatch takes the root
 * directory of each node's archive and hands both to writePatchData, which walks them side by
 * side. For each added, replaced or removed property it appends one "patch" element to a shared
 * root element and returns the running count. When the count is zero nothing is saved. Otherwise
 * the XML text is raw-deflated, passed through PatchEncryptor.encrypt, and written out.
 */
package provider;

import editor.Editor;
import editor.nodes.WzFileTreeNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.zip.Deflater;

import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PatchCreator {
	/**
	 * One chooser instance is reused by every call; the static block below limits it to picking
	 * files.
	 */
	private static final JFileChooser fc = new JFileChooser();

	static {
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	}

	public static void createPatch(WzFileTreeNode toNode, WzFileTreeNode fromNode) {
		WzRandomAccessFile to = (WzRandomAccessFile) toNode.getUserObject();
		WzRandomAccessFile from = (WzRandomAccessFile) fromNode.getUserObject();
		String fileName = to.getFile().getName().replace(".wz", ".patch");
		String xmlText = null;

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

	        Document document = docBuilder.newDocument();
	        Element rootElement = document.createElement("root");

			// The diff runs before rootElement is attached to the document, and the element is
			// only appended once at least one patch exists.
			int patches = writePatchData(document, rootElement, to.getRootDirectory(), from.getRootDirectory());

			// With no differences the user gets an error and no save dialog opens.
			if (patches == 0) {
				Editor.showError("No patches made.");
				return;
			}

			document.appendChild(rootElement);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(document);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
			xmlText = writer.toString();
		} catch (Exception t) {
			t.printStackTrace();
			return;
		}

		// The dialog appears only after the XML is ready; cancelling returns without writing
		// anything.
		int returnVal = fc.showSaveDialog(Editor.getEditorFrame());
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File outputFile = fc.getSelectedFile();
		// Opening the stream creates or truncates the chosen file before compression starts.
		try (FileOutputStream fout = new FileOutputStream(outputFile)) {
			// nowrap=true produces a bare deflate stream without the zlib header and checksum, so
			// a reader must inflate with nowrap as well.
			Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
			// getBytes() with no argument encodes using the platform default charset.
			deflater.setInput(xmlText.getBytes());
			deflater.finish();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Because finish() was called, deflate keeps emitting up to 4096 bytes per pass until
			// the whole compressed stream is drained.
			while(!deflater.finished()) {
				int bytesRead = deflater.deflate(buf);
				baos.write(buf, 0, bytesRead);
			}
			deflater.end();
			// The whole compressed buffer is encrypted in one call, and the result is what reaches
			// the file.
			byte[] out = PatchEncryptor.encrypt(baos.toByteArray());
			fout.write(out);
		} catch (IOException e) {
			e.printStackTrace();
			Editor.showError("Error while writing the patch.");
		}
	}

	/**
	 * Compares the children of two sub-properties by name and returns how many entries it added,
	 * counting those from recursive calls. Example: if "to" holds a and b, "from" holds b and c,
	 * and the leaf b differs, the result is add a, rep b, rm c, which gives 3.
	 */
	private static int writePatchData(Document document, Element rootElement, WzSubProperty to, WzSubProperty from) {
		int patches = 0;

		if (to.getProperties() != null && from.getProperties() != null) {
	        for (WzProperty curProp : to.getProperties()) {
	        	WzProperty existing = from.getProperty(curProp.getName());
	        	if (existing == null) {
	        		Element patchElement = createPatchEntry(document, curProp.getFullPath(false), "add");
	        		curProp.toXml(document, patchElement, true);
	        		rootElement.appendChild(patchElement);
	        		patches++;
	        		System.out.println("New property : " + curProp.getFullPath(true));
	        		continue;
	        	}

	        	// Properties that compare equal produce no entry.
	        	if (!curProp.equals(existing)) {
	        		// Only a non-canvas sub-property whose class matches on both sides is
	        		// descended into, so just its changed descendants are emitted. A canvas or a
	        		// change of class is replaced whole.
	        		if (curProp.getClass().equals(existing.getClass()) &&
	        			curProp instanceof WzSubProperty &&
	        			!(curProp instanceof WzCanvasProperty)) {
	        			patches += writePatchData(document, rootElement, (WzSubProperty) curProp, (WzSubProperty) existing);
	        		} else {
		        		Element patchElement = createPatchEntry(document, curProp.getFullPath(), "rep");
		        		curProp.toXml(document, patchElement, true);
		        		rootElement.appendChild(patchElement);
		        		patches++;
		        		System.out.println("Replace property : " + curProp.getFullPath());
	        		}
	        	}
	        }

	        // A second pass finds names that exist only in "from". Their rm entries carry a path
	        // but no XML content.
	        for (WzProperty existing : from.getProperties()) {
	        	if (to.getProperty(existing.getName()) == null) {
	        		Element patchElement = createPatchEntry(document, existing.getFullPath(), "rm");
	        		rootElement.appendChild(patchElement);
	        		patches++;
	        		System.out.println("Remove property : " + existing.getFullPath());
	        	}
	        }
		} else if (to.getProperties() != null) {
			for (WzProperty curProp : to.getProperties()) {
				Element patchElement = createPatchEntry(document, curProp.getFullPath(false), "add");
				curProp.toXml(document, patchElement, true);
				rootElement.appendChild(patchElement);
				patches++;
				System.out.println("New properties : " + curProp.getFullPath(true));
			}
		} else if (from.getProperties() != null) {
			for (WzProperty curProp : from.getProperties()) {
				Element patchElement = createPatchEntry(document, curProp.getFullPath(), "rm");
				rootElement.appendChild(patchElement);
				patches++;
				System.out.println("Remove properties : " + curProp.getFullPath());
			}
		}

		return patches;
	}

	/**
	 * Callers pass "add", "rep" or "rm" as the op attribute.
	 */
	private static Element createPatchEntry(Document document, String path, String operation) {
		Element ret = document.createElement("patch");
		ret.setAttribute("path", path);
		ret.setAttribute("op", operation);
		return ret;
	}
}
