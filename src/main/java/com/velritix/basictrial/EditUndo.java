package com.velritix.basictrial;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Vector;

/**
 * Records each edit of the EditText as old and new text at a start offset, in edit order.
 */
public final class EditUndo {

	final class Change {
		final int start;
		final CharSequence oldText;
		final CharSequence newText;

		public Change(int start, CharSequence oldText, CharSequence newText) {
			this.start = start;
			this.oldText = oldText;
			this.newText = newText;
		}
	}

	final class History {
		int size = 0;
		Vector<Change> changes;

		void clear() {
			size = 0;
			changes = new Vector<Change>();
		}

		private History() {
			clear();
		}
	}

	EditText edittext;
	boolean pendingCursorMove = false;
	boolean ignoreChange = false;
	History history;
	private UndoWatcher watcher;

	public EditUndo(EditText edittext) {
		this.edittext = edittext;
		history = new History();
		watcher = new UndoWatcher(history);
		this.edittext.addTextChangedListener(watcher);
	}

	private final class UndoWatcher implements TextWatcher {
		private CharSequence before;
		private CharSequence after;
		private final History history;

		private UndoWatcher(History history) {
			this.history = history;
		}

		@Override
		public final void afterTextChanged(Editable edit) {
			if (pendingCursorMove) {
				pendingCursorMove = false;
				// Moves the cursor one place left, once, after the next edit when a caller has
				// requested it.
				Selection.moveLeft(edittext.getText(), edittext.getLayout());
			}
		}

		@Override
		public final void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			// While ignoreChange is set, neither the replaced text nor the change is recorded.
			if (!ignoreChange)
				before = s.subSequence(start, start + count);
		}

		@Override
		public final void onTextChanged(CharSequence s, int start,
				int before, int count) {
			if (!ignoreChange) {
				after = s.subSequence(start, start + count);
				Change change = new Change(start, this.before, this.after);
				// Drops any entries past size before appending, so the history beyond the current
				// position is discarded.
				history.changes.setSize(history.size);
				history.changes.add(change);
				history.size++;
			}
		}
	}
}
