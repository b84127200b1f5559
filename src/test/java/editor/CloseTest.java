package editor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;

import maple.provider.wz.WzImage;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Closing ends the editor, so this runs after every other test class.
 */
@Order(Integer.MAX_VALUE)
class CloseTest extends EditorTestSupport {

	@Override
	public void unloadAll() {
	}

	@Test
	void closeAsksWhileAFileIsEditedAndOtherwiseEnds() {
		WzImage img = (WzImage) loaded(open(writeWz("Close.wz", GLOBAL, root -> num(image(root, "a.img"), "x", 1)), null), "a.img").getUserObject();
		edt(() -> img.getNumberProperty("x").setValue(5));
		later(() -> Editor.getEditorFrame().dispatchEvent(new WindowEvent(Editor.getEditorFrame(), WindowEvent.WINDOW_CLOSING)));
		answer("No");
		assertTrue(edt(() -> Editor.getEditorFrame().isShowing()));

		edt(() -> img.getNumberProperty("x").setValue(1));
		later(() -> Editor.getEditorFrame().dispatchEvent(new WindowEvent(Editor.getEditorFrame(), WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> !Editor.getEditorFrame().isDisplayable());
		assertFalse(edt(() -> Editor.getEditorFrame().isShowing()));
	}
}
