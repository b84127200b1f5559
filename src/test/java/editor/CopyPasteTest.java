package editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;

import java.io.File;
import java.util.List;

import maple.provider.wz.WzDirectory;
import maple.provider.wz.WzImage;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzSubProperty;

import org.junit.jupiter.api.Test;

class CopyPasteTest extends EditorTestSupport {

	private File mobs() {
		return writeWz("Mob.wz", GLOBAL, root -> {
			WzImage src = image(root, "src.img");
			WzSubProperty info = sub(src, "info");
			num(info, "level", 30);
			num(info, "maxHP", 500);
			sub(src, "move");
			num(image(root, "dst.img"), "x", 1);
		});
	}

	@Test
	void copiedSubPropertyIsPastedIntoAnotherImage() {
		File file = mobs();
		WzFileTreeNode fileNode = open(file, GLOBAL);
		WzImageTreeNode src = loaded(fileNode, "src.img");
		WzImageTreeNode dst = loaded(fileNode, "dst.img");
		select(node(src, "info"));
		popup("New", "Number", "Int");
		answerInput("added");
		node(src, "info/added");
		select(node(src, "info"));
		menu("Edit", "Copy");
		select(dst);
		menu("Edit", "Paste");
		node(dst, "info/added");
		// The copy's children are its own: a new value in the copy leaves the source alone.
		WzNumberProperty level = (WzNumberProperty) node(dst, "info/level").getUserObject();
		edt(() -> level.setValue(31));
		assertEquals(30, ((WzSubProperty) ((WzImage) src.getUserObject()).getProperty("info")).getNumberProperty("level").intValue());
		select(fileNode);
		fileNode = saveSelected(file);
		WzImage saved = (WzImage) loaded(fileNode, "dst.img").getUserObject();
		assertEquals(31, ((WzSubProperty) saved.getProperty("info")).getNumberProperty("level").intValue());
		assertEquals(List.of("level", "maxHP", "added"), names((WzSubProperty) saved.getProperty("info")));
		WzSubProperty srcInfo = (WzSubProperty) ((WzImage) loaded(fileNode, "src.img").getUserObject()).getProperty("info");
		assertEquals(List.of("level", "maxHP", "added"), names(srcInfo));
		assertEquals(30, srcInfo.getNumberProperty("level").intValue());
	}

	@Test
	void copiedImageIsPastedIntoAnotherFile() {
		WzImageTreeNode src = loaded(open(mobs(), GLOBAL), "src.img");
		File etc = writeWz("Etc.wz", GLOBAL, root -> {
			num(image(root, "e.img"), "x", 1);
			root.addProperty(WzDirectory.create("dir", root));
		});
		WzFileTreeNode etcNode = open(etc, GLOBAL);
		select(src);
		menu("Edit", "Copy");
		select(node(etcNode, "dir"));
		menu("Edit", "Paste");
		node(etcNode, "dir/src.img/info/maxHP");
		select(etcNode);
		WzImage saved = (WzImage) loaded(saveSelected(etc), "dir/src.img").getUserObject();
		assertEquals(500, ((WzSubProperty) saved.getProperty("info")).getNumberProperty("maxHP").intValue());
	}

	@Test
	void draggedPropertyLeavesItsOldParent() {
		WzImageTreeNode src = loaded(open(mobs(), GLOBAL), "src.img");
		edt(() -> editor.Editor.getTree().expandPath(new javax.swing.tree.TreePath(src.getPath())));
		drag(node(src, "info/level"), node(src, "move"));
		waitFor(() -> Util.findRelativeNode(src, "move/level") != null);
		WzImage img = (WzImage) src.getUserObject();
		assertNull(((WzSubProperty) img.getProperty("info")).getProperty("level"));
		assertEquals(30, ((WzSubProperty) img.getProperty("move")).getNumberProperty("level").intValue());
		assertNull(Util.findRelativeNode(src, "info/level"));
	}

	@Test
	void aNameClashAsksBeforeReplacing() {
		WzImageTreeNode src = loaded(open(mobs(), GLOBAL), "src.img");
		WzImage img = (WzImage) src.getUserObject();
		WzSubProperty info = (WzSubProperty) img.getProperty("info");
		select(node(src, "info"));
		menu("Edit", "Copy");
		select(src);
		menu("Edit", "Paste");
		answer("No");
		edt(() -> {});
		assertEquals(info, img.getProperty("info"));
		assertEquals(List.of("info", "move"), names(img));
		menu("Edit", "Paste");
		answer("Yes");
		waitFor(() -> img.getProperty("info") != info);
		assertEquals(List.of("move", "info"), names(img));
		assertEquals(30, ((WzSubProperty) img.getProperty("info")).getNumberProperty("level").intValue());
	}

	@Test
	void pasteOntoANumberIsRefused() {
		WzImageTreeNode src = loaded(open(mobs(), GLOBAL), "src.img");
		select(node(src, "info"));
		menu("Edit", "Copy");
		select(node(src, "info/level"));
		menu("Edit", "Paste");
		assertEquals("Can only paste to Files/Directories/Images/SubProperties.", message());
		answer("OK");
		assertEquals(List.of("level", "maxHP"), names((WzSubProperty) ((WzImage) src.getUserObject()).getProperty("info")));
	}
}
