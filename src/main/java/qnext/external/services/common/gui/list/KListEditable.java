package qnext.external.services.common.gui.list;

import com.qnext.skin.Skin;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

/**
 * List in its own scroll pane whose rows can be edited in place: Enter stores the edited text.
 */
public class KListEditable extends JList {

	/**
	 * Decides which rows may be edited and takes the edited values.
	 */
	public interface EditHandler {
		boolean isEditable(int index, Object value);

		void valueEdited(int index, Object value);
	}

	private final boolean editable;
	private final JScrollPane scrollPane;
	private EditHandler handler;
	private DefaultCellEditor editor;
	private int editingIndex = -1;

	private KListEditable(boolean editable) {
		this.editable = editable;
		scrollPane = new JScrollPane(this);
	}

	/**
	 * Creates a list inside its scroll pane.
	 * @param skin The skin
	 * @param editable Whether rows may be edited at all
	 */
	public static KListEditable create(Skin skin, boolean editable) {
		return new KListEditable(editable);
	}

	public void setEditHandler(EditHandler h) {
		handler = h;
	}

	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	/**
	 * Cancels editing.
	 */
	public void close() {
		if (null != editor) editor.cancelCellEditing();
	}

	/**
	 * Cancels editing and drops the handler.
	 */
	public void dispose() {
		close();
		handler = null;
	}

	/**
	 * @return the row being edited, -1 when none
	 */
	public int getEditingIndex() {
		return editingIndex;
	}

	/**
	 * @return the editor while a row is edited, else null
	 */
	public CellEditor getCellEditor() {
		return editor;
	}

	/**
	 * Opens the editor on a row, if the handler allows.
	 * @param index The row
	 * @param value Initial text, null for none
	 */
	public void editRow(final int index, Object value) {
		if (!editable || null == handler || !handler.isEditable(index, getModel().getElementAt(index))) return;
		close();
		final JTextField field = new JTextField(null == value ? "" : value.toString());
		final EditHandler target = handler;
		editor = new DefaultCellEditor(field);
		editor.addCellEditorListener(new CellEditorListener() {
			public void editingStopped(ChangeEvent e) {
				target.valueEdited(index, field.getText());
				endEditing(field);
			}

			public void editingCanceled(ChangeEvent e) {
				endEditing(field);
			}
		});
		editingIndex = index;
		field.setBounds(getCellBounds(index, index));
		add(field);
		field.requestFocusInWindow();
	}

	private void endEditing(JTextField field) {
		remove(field);
		editor = null;
		editingIndex = -1;
		repaint();
	}
}
