/*
 * Records each change made to an EditText as a start offset with the text replaced and the text
 * inserted, through a TextWatcher added in the constructor. beforeTextChanged keeps the replaced
 * text and onTextChanged pairs it with the new text to append one EditItem. While isUndoOrRedo is
 * set nothing is recorded, and pendingCursorMove moves the selection left once after the next
 * change.
 */
package com.velritix.basictrial;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Vector;

public final class EditUndo {

	final class EditItem {
		final int start;
		final CharSequence before;
		final CharSequence after;

		public EditItem(int start, CharSequence before, CharSequence after) {
			this.start = start;
			this.before = before;
			this.after = after;
		}
	}

	final class EditHistory {
		/**
		 * size counts the items in use; any items at index size or beyond are discarded on the
		 * next recorded change.
		 */
		int size = 0;
		Vector<EditItem> changes;

		void init() {
			size = 0;
			changes = new Vector<EditItem>();
		}

		private EditHistory() {
			init();
		}
	}

	EditText editText;
	boolean pendingCursorMove = false;
	boolean isUndoOrRedo = false;
	EditHistory history;
	private UndoWatcher watcher;

	public EditUndo(EditText editText) {
		this.editText = editText;
		history = new EditHistory();
		watcher = new UndoWatcher(history);
		this.editText.addTextChangedListener(watcher);
	}

	private final class UndoWatcher implements TextWatcher {
		private CharSequence before;
		private CharSequence after;
		private final EditHistory history;

		private UndoWatcher(EditHistory history) {
			this.history = history;
		}

		@Override
		public final void afterTextChanged(Editable edit) {
			// The flag is cleared first, so the cursor moves only once per request.
			if (pendingCursorMove) {
				pendingCursorMove = false;
				Selection.moveLeft(editText.getText(), editText.getLayout());
			}
		}

		@Override
		public final void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			// While isUndoOrRedo is set, neither the replaced text nor the change is recorded.
			if (!isUndoOrRedo)
				before = s.subSequence(start, start + count);
		}

		@Override
		public final void onTextChanged(CharSequence s, int start,
				int before, int count) {
			if (!isUndoOrRedo) {
				after = s.subSequence(start, start + count);
				EditItem change = new EditItem(start, this.before, this.after);
				// For example, with size 3 and five items held, setSize(3) drops two, the add
				// makes four, and size becomes 4.
				history.changes.setSize(history.size);
				history.changes.add(change);
				history.size++;
			}
		}
	}
}
