package com.solvara.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure, dependency-free JSON highlighter. Besides keys, strings, numbers, literals and
 * punctuation it also colours {@code //} and block comments, carrying an open block
 * comment from one line to the next. Adjacent spans of the same kind are merged.
 */
public final class CrlJsonHighlighter {

	/** What a span of JSON text is, decided once so every consumer colours it alike. */
	public enum Kind {
		KEY(-8404760),
		STRING(-4862326),
		NUMBER(-2513855),
		LITERAL(-4157472),
		PUNCTUATION(-7698296),
		COMMENT(-9536914),
		PLAIN(-3619130);

		private final int colour;

		Kind(int colour) {
			this.colour = colour;
		}

		public int colour() {
			return this.colour;
		}
	}

	/** One coloured slice of a single line, as a [start, end) range. */
	public record Span(int start, int end, Kind kind) {

		public int length() {
			return this.end - this.start;
		}
	}

	/** The spans of one line, plus whether a block comment is still open at its end. */
	public record Line(List<Span> spans, boolean inBlockComment) {
	}

	private CrlJsonHighlighter() {
	}

	/** Highlight each source line, threading block-comment state across them. */
	public static List<List<Span>> highlight(List<String> lines) {
		List<List<Span>> result = new ArrayList<>(lines.size());
		boolean inBlockComment = false;
		for (String line : lines) {
			Line it = highlight(line, inBlockComment);
			result.add(it.spans());
			inBlockComment = it.inBlockComment();
		}
		return result;
	}

	/** Highlight one line; {@code inBlockComment} carries an open comment in, and out. */
	public static Line highlight(String line, boolean inBlockComment) {
		List<Span> spans = new ArrayList<>();
		String text = line == null ? "" : line;
		int i = 0;
		int n = text.length();
		boolean comment = inBlockComment;
		while (i < n) {
			if (comment) {
				int end = text.indexOf("*/", i);
				int stop = end < 0 ? n : end + 2;
				add(spans, i, stop, Kind.COMMENT);
				comment = end < 0;
				i = stop;
				continue;
			}
			char c = text.charAt(i);
			if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
				add(spans, i, n, Kind.COMMENT);
				i = n;
				continue;
			}
			if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
				int end = text.indexOf("*/", i + 2);
				int stop = end < 0 ? n : end + 2;
				add(spans, i, stop, Kind.COMMENT);
				comment = end < 0;
				i = stop;
				continue;
			}
			if (c == '"') {
				int end = endOfString(text, i);
				// A string is a key only when the next non-blank character on the same line is a
				// colon; a key whose colon sits on the next line is coloured as a string.
				add(spans, i, end, followedByColon(text, end) ? Kind.KEY : Kind.STRING);
				i = end;
				continue;
			}
			if (isNumberStart(text, i)) {
				int end = endOfNumber(text, i);
				add(spans, i, end, Kind.NUMBER);
				i = end;
				continue;
			}
			if (Character.isLetter(c)) {
				int end = i;
				// Only letters are gathered, so "true1" yields the literal "true" followed by a
				// number.
				while (end < n && Character.isLetter(text.charAt(end))) {
					end++;
				}
				String word = text.substring(i, end);
				add(spans, i, end, isLiteral(word) ? Kind.LITERAL : Kind.PLAIN);
				i = end;
				continue;
			}
			if (isPunctuation(c)) {
				add(spans, i, i + 1, Kind.PUNCTUATION);
				i += 1;
				continue;
			}
			add(spans, i, i + 1, Kind.PLAIN);
			i += 1;
		}
		// The state returned is whether a block comment is still open, for the caller to pass into
		// the next line.
		return new Line(List.copyOf(spans), comment);
	}

	/** Append a span, coalescing with an adjacent span of the same kind. */
	private static void add(List<Span> spans, int start, int end, Kind kind) {
		// Empty ranges are dropped, which keeps every stored span at least one character long.
		if (end <= start) {
			return;
		}
		if (!spans.isEmpty()) {
			Span last = spans.getLast();
			// Merging needs touching ranges as well as equal kinds, so "[[" becomes one
			// punctuation span of length 2.
			if (last.kind() == kind && last.end() == start) {
				spans.set(spans.size() - 1, new Span(last.start(), end, kind));
				return;
			}
		}
		spans.add(new Span(start, end, kind));
	}

	/** The index one past the closing quote of the string opening at {@code start}. */
	private static int endOfString(String text, int start) {
		int i = start + 1;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (c == '\\') {
				// A backslash skips the next character, so an escaped quote never ends the string;
				// a trailing backslash can push i past n, and the loop still exits.
				i += 2;
				continue;
			}
			i += 1;
			if (c == '"') {
				return i;
			}
		}
		// An unterminated string runs to the end of the line and does not carry over to the next.
		return n;
	}

	/** Whether the next non-blank character after {@code from} is a colon — making the string a key. */
	private static boolean followedByColon(String text, int from) {
		for (int i = from; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ':') {
				return true;
			}
			if (!Character.isWhitespace(c)) {
				return false;
			}
		}
		return false;
	}

	private static boolean isNumberStart(String text, int i) {
		char c = text.charAt(i);
		if (Character.isDigit(c)) {
			return true;
		}
		// A sign counts only when a digit follows directly, so a lone "-" falls through to plain
		// text.
		return (c == '-' || c == '+') && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1));
	}

	private static int endOfNumber(String text, int start) {
		int i = start + 1;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			// A sign inside a number is accepted only right after an exponent marker, so "1e-5" is
			// one span while "1-5" splits at the minus.
			boolean sign = (c == '+' || c == '-') && (text.charAt(i - 1) == 'e' || text.charAt(i - 1) == 'E');
			if (Character.isDigit(c) || c == '.' || c == 'e' || c == 'E' || sign) {
				i += 1;
			} else {
				break;
			}
		}
		return i;
	}

	private static boolean isLiteral(String word) {
		return word.equals("true") || word.equals("false") || word.equals("null");
	}

	private static boolean isPunctuation(char c) {
		return c == '{' || c == '}' || c == '[' || c == ']' || c == ',' || c == ':';
	}
}
