package com.solvara.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The edit buffer behind the CRL JSON editor: a line-based text model with a caret,
 * an optional selection, an undo/redo history, bracket-aware auto-indentation, and in-place
 * search and replace. All editing is plain string splicing.
 *
 * <p>The buffer is pure state. It knows nothing about fonts, widgets or keys. Positions are
 * kept as a {@code (line, column)} caret plus a selection anchor; column
 * {@code length-of-line} is the end of the line.
 */
public final class CrlJsonDocument {
	/** The indentation unit the editor inserts: two spaces. */
	public static final String INDENT = "  ";

	private static final int MAX_HISTORY = 200;
	private static final Pattern GSON_LOCATION = Pattern.compile("at line (\\d+) column (\\d+)");

	/** The last classification of a mutation, used to decide whether it may be coalesced into
	 * the previous undo step (consecutive typing or deleting collapses into one step). */
	private enum EditKind {
		NONE, TYPE, DELETE, STRUCTURAL
	}

	private final List<String> lines = new ArrayList<>();
	private final Deque<Snapshot> undoStack = new ArrayDeque<>();
	private final Deque<Snapshot> redoStack = new ArrayDeque<>();

	private int caretLine;
	private int caretColumn;
	private int anchorLine;
	private int anchorColumn;
	private int desiredColumn = -1;
	private String savedText;
	private EditKind lastEdit = EditKind.NONE;
	private int revision;
	private int dirtyRevision = -1;
	private boolean dirty;

	public CrlJsonDocument(String text) {
		lines.addAll(split(text));
		this.savedText = text();
	}

	public String text() {
		return String.join("\n", lines);
	}

	public int lineCount() {
		return lines.size();
	}

	/** The raw (unhighlighted) text of one physical line, tabs already expanded. */
	public String line(int index) {
		return index >= 0 && index < lines.size() ? lines.get(index) : "";
	}

	public int caretLine() {
		return caretLine;
	}

	public int caretColumn() {
		return caretColumn;
	}

	public int anchorLine() {
		return anchorLine;
	}

	public int anchorColumn() {
		return anchorColumn;
	}

	public boolean hasSelection() {
		return caretLine != anchorLine || caretColumn != anchorColumn;
	}

	/** True once the text differs from the saved baseline. Cached per revision so repeated
	 * queries do not rebuild and compare the whole text. */
	public boolean isDirty() {
		// The revision changes on every mutation, so the comparison with the saved text runs at
		// most once per revision.
		if (dirtyRevision != revision) {
			dirty = !text().equals(savedText);
			dirtyRevision = revision;
		}
		return dirty;
	}

	/** Marks the current text as the saved baseline without touching the history. */
	public void markSaved() {
		savedText = text();
		dirtyRevision = this.revision;
		dirty = false;
	}

	public String selectedText() {
		if (!hasSelection()) {
			return "";
		}
		int from = offsetOf(anchorLine, anchorColumn);
		int to = offsetOf(caretLine, caretColumn);
		return text().substring(Math.min(from, to), Math.max(from, to));
	}

	private boolean anchorBeforeCaret() {
		return anchorLine < caretLine || (anchorLine == caretLine && anchorColumn <= caretColumn);
	}

	// --- Caret movement --------------------------------------------------------------------

	/** Places the caret at an arbitrary position, optionally extending the selection from the
	 * existing anchor. */
	public void setCaret(int line, int column, boolean extend) {
		caretLine = clamp(line, 0, lines.size() - 1);
		caretColumn = clamp(column, 0, line(caretLine).length());
		if (!extend) {
			anchorLine = caretLine;
			anchorColumn = caretColumn;
		}
		desiredColumn = -1;
		lastEdit = EditKind.NONE;
	}

	public void selectAll() {
		// With a multi-line selection, the span must include the last line's full length so
		// selectedText and deleteSelectionWithoutHistory cover everything through the end of the
		// buffer.
		anchorLine = 0;
		anchorColumn = 0;
		caretLine = lines.size() - 1;
		caretColumn = line(caretLine).length();
		desiredColumn = -1;
		lastEdit = EditKind.NONE;
	}

	/** Moves horizontally one character or one word; collapses a selection to its edge when
	 * the move is unmodified. */
	public void moveHorizontally(int direction, boolean extend, boolean word) {
		if (!extend && hasSelection()) {
			collapseSelection(direction > 0);
			return;
		}
		int moves = Math.abs(direction);
		for (int move = 0; move < moves; move++) {
			if (word) {
				stepWord(direction > 0);
			} else {
				stepCharacter(direction > 0);
			}
		}
		if (!extend) {
			anchorLine = caretLine;
			anchorColumn = caretColumn;
		}
		desiredColumn = -1;
		lastEdit = EditKind.NONE;
	}

	/** Moves vertically by whole lines, remembering the column across the jump. */
	public void moveVertically(int direction, boolean extend) {
		if (desiredColumn < 0) {
			desiredColumn = caretColumn;
		}
		int wanted = desiredColumn;
		caretLine = clamp(caretLine + direction, 0, lines.size() - 1);
		// The remembered column survives short lines: passing through an empty line from column 10
		// lands back at 10 on a long one.
		caretColumn = Math.min(wanted, line(caretLine).length());
		if (!extend) {
			anchorLine = caretLine;
			anchorColumn = caretColumn;
		}
		desiredColumn = wanted;
		lastEdit = EditKind.NONE;
	}

	/** Home: first press goes to the first non-space column, second press to the true start. */
	public void moveToLineStart(boolean extend) {
		String text = line(caretLine);
		int firstContent = 0;
		while (firstContent < text.length() && Character.isWhitespace(text.charAt(firstContent))) {
			firstContent++;
		}
		int target = caretColumn == firstContent ? 0 : firstContent;
		setCaretKeepingAnchor(caretLine, target, extend);
	}

	public void moveToLineEnd(boolean extend) {
		setCaretKeepingAnchor(caretLine, line(caretLine).length(), extend);
	}

	public void moveToDocumentStart(boolean extend) {
		setCaretKeepingAnchor(0, 0, extend);
	}

	public void moveToDocumentEnd(boolean extend) {
		setCaretKeepingAnchor(lines.size() - 1, line(lines.size() - 1).length(), extend);
	}

	private void setCaretKeepingAnchor(int line, int column, boolean extend) {
		caretLine = clamp(line, 0, lines.size() - 1);
		caretColumn = clamp(column, 0, line(caretLine).length());
		if (!extend) {
			anchorLine = caretLine;
			anchorColumn = caretColumn;
		}
		desiredColumn = -1;
		lastEdit = EditKind.NONE;
	}

	private void collapseSelection(boolean toEnd) {
		boolean anchorFirst = anchorBeforeCaret();
		// The caret lands at the selection edge in the move direction, whichever end the anchor is
		// on.
		int line = toEnd == anchorFirst ? caretLine : anchorLine;
		int column = toEnd == anchorFirst ? caretColumn : anchorColumn;
		caretLine = line;
		caretColumn = column;
		anchorLine = line;
		anchorColumn = column;
		desiredColumn = -1;
		lastEdit = EditKind.NONE;
	}

	private void stepCharacter(boolean forward) {
		if (forward) {
			if (caretColumn < line(caretLine).length()) {
				caretColumn++;
			} else if (caretLine < lines.size() - 1) {
				caretLine++;
				caretColumn = 0;
			}
		} else if (caretColumn > 0) {
			caretColumn--;
		} else if (caretLine > 0) {
			caretLine--;
			caretColumn = line(caretLine).length();
		}
	}

	/** One word-hop in the given direction: skips the separators first, then the word. */
	private void stepWord(boolean forward) {
		String text = line(caretLine);
		if (forward) {
			if (caretColumn >= text.length()) {
				stepCharacter(true);
				return;
			}
			int index = caretColumn;
			while (index < text.length() && !isWordCharacter(text.charAt(index))) {
				index++;
			}
			while (index < text.length() && isWordCharacter(text.charAt(index))) {
				index++;
			}
			// If nothing was skipped, the caret still moves by one so a word hop always makes
			// progress.
			caretColumn = index == caretColumn ? Math.min(text.length(), caretColumn + 1) : index;
		} else {
			if (caretColumn == 0) {
				stepCharacter(false);
				return;
			}
			int index = caretColumn;
			while (index > 0 && !isWordCharacter(text.charAt(index - 1))) {
				index--;
			}
			while (index > 0 && isWordCharacter(text.charAt(index - 1))) {
				index--;
			}
			caretColumn = index == caretColumn ? Math.max(0, caretColumn - 1) : index;
		}
	}

	private static boolean isWordCharacter(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '#';
	}

	// --- Editing ---------------------------------------------------------------------------

	/** Inserts text at the caret (replacing the selection), splitting it into lines. Carriage
	 * returns are normalised away so pasted Windows-newline text cannot corrupt the buffer. */
	public void insert(String incoming) {
		if (incoming == null || incoming.isEmpty()) {
			return;
		}
		String cleaned = incoming.replace("\r\n", "\n").replace('\r', '\n');
		cleaned = expandTabs(cleaned);
		// A lone non-newline character counts as typing and can coalesce; pastes and newlines are
		// always their own undo step.
		boolean singleCharacter = cleaned.length() == 1 && cleaned.charAt(0) != '\n';
		beginEdit(singleCharacter ? EditKind.TYPE : EditKind.STRUCTURAL);
		// The selection is removed before the caret line is read, so the splice below sees the
		// collapsed caret.
		deleteSelectionWithoutHistory();
		String current = line(caretLine);
		String before = current.substring(0, caretColumn);
		String after = current.substring(caretColumn);
		List<String> pieces = split(before + cleaned + after);
		lines.remove(caretLine);
		lines.addAll(caretLine, pieces);
		int addedLines = countNewlines(cleaned);
		caretLine += addedLines;
		// After multi-line text the caret sits after the last inserted piece: inserting "ab\ncd"
		// leaves the column at 2 on the new line.
		caretColumn = addedLines == 0
				? caretColumn + cleaned.length()
				: cleaned.length() - cleaned.lastIndexOf('\n') - 1;
		clearSelection();
	}

	/** Splits the line at the caret with bracket-aware indentation: after an opening bracket
	 * the indent grows by one level, and a closing bracket right after the caret moves to its
	 * own line below an indented middle line. */
	public void newline() {
		beginEdit(EditKind.STRUCTURAL);
		deleteSelectionWithoutHistory();
		String current = line(caretLine);
		String before = current.substring(0, caretColumn);
		String after = current.substring(caretColumn);
		String indent = leadingWhitespace(current);
		// Trailing spaces after a bracket still open a block, so "{  |" indents the next line.
		String opener = before.stripTrailing();
		boolean opensBlock = opener.endsWith("{") || opener.endsWith("[");
		String innerIndent = opensBlock ? indent + INDENT : indent;
		lines.set(caretLine, before);
		String trimmedAfter = after.stripLeading();
		// A closing bracket directly after the caret only moves down when the text before opens a
		// block; "{|}" becomes three lines, caret on the indented middle one.
		boolean splitsClosingBracket = opensBlock && (trimmedAfter.startsWith("}") || trimmedAfter.startsWith("]"));
		if (splitsClosingBracket) {
			lines.add(caretLine + 1, innerIndent);
			lines.add(caretLine + 2, indent + trimmedAfter);
			caretLine++;
			caretColumn = innerIndent.length();
		} else {
			lines.add(caretLine + 1, innerIndent + after);
			caretLine++;
			caretColumn = innerIndent.length();
		}
		clearSelection();
	}

	/** Deletes the selection, or the character before the caret (joining lines at column 0),
	 * snapping back over a whole indent level when the caret sits inside indentation. */
	public void backspace() {
		if (hasSelection()) {
			beginEdit(EditKind.STRUCTURAL);
			deleteSelectionWithoutHistory();
			clearSelection();
			return;
		}
		if (caretLine == 0 && caretColumn == 0) {
			return;
		}
		beginEdit(EditKind.DELETE);
		String current = line(caretLine);
		if (caretColumn == 0) {
			String previous = line(caretLine - 1);
			lines.set(caretLine - 1, previous + current);
			lines.remove(caretLine);
			caretLine--;
			caretColumn = previous.length();
			clearSelection();
			return;
		}
		int removeCount = 1;
		String beforeCaret = current.substring(0, caretColumn);
		// Inside pure indentation at a multiple of two, one press removes a full indent level; at
		// column 3 only one space goes, realigning to the grid.
		if (beforeCaret.isBlank() && caretColumn % INDENT.length() == 0) {
			removeCount = INDENT.length();
		}
		lines.set(caretLine, current.substring(0, caretColumn - removeCount) + current.substring(caretColumn));
		caretColumn -= removeCount;
		clearSelection();
	}

	/** Deletes the selection, or the character after the caret (joining the next line at the
	 * end of a line). */
	public void deleteForward() {
		if (hasSelection()) {
			beginEdit(EditKind.STRUCTURAL);
			deleteSelectionWithoutHistory();
			clearSelection();
			return;
		}
		String current = line(caretLine);
		if (caretColumn >= current.length() && caretLine >= lines.size() - 1) {
			return;
		}
		beginEdit(EditKind.DELETE);
		if (caretColumn >= current.length()) {
			lines.set(caretLine, current + line(caretLine + 1));
			lines.remove(caretLine + 1);
			clearSelection();
			return;
		}
		lines.set(caretLine, current.substring(0, caretColumn) + current.substring(caretColumn + 1));
		clearSelection();
	}

	/** Tab with a multi-line selection indents every selected line; with a single-line
	 * selection (or none) it inserts one indent step at the caret. */
	public void indent() {
		if (!spansLines()) {
			insert(INDENT);
			return;
		}
		beginEdit(EditKind.STRUCTURAL);
		int from = Math.min(anchorLine, caretLine);
		int to = Math.max(anchorLine, caretLine);
		for (int index = from; index <= to; index++) {
			lines.set(index, INDENT + line(index));
		}
		shiftSelectionColumns(INDENT.length(), from, to);
	}

	public void outdent() {
		beginEdit(EditKind.STRUCTURAL);
		// Without a multi-line selection only the caret line is outdented, even when part of it is
		// selected.
		int from = spansLines() ? Math.min(anchorLine, caretLine) : caretLine;
		int to = spansLines() ? Math.max(anchorLine, caretLine) : caretLine;
		int caretLineRemoved = 0;
		for (int index = from; index <= to; index++) {
			String text = line(index);
			int removable = 0;
			// Only leading spaces, at most one indent unit, are removed; a line with fewer spaces
			// loses what it has.
			while (removable < INDENT.length() && removable < text.length() && text.charAt(removable) == ' ') {
				removable++;
			}
			if (removable > 0) {
				lines.set(index, text.substring(removable));
				if (index == caretLine) {
					caretLineRemoved = removable;
				}
			}
		}
		// Only the caret line's removed count is applied to both ends, so an anchor on another
		// line shifts by the caret line's amount, clamped into its own line.
		shiftSelectionColumns(-caretLineRemoved, from, to);
	}

	private void shiftSelectionColumns(int delta, int from, int to) {
		if (caretLine >= from && caretLine <= to) {
			caretColumn = clamp(caretColumn + delta, 0, line(caretLine).length());
		}
		if (anchorLine >= from && anchorLine <= to) {
			anchorColumn = clamp(anchorColumn + delta, 0, line(anchorLine).length());
		}
		desiredColumn = -1;
	}

	private boolean spansLines() {
		return hasSelection() && anchorLine != caretLine;
	}

	private void deleteSelectionWithoutHistory() {
		if (!hasSelection()) {
			return;
		}
		int firstLine = anchorBeforeCaret() ? anchorLine : caretLine;
		int firstColumn = anchorBeforeCaret() ? anchorColumn : caretColumn;
		int lastLine = anchorBeforeCaret() ? caretLine : anchorLine;
		int lastColumn = anchorBeforeCaret() ? caretColumn : anchorColumn;
		String head = line(firstLine).substring(0, firstColumn);
		String tail = line(lastLine).substring(lastColumn);
		// Lines are removed from the bottom up so earlier indexes stay valid while deleting.
		for (int index = lastLine; index > firstLine; index--) {
			lines.remove(index);
		}
		lines.set(firstLine, head + tail);
		caretLine = firstLine;
		caretColumn = firstColumn;
		anchorLine = firstLine;
		anchorColumn = firstColumn;
	}

	private void clearSelection() {
		anchorLine = caretLine;
		anchorColumn = caretColumn;
		desiredColumn = -1;
	}

	// --- Undo ------------------------------------------------------------------------------

	/** Monotonic counter bumped on every mutation and undo/redo. */
	public int revision() {
		return revision;
	}

	/** Pushes an undo snapshot before a mutation. Consecutive non-structural edits of the same
	 * kind coalesce; any other kind (or a kind change) starts a fresh step, and every new
	 * mutation clears redo. */
	private void beginEdit(EditKind kind) {
		revision++;
		// Coalescing needs a non-empty undo stack: the first TYPE or DELETE after construction or
		// after history is cleared always pushes a snapshot, so undo always has a step to return
		// to.
		boolean coalesce = kind != EditKind.STRUCTURAL && kind == lastEdit && !undoStack.isEmpty();
		if (coalesce) {
			// A coalesced edit still invalidates redo, because the redo snapshots no longer follow
			// from the current text.
			redoStack.clear();
			return;
		}
		undoStack.push(snapshot());
		// The oldest step is dropped from the bottom of the stack; after 200 steps the earliest
		// edits can no longer be undone.
		while (undoStack.size() > MAX_HISTORY) {
			undoStack.removeLast();
		}
		redoStack.clear();
		lastEdit = kind;
	}

	public boolean undo() {
		if (undoStack.isEmpty()) {
			return false;
		}
		// The current state goes onto the redo stack before restoring, so redo returns exactly
		// here; redo mirrors this into the undo stack.
		redoStack.push(snapshot());
		restore(undoStack.pop());
		// Resetting the edit kind keeps the next keystroke from merging into a step that undo just
		// restored.
		lastEdit = EditKind.NONE;
		return true;
	}

	public boolean redo() {
		if (redoStack.isEmpty()) {
			return false;
		}
		undoStack.push(snapshot());
		restore(redoStack.pop());
		lastEdit = EditKind.NONE;
		return true;
	}

	private Snapshot snapshot() {
		return new Snapshot(List.copyOf(lines), caretLine, caretColumn, anchorLine, anchorColumn);
	}

	private void restore(Snapshot snapshot) {
		// Restoring bumps the revision so isDirty recomputes; undoing back to the saved text
		// reports clean again.
		revision++;
		lines.clear();
		lines.addAll(snapshot.lines());
		// The restored positions are clamped against the restored lines, so a snapshot can never
		// leave the caret outside the buffer.
		caretLine = clamp(snapshot.caretLine(), 0, lines.size() - 1);
		caretColumn = clamp(snapshot.caretColumn(), 0, line(caretLine).length());
		anchorLine = clamp(snapshot.anchorLine(), 0, lines.size() - 1);
		anchorColumn = clamp(snapshot.anchorColumn(), 0, line(anchorLine).length());
		desiredColumn = -1;
	}

	private record Snapshot(List<String> lines, int caretLine, int caretColumn, int anchorLine, int anchorColumn) {
	}

	// --- Search and replace ----------------------------------------------------------------

	/**
	 * Selects the next (or previous) occurrence of the query, wrapping around the document.
	 * The search starts after the current selection for {@code forward}, and before it for
	 * backward, so repeated presses walk through all matches.
	 */
	public boolean find(String query, boolean matchCase, boolean forward) {
		if (query == null || query.isEmpty()) {
			return false;
		}
		String haystack = matchCase ? text() : text().toLowerCase(Locale.ROOT);
		String needle = matchCase ? query : query.toLowerCase(Locale.ROOT);
		int selectionStart = Math.min(offsetOf(anchorLine, anchorColumn), offsetOf(caretLine, caretColumn));
		int match;
		if (forward) {
			// With a selection the search starts one past its start, so pressing find again moves
			// past the current match instead of reselecting it; without a selection a match at the
			// caret itself is found.
			match = haystack.indexOf(needle, selectionStart + (hasSelection() ? 1 : 0));
			if (match < 0) {
				match = haystack.indexOf(needle);
			}
		} else {
			// Backward search starts one before the selection start so the current match is
			// skipped; at offset 0 Math.max keeps the index at 0, and a match at 0 is found again
			// before the wrap-around.
			match = haystack.lastIndexOf(needle, Math.max(0, selectionStart - 1));
			if (match < 0) {
				match = haystack.lastIndexOf(needle);
			}
		}
		if (match < 0) {
			return false;
		}
		// Lower-casing with Locale.ROOT is assumed to keep offsets aligned with the original text,
		// since the match offsets are applied to it.
		selectRange(match, match + needle.length());
		return true;
	}

	/** How many non-overlapping times the query occurs. */
	public int countMatches(String query, boolean matchCase) {
		if (query == null || query.isEmpty()) {
			return 0;
		}
		String haystack = matchCase ? text() : text().toLowerCase(Locale.ROOT);
		String needle = matchCase ? query : query.toLowerCase(Locale.ROOT);
		int count = 0;
		int index = haystack.indexOf(needle);
		while (index >= 0) {
			count++;
			// Resuming after the whole match counts non-overlapping hits: "aa" in "aaaa" gives 2,
			// matching what replaceAll rewrites.
			index = haystack.indexOf(needle, index + needle.length());
		}
		return count;
	}

	/** Replaces the current selection if it is a match, then moves to the next match. Returns
	 * false when there is no match at all. */
	public boolean replaceCurrent(String query, String replacement, boolean matchCase) {
		if (query == null || query.isEmpty()) {
			return false;
		}
		String selected = selectedText();
		// The selection counts as a match only when it is the query exactly; otherwise this call
		// only moves to the next match and replaces nothing.
		boolean selectionIsMatch = matchCase ? selected.equals(query) : selected.equalsIgnoreCase(query);
		if (!selectionIsMatch) {
			return find(query, matchCase, true);
		}
		insert(replacement == null ? "" : replacement);
		// Clearing the edit kind stops a following keystroke from merging into the replacement's
		// undo step.
		lastEdit = EditKind.NONE;
		// The result of this search is ignored; true is returned because a replacement was made,
		// even when no further match exists.
		find(query, matchCase, true);
		return true;
	}

	/** Replaces every match as one undo step (pressing undo once restores all of them). */
	public int replaceAll(String query, String replacement, boolean matchCase) {
		int count = countMatches(query, matchCase);
		if (count == 0) {
			return 0;
		}
		// The snapshot is pushed before the text is rewritten, so one undo brings back every
		// replaced occurrence together.
		beginEdit(EditKind.STRUCTURAL);
		lastEdit = EditKind.NONE;
		String replaced = replaceEvery(text(), query, replacement == null ? "" : replacement, matchCase);
		lines.clear();
		lines.addAll(split(replaced));
		// The caret keeps its old line and column, clamped into the new text, rather than
		// following the replaced occurrences.
		caretLine = clamp(caretLine, 0, lines.size() - 1);
		caretColumn = clamp(caretColumn, 0, line(caretLine).length());
		clearSelection();
		return count;
	}

	private static String replaceEvery(String haystack, String query, String replacement, boolean matchCase) {
		if (matchCase) {
			// String.replace is literal and case-sensitive, so the query needs no quoting on this
			// path.
			return haystack.replace(query, replacement);
		}
		// Quote both sides so the query and replacement are taken literally.
		Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
		return pattern.matcher(haystack).replaceAll(Matcher.quoteReplacement(replacement));
	}

	private void selectRange(int fromOffset, int toOffset) {
		int[] from = positionOf(fromOffset);
		int[] to = positionOf(toOffset);
		anchorLine = from[0];
		anchorColumn = from[1];
		caretLine = to[0];
		caretColumn = to[1];
		desiredColumn = -1;
		lastEdit = EditKind.NONE;
	}

	// --- Document operations ---------------------------------------------------------------

	/**
	 * Rewrites the buffer with Gson pretty printing (the same JSON, only re-indented).
	 * Refuses to touch text that is not valid JSON, and treats "already formatted" as a
	 * no-op so undo history is not polluted.
	 */
	public boolean format() {
		// Only text that already parses is reformatted, so parseString below cannot throw here.
		if (validate() != null) {
			return false;
		}
		String formatted = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
				.toJson(JsonParser.parseString(text()));
		// When the pretty-printed form equals the buffer, no undo step is pushed and false is
		// returned.
		if (formatted.equals(text())) {
			return false;
		}
		beginEdit(EditKind.STRUCTURAL);
		lastEdit = EditKind.NONE;
		lines.clear();
		lines.addAll(split(formatted));
		caretLine = 0;
		caretColumn = 0;
		clearSelection();
		return true;
	}

	/**
	 * Whether the text looks minified: some line is longer than 80 characters and the
	 * average line length exceeds 40.
	 */
	public boolean isMinified() {
		int longest = 0;
		for (String text : lines) {
			longest = Math.max(longest, text.length());
		}
		// Integer division of total length (newlines included) by line count: 3 lines of 900
		// characters give 900 > 40. lineCount is at least 1 because split always yields one line.
		return longest > 80 && text().length() / lineCount() > 40;
	}

	/** A problem with the buffer: a human message and a 1-based position (line/column). */
	public record Problem(String message, int line, int column) {
	}

	/**
	 * Validates the buffer as strict JSON with Gson's default parser. Returns null when valid.
	 */
	public Problem validate() {
		String json = text();
		// Whitespace-only text is reported as empty at 1:1 before Gson sees it.
		if (json.isBlank()) {
			return new Problem("The file is empty.", 1, 1);
		}
		try {
			JsonParser.parseString(json);
			return null;
		} catch (RuntimeException exception) {
			String message = exception.getMessage();
			if (message == null) {
				message = exception.getClass().getSimpleName();
			}
			Matcher location = GSON_LOCATION.matcher(message);
			if (location.find()) {
				return new Problem(shorten(message), parsePositiveInt(location.group(1), 1),
						parsePositiveInt(location.group(2), 1));
			}
			// For trailing text with no location in the message, the position is one past the end
			// of the last line, in 1-based coordinates.
			if (message.contains("Did not consume")) {
				int lastLine = lines.size() - 1;
				return new Problem("Text after the end of the value", lastLine + 1, line(lastLine).length() + 1);
			}
			return new Problem(shorten(message), 1, 1);
		}
	}

	/** Trims a raw Gson exception message down to something status-line sized: the leading
	 * class prefix and everything from " at line " on go away (location is carried
	 * separately), and lexer messages collapse to one plain-language phrase. */
	private static String shorten(String message) {
		String shown = message;
		int at = shown.indexOf(" at line ");
		// The check is at > 0, not at >= 0: a message that begins with " at line " stays whole.
		if (at > 0) {
			shown = shown.substring(0, at);
		}
		int colon = shown.indexOf(": ");
		if (colon > 0 && shown.startsWith("com.google.gson")) {
			shown = shown.substring(colon + 2);
		}
		if (shown.contains("JsonReader") || shown.contains("malformed JSON")) {
			return "Malformed JSON";
		}
		// If trimming leaves nothing, the raw message is shown rather than an empty status.
		return shown.isBlank() ? message : shown;
	}

	private static int parsePositiveInt(String text, int fallback) {
		try {
			// Values below 1 become 1 so positions stay 1-based; digit strings too large for int
			// fall back instead of throwing.
			return Math.max(1, Integer.parseInt(text));
		} catch (NumberFormatException exception) {
			return fallback;
		}
	}

	// --- Offsets and text helpers ----------------------------------------------------------

	public int offsetOf(int line, int column) {
		int offset = 0;
		int target = clamp(line, 0, lines.size() - 1);
		for (int index = 0; index < target; index++) {
			// Each earlier line adds one for its newline, matching text(): offset of (2, 3) after
			// lines of length 4 and 5 is 5 + 6 + 3 = 14.
			offset += line(index).length() + 1;
		}
		return offset + clamp(column, 0, line(target).length());
	}

	public int[] positionOf(int offset) {
		int remaining = Math.max(0, offset);
		for (int index = 0; index < lines.size(); index++) {
			int lineLength = line(index).length();
			// Using <= maps an offset on a newline to the end of that line rather than the start
			// of the next; offsets past the end land at the end of the last line.
			if (remaining <= lineLength) {
				return new int[] {index, remaining};
			}
			remaining -= lineLength + 1;
		}
		int lastLine = lines.size() - 1;
		return new int[] {lastLine, line(lastLine).length()};
	}

	private static List<String> split(String text) {
		List<String> result = new ArrayList<>();
		String normalised = expandTabs(text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n'));
		int start = 0;
		// Looping to length inclusive emits the final segment, so "" gives one empty line and
		// "a\n" gives ["a", ""]; the buffer never has zero lines.
		for (int index = 0; index <= normalised.length(); index++) {
			if (index == normalised.length() || normalised.charAt(index) == '\n') {
				result.add(normalised.substring(start, index));
				start = index + 1;
			}
		}
		return result;
	}

	/** Tabs would render at a different width than the caret/selection math assumes; the
	 * editor simply uses two spaces everywhere. */
	private static String expandTabs(String text) {
		return text.indexOf('\t') < 0 ? text : text.replace("\t", INDENT);
	}

	private static String leadingWhitespace(String text) {
		int index = 0;
		// Tabs are counted here although split and insert expand them first, so in this buffer the
		// indent is spaces only.
		while (index < text.length() && (text.charAt(index) == ' ' || text.charAt(index) == '\t')) {
			index++;
		}
		return text.substring(0, index);
	}

	private static int countNewlines(String text) {
		int count = 0;
		for (int index = 0; index < text.length(); index++) {
			if (text.charAt(index) == '\n') {
				count++;
			}
		}
		return count;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
