package com.privavik.codetogether.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diff, match and patch, after Neil Fraser's diff-match-patch (Apache License 2.0), modified so
 * that matching and patching work on a {@link Text} (an editor document or buffer) instead of a
 * string: patch_apply and patch_apply_at edit the Text through replace, insert and delete, and
 * the Text commits the edits in {@link Text#finish}.
 * <p>
 * The patch text is the library's standard format ("@@ -1,3 +1,4 @@" headers and %-encoded
 * lines), so patches interoperate with the other clients' diff-match-patch. Other differences
 * from the library: match_main returns a {@link MatchResult} with the score of the match, and the
 * bitap matcher takes patterns of up to 64 characters (longer ones are matched by their head).
 */
public class DiffMatchPatch {

	/** Seconds to map a diff before giving up (0 for infinity). */
	private float Diff_Timeout = 1.0f;
	/** Cost of an empty edit operation in terms of edit characters. */
	private short Diff_EditCost = 4;
	/** At what point is no match declared (0.0 = perfection, 1.0 = very loose). */
	public float Match_Threshold = 0.5f;
	/**
	 * How far to search for a match (0 = exact location, 1000+ = broad match). A match this many
	 * characters away from the expected location adds 1.0 to the score (0.0 is a perfect match).
	 */
	public int Match_Distance = 1000;
	/**
	 * When deleting a large block of text (over ~64 characters), how close do the contents have to
	 * be to match the expected contents (0.0 = perfection, 1.0 = very loose).
	 */
	private float Patch_DeleteThreshold = 0.5f;
	/** Chunk size for context length. */
	private short Patch_Margin = 4;
	/** The number of bits in an int, as the library uses it for patch sizes. */
	private short Match_MaxBits = 32;
	/** The longest pattern the bitap matcher takes (bits in a long). */
	private static final int BITAP_MAX_BITS = 64;

	private static final Pattern BLANKLINEEND = Pattern.compile("\\n\\r?\\n\\Z", Pattern.DOTALL);
	private static final Pattern BLANKLINESTART = Pattern.compile("\\A\\r?\\n\\r?\\n", Pattern.DOTALL);
	/**
	 * Groups 2 and 4 are empty when the header omits a length.
	 */
	private static final Pattern PATCH_HEADER = Pattern.compile("^@@ -(\\d+),?(\\d*) \\+(\\d+),?(\\d*) @@$");

	/**
	 * The text a patch is matched against and applied to. Offsets include any padding set by
	 * {@link #addPadding(String)}: after it, offset 0 is the first padding character and the
	 * padding also follows the end of the text.
	 */
	public interface Text {
		/** Drops the edits made so far, going back to the text as it was. */
		void reset();

		/** Sets the padding (characters 1..4) seen before and after the text. */
		void addPadding(String padding);

		/** Commits the edits made so far and completes the future with the outcome. */
		void finish(CompletableFuture<DocumentTextWrapper.DoReplaceResult> appliedFuture);

		/**
		 * Replaces length characters at offset by text, where the replaced range and text may
		 * share context (and padding) at both ends; only the differing middle is changed.
		 */
		void replace(int offset, int length, String text);

		/** Replaces exactly length characters at offset (outside the padding) by text. */
		void replaceSansContext(int offset, int length, String text);

		void insert(int offset, String text);

		void delete(int offset, int length);

		char charAt(int offset);

		int indexOf(String pattern, int startAt);

		int lastIndexOf(String pattern, int startAt);

		String substring(int start, int end);

		int length();
	}

	/**
	 * The outcome of match_main: loc is -1 when nothing matched; score is 0.0 for an exact match
	 * at the expected location and grows with errors and distance (lower is better).
	 */
	public static class MatchResult {
		public int loc = -1;
		public double score = Double.MAX_VALUE;

		public MatchResult() {
		}

		MatchResult(int loc, double score) {
			this.loc = loc;
			this.score = score;
		}

		@Override
		public String toString() {
			return "MatchResult(" + loc + ", " + score + ")";
		}
	}

	/**
	 * The data structure representing a diff is a linked list of Diff objects:
	 * {Diff(Operation.DELETE, "Hello"), Diff(Operation.INSERT, "Goodbye"),
	 * Diff(Operation.EQUAL, " world.")} which means: delete "Hello", add "Goodbye" and keep
	 * " world."
	 */
	public enum Operation {
		DELETE, INSERT, EQUAL
	}

	// DIFF FUNCTIONS

	/**
	 * Finds the differences between two texts, with a line-level speedup for long texts.
	 */
	public LinkedList<Diff> diff_main(String text1, String text2) {
		// Diffs are built in ArrayLists for indexed edits and copied into a LinkedList for
		// callers.
		return new LinkedList<>(diffMain(text1, text2, true, deadline()));
	}

	private long deadline() {
		if (Diff_Timeout <= 0) {
			return Long.MAX_VALUE;
		}
		// The deadline is absolute wall-clock time in milliseconds; the default of 1.0 gives now +
		// 1000.
		return System.currentTimeMillis() + (long) (Diff_Timeout * 1000);
	}

	private ArrayList<Diff> diffMain(String text1, String text2, boolean checklines, long deadline) {
		if (text1 == null || text2 == null) {
			throw new IllegalArgumentException("Null inputs. (diff_main)");
		}

		ArrayList<Diff> diffs;
		// Two empty texts give an empty list rather than an empty EQUAL.
		if (text1.equals(text2)) {
			diffs = new ArrayList<>();
			if (text1.length() != 0) {
				diffs.add(new Diff(Operation.EQUAL, text1));
			}
			return diffs;
		}

		// Trim off common prefix (speedup).
		int commonlength = diff_commonPrefix(text1, text2);
		String commonprefix = text1.substring(0, commonlength);
		text1 = text1.substring(commonlength);
		text2 = text2.substring(commonlength);

		// Trim off common suffix (speedup).
		commonlength = diff_commonSuffix(text1, text2);
		// The suffix is measured on what remains after the prefix is removed, so the two cannot
		// overlap. For "abc" and "abxc", the prefix is "ab" and the suffix is "c".
		String commonsuffix = text1.substring(text1.length() - commonlength);
		text1 = text1.substring(0, text1.length() - commonlength);
		text2 = text2.substring(0, text2.length() - commonlength);

		// Compute the diff on the middle block.
		diffs = diff_compute(text1, text2, checklines, deadline);

		// Restore the prefix and suffix.
		if (commonprefix.length() != 0) {
			diffs.add(0, new Diff(Operation.EQUAL, commonprefix));
		}
		if (commonsuffix.length() != 0) {
			diffs.add(new Diff(Operation.EQUAL, commonsuffix));
		}

		// The restored prefix and suffix can border equalities from diff_compute. Merging joins
		// them and drops empty entries.
		diff_cleanupMerge(diffs);
		return diffs;
	}

	/**
	 * Finds the differences between two texts that have no common prefix or suffix.
	 */
	private ArrayList<Diff> diff_compute(String text1, String text2, boolean checklines, long deadline) {
		ArrayList<Diff> diffs = new ArrayList<>();

		if (text1.length() == 0) {
			// Just add some text (speedup).
			diffs.add(new Diff(Operation.INSERT, text2));
			return diffs;
		}

		if (text2.length() == 0) {
			// Just delete some text (speedup).
			diffs.add(new Diff(Operation.DELETE, text1));
			return diffs;
		}

		String longtext = text1.length() > text2.length() ? text1 : text2;
		String shorttext = text1.length() > text2.length() ? text2 : text1;
		int i = longtext.indexOf(shorttext);
		if (i != -1) {
			// Shorter text is inside the longer text (speedup).
			Operation op = (text1.length() > text2.length()) ? Operation.DELETE : Operation.INSERT;
			diffs.add(new Diff(op, longtext.substring(0, i)));
			diffs.add(new Diff(Operation.EQUAL, shorttext));
			diffs.add(new Diff(op, longtext.substring(i + shorttext.length())));
			return diffs;
		}

		if (shorttext.length() == 1) {
			// Single character string. After the previous speedup, the character can't be an
			// equality.
			diffs.add(new Diff(Operation.DELETE, text1));
			diffs.add(new Diff(Operation.INSERT, text2));
			return diffs;
		}

		// Check to see if the problem can be split in two.
		String[] hm = diff_halfMatch(text1, text2);
		if (hm != null) {
			// A half-match was found, sort out the return data.
			String text1_a = hm[0];
			String text1_b = hm[1];
			String text2_a = hm[2];
			String text2_b = hm[3];
			String mid_common = hm[4];
			// Send both pairs off for separate processing.
			ArrayList<Diff> diffs_a = diffMain(text1_a, text2_a, checklines, deadline);
			ArrayList<Diff> diffs_b = diffMain(text1_b, text2_b, checklines, deadline);
			// Merge the results.
			diffs = diffs_a;
			diffs.add(new Diff(Operation.EQUAL, mid_common));
			diffs.addAll(diffs_b);
			return diffs;
		}

		// Line mode requires both texts to exceed 100 characters. Inner calls pass checklines
		// false, so it is never nested.
		if (checklines && text1.length() > 100 && text2.length() > 100) {
			return diff_lineMode(text1, text2, deadline);
		}

		return diff_bisect(text1, text2, deadline);
	}

	/**
	 * Does a quick line-level diff on both texts, then rediffs the changed parts for greater
	 * accuracy. This speedup can produce non-minimal diffs.
	 */
	private ArrayList<Diff> diff_lineMode(String text1, String text2, long deadline) {
		// Scan the text on a line-by-line basis first.
		List<String> lineArray = new ArrayList<>();
		Map<String, Integer> lineHash = new HashMap<>();
		// "\x00" is a valid character, but various debuggers don't like it. So we'll insert a
		// junk entry to avoid generating a null character.
		lineArray.add("");
		// Allocate 2/3rds of the space for text1, the rest for text2.
		String chars1 = diff_linesToCharsMunge(text1, lineArray, lineHash, 40000);
		String chars2 = diff_linesToCharsMunge(text2, lineArray, lineHash, 65535);

		ArrayList<Diff> diffs = diffMain(chars1, chars2, false, deadline);

		// Convert the diff back to original text.
		diff_charsToLines(diffs, lineArray);
		// Eliminate freak matches (e.g. blank lines)
		diff_cleanupSemantic(diffs);

		// Rediff any replacement blocks, this time character-by-character.
		// Add a dummy entry at the end.
		diffs.add(new Diff(Operation.EQUAL, ""));
		int pointer = 0;
		int count_delete = 0;
		int count_insert = 0;
		StringBuilder text_delete = new StringBuilder();
		StringBuilder text_insert = new StringBuilder();
		while (pointer < diffs.size()) {
			Diff thisDiff = diffs.get(pointer);
			switch (thisDiff.operation) {
				case INSERT:
					count_insert++;
					text_insert.append(thisDiff.text);
					break;
				case DELETE:
					count_delete++;
					text_delete.append(thisDiff.text);
					break;
				case EQUAL:
					// Upon reaching an equality, check for prior redundancies.
					if (count_delete >= 1 && count_insert >= 1) {
						// Delete the offending records and add the merged ones.
						int start = pointer - count_delete - count_insert;
						// The run of deletes and inserts is replaced by a character diff of its
						// combined text. pointer then lands on the equality, which the pointer++
						// below steps over.
						diffs.subList(start, pointer).clear();
						pointer = start;
						ArrayList<Diff> subDiff = diffMain(text_delete.toString(), text_insert.toString(), false,
								deadline);
						diffs.addAll(pointer, subDiff);
						pointer += subDiff.size();
					}
					count_insert = 0;
					count_delete = 0;
					text_delete.setLength(0);
					text_insert.setLength(0);
					break;
			}
			pointer++;
		}
		diffs.remove(diffs.size() - 1); // Remove the dummy entry at the end.

		return diffs;
	}

	/**
	 * Finds the 'middle snake' of a diff, splits the problem in two and returns the recursively
	 * constructed diff. See Myers 1986 paper: An O(ND) Difference Algorithm and Its Variations.
	 */
	private ArrayList<Diff> diff_bisect(String text1, String text2, long deadline) {
		// Cache the text lengths to prevent multiple calls.
		int text1_length = text1.length();
		int text2_length = text2.length();
		// max_d is half the combined length, rounded up, and bounds the edit distance searched
		// from each end. For lengths 5 and 4, max_d = 5 and each V array has 10 slots indexed by k
		// + v_offset.
		int max_d = (text1_length + text2_length + 1) / 2;
		int v_offset = max_d;
		int v_length = 2 * max_d;
		int[] v1 = new int[v_length];
		int[] v2 = new int[v_length];
		for (int x = 0; x < v_length; x++) {
			v1[x] = -1;
			v2[x] = -1;
		}
		// This seed makes the d = 0 step read x = 0 on diagonal 0 through the k == -d branch.
		v1[v_offset + 1] = 0;
		v2[v_offset + 1] = 0;
		int delta = text1_length - text2_length;
		// If the total number of characters is odd, then the front path will collide with the
		// reverse path.
		boolean front = (delta % 2 != 0);
		// Offsets for start and end of k loop. Prevents mapping of space beyond the grid.
		int k1start = 0;
		int k1end = 0;
		int k2start = 0;
		int k2end = 0;
		for (int d = 0; d < max_d; d++) {
			// Bail out if deadline is reached.
			if (System.currentTimeMillis() > deadline) {
				break;
			}

			// Walk the front path one step.
			for (int k1 = -d + k1start; k1 <= d - k1end; k1 += 2) {
				int k1_offset = v_offset + k1;
				int x1;
				// The code moves down (keeps x) from diagonal k + 1 when that path is further
				// along, otherwise right (x + 1) from diagonal k - 1. At the diagonal edges only
				// one neighbour exists.
				if (k1 == -d || (k1 != d && v1[k1_offset - 1] < v1[k1_offset + 1])) {
					x1 = v1[k1_offset + 1];
				} else {
					x1 = v1[k1_offset - 1] + 1;
				}
				int y1 = x1 - k1;
				while (x1 < text1_length && y1 < text2_length && text1.charAt(x1) == text2.charAt(y1)) {
					x1++;
					y1++;
				}
				v1[k1_offset] = x1;
				if (x1 > text1_length) {
					// Ran off the right of the graph.
					k1end += 2;
				} else if (y1 > text2_length) {
					// Ran off the bottom of the graph.
					k1start += 2;
				} else if (front) {
					// Forward diagonal k1 corresponds to reverse diagonal delta - k1, because the
					// reverse path counts from the ends of both texts.
					int k2_offset = v_offset + delta - k1;
					if (k2_offset >= 0 && k2_offset < v_length && v2[k2_offset] != -1) {
						// Mirror x2 onto top-left coordinate system.
						int x2 = text1_length - v2[k2_offset];
						if (x1 >= x2) {
							// Overlap detected.
							return diff_bisectSplit(text1, text2, x1, y1, deadline);
						}
					}
				}
			}

			// Walk the reverse path one step.
			for (int k2 = -d + k2start; k2 <= d - k2end; k2 += 2) {
				int k2_offset = v_offset + k2;
				int x2;
				if (k2 == -d || (k2 != d && v2[k2_offset - 1] < v2[k2_offset + 1])) {
					x2 = v2[k2_offset + 1];
				} else {
					x2 = v2[k2_offset - 1] + 1;
				}
				int y2 = x2 - k2;
				while (x2 < text1_length && y2 < text2_length
						&& text1.charAt(text1_length - x2 - 1) == text2.charAt(text2_length - y2 - 1)) {
					x2++;
					y2++;
				}
				v2[k2_offset] = x2;
				if (x2 > text1_length) {
					// Ran off the left of the graph.
					k2end += 2;
				} else if (y2 > text2_length) {
					// Ran off the top of the graph.
					k2start += 2;
				} else if (!front) {
					int k1_offset = v_offset + delta - k2;
					if (k1_offset >= 0 && k1_offset < v_length && v1[k1_offset] != -1) {
						int x1 = v1[k1_offset];
						// This is y1 = x1 - k1, with k1 recovered as k1_offset - v_offset.
						int y1 = v_offset + x1 - k1_offset;
						// Mirror x2 onto top-left coordinate system.
						x2 = text1_length - x2;
						if (x1 >= x2) {
							// Overlap detected.
							return diff_bisectSplit(text1, text2, x1, y1, deadline);
						}
					}
				}
			}
		}
		// Diff took too long and hit the deadline or number of diffs equals number of characters,
		// no commonality at all.
		ArrayList<Diff> diffs = new ArrayList<>();
		diffs.add(new Diff(Operation.DELETE, text1));
		diffs.add(new Diff(Operation.INSERT, text2));
		return diffs;
	}

	/**
	 * Given the location of the 'middle snake', splits the diff in two parts and recurses.
	 */
	private ArrayList<Diff> diff_bisectSplit(String text1, String text2, int x, int y, long deadline) {
		String text1a = text1.substring(0, x);
		String text2a = text2.substring(0, y);
		String text1b = text1.substring(x);
		String text2b = text2.substring(y);

		// Compute both diffs serially.
		ArrayList<Diff> diffs = diffMain(text1a, text2a, false, deadline);
		ArrayList<Diff> diffsb = diffMain(text1b, text2b, false, deadline);

		diffs.addAll(diffsb);
		return diffs;
	}

	/**
	 * Splits a text into a list of strings and reduces the text to a string of hashes where each
	 * Unicode character represents one line.
	 */
	private String diff_linesToCharsMunge(String text, List<String> lineArray, Map<String, Integer> lineHash,
			int maxLines) {
		int lineStart = 0;
		int lineEnd = -1;
		String line;
		StringBuilder chars = new StringBuilder();
		// Walk the text, pulling out a substring for each line. text.split('\n') would would
		// temporarily double our memory footprint. Modifying text would create many large strings
		// to garbage collect.
		while (lineEnd < text.length() - 1) {
			lineEnd = text.indexOf('\n', lineStart);
			if (lineEnd == -1) {
				lineEnd = text.length() - 1;
			}
			line = text.substring(lineStart, lineEnd + 1);

			Integer known = lineHash.get(line);
			if (known != null) {
				chars.append((char) (int) known);
			} else {
				// Once the cap is reached, the rest of the text becomes one final "line", and
				// setting lineEnd to the end stops the loop.
				if (lineArray.size() == maxLines) {
					// Bail out at 65535 because char 65536 == char 0.
					line = text.substring(lineStart);
					lineEnd = text.length();
				}
				lineArray.add(line);
				lineHash.put(line, lineArray.size() - 1);
				chars.append((char) (lineArray.size() - 1));
			}
			lineStart = lineEnd + 1;
		}
		return chars.toString();
	}

	/**
	 * Rehydrates the text in a diff from a string of line hashes to real lines of text.
	 */
	private void diff_charsToLines(List<Diff> diffs, List<String> lineArray) {
		StringBuilder text;
		for (Diff diff : diffs) {
			text = new StringBuilder();
			for (int j = 0; j < diff.text.length(); j++) {
				// Each char is an index into lineArray.
				text.append(lineArray.get(diff.text.charAt(j)));
			}
			diff.text = text.toString();
		}
	}

	/**
	 * The number of characters common to the start of each string.
	 */
	private int diff_commonPrefix(String text1, String text2) {
		// Performance analysis: https://neil.fraser.name/news/2007/10/09/
		int n = Math.min(text1.length(), text2.length());
		for (int i = 0; i < n; i++) {
			if (text1.charAt(i) != text2.charAt(i)) {
				return i;
			}
		}
		return n;
	}

	/**
	 * The number of characters common to the end of each string.
	 */
	private int diff_commonSuffix(String text1, String text2) {
		int text1_length = text1.length();
		int text2_length = text2.length();
		int n = Math.min(text1_length, text2_length);
		for (int i = 1; i <= n; i++) {
			if (text1.charAt(text1_length - i) != text2.charAt(text2_length - i)) {
				return i - 1;
			}
		}
		return n;
	}

	/**
	 * The number of characters common to the end of the first string and the start of the
	 * second string.
	 */
	private int diff_commonOverlap(String text1, String text2) {
		// Cache the text lengths to prevent multiple calls.
		int text1_length = text1.length();
		int text2_length = text2.length();
		// Eliminate the null case.
		if (text1_length == 0 || text2_length == 0) {
			return 0;
		}
		// Truncate the longer string.
		if (text1_length > text2_length) {
			text1 = text1.substring(text1_length - text2_length);
		} else if (text1_length < text2_length) {
			text2 = text2.substring(0, text1_length);
		}
		int text_length = Math.min(text1_length, text2_length);
		// Quick check for the worst case.
		if (text1.equals(text2)) {
			return text_length;
		}

		// Start by looking for a single character match and increase length until no match is
		// found. Performance analysis: https://neil.fraser.name/news/2010/11/04/
		int best = 0;
		int length = 1;
		while (true) {
			// The pattern grows from the end of text1. Example: "abcxxx" and "xxxdef" grow "x",
			// "xx", "xxx", then "cxxx" is not found, so the result is 3.
			String pattern = text1.substring(text_length - length);
			int found = text2.indexOf(pattern);
			if (found == -1) {
				return best;
			}
			// When the suffix is found at found > 0, the length jumps by found, since no shorter
			// overlap can start before that point. The jump is confirmed by the equality check.
			length += found;
			if (found == 0 || text1.substring(text_length - length).equals(text2.substring(0, length))) {
				best = length;
				length++;
			}
		}
	}

	/**
	 * Do the two texts share a substring which is at least half the length of the longer text?
	 * This speedup can produce non-minimal diffs.
	 *
	 * @return five element String array, containing the prefix of text1, the suffix of text1,
	 *         the prefix of text2, the suffix of text2 and the common middle. Or null if there
	 *         was no match.
	 */
	private String[] diff_halfMatch(String text1, String text2) {
		// A half-match can give a non-minimal diff, so it is used only when a timeout makes speed
		// matter.
		if (Diff_Timeout <= 0) {
			// Don't risk returning a non-optimal diff if we have unlimited time.
			return null;
		}
		String longtext = text1.length() > text2.length() ? text1 : text2;
		String shorttext = text1.length() > text2.length() ? text2 : text1;
		// If the shorter text is under half the longer, they cannot share a substring of half the
		// longer's length.
		if (longtext.length() < 4 || shorttext.length() * 2 < longtext.length()) {
			return null; // Pointless.
		}

		// First check if the second quarter is the seed for a half-match.
		String[] hm1 = diff_halfMatchI(longtext, shorttext, (longtext.length() + 3) / 4);
		// Check again based on the third quarter.
		String[] hm2 = diff_halfMatchI(longtext, shorttext, (longtext.length() + 1) / 2);
		String[] hm;
		if (hm1 == null && hm2 == null) {
			return null;
		} else if (hm2 == null) {
			hm = hm1;
		} else if (hm1 == null) {
			hm = hm2;
		} else {
			// Both matched. Select the longest.
			hm = hm1[4].length() > hm2[4].length() ? hm1 : hm2;
		}

		// A half-match was found, sort out the return data.
		if (text1.length() > text2.length()) {
			return hm;
		} else {
			// diff_halfMatchI reports longtext first, so the pairs are swapped back when text2 was
			// the longer text.
			return new String[] { hm[2], hm[3], hm[0], hm[1], hm[4] };
		}
	}

	/**
	 * Does a substring of shorttext exist within longtext such that the substring is at least
	 * half the length of longtext?
	 *
	 * @param i
	 *            start index of quarter length substring within longtext
	 */
	private String[] diff_halfMatchI(String longtext, String shorttext, int i) {
		// Start with a 1/4 length substring at position i as a seed.
		String seed = longtext.substring(i, i + longtext.length() / 4);
		int j = -1;
		String best_common = "";
		String best_longtext_a = "", best_longtext_b = "";
		String best_shorttext_a = "", best_shorttext_b = "";
		// Every occurrence of the seed in shorttext is extended both ways, and the longest common
		// run is kept.
		while ((j = shorttext.indexOf(seed, j + 1)) != -1) {
			int prefixLength = diff_commonPrefix(longtext.substring(i), shorttext.substring(j));
			int suffixLength = diff_commonSuffix(longtext.substring(0, i), shorttext.substring(0, j));
			if (best_common.length() < suffixLength + prefixLength) {
				best_common = shorttext.substring(j - suffixLength, j) + shorttext.substring(j, j + prefixLength);
				best_longtext_a = longtext.substring(0, i - suffixLength);
				best_longtext_b = longtext.substring(i + prefixLength);
				best_shorttext_a = shorttext.substring(0, j - suffixLength);
				best_shorttext_b = shorttext.substring(j + prefixLength);
			}
		}
		if (best_common.length() * 2 >= longtext.length()) {
			return new String[] { best_longtext_a, best_longtext_b, best_shorttext_a, best_shorttext_b,
					best_common };
		} else {
			return null;
		}
	}

	/**
	 * Reduces the number of edits by eliminating semantically trivial equalities.
	 */
	private void diff_cleanupSemantic(ArrayList<Diff> diffs) {
		boolean changes = false;
		// Stack of indices where equalities are found.
		int[] equalities = new int[diffs.size()];
		int equalitiesLength = 0;
		// Always equal to diffs[equalities[equalitiesLength - 1]].text
		String lastEquality = null;
		int pointer = 0; // Index of current position.
		// Number of characters that changed prior to the equality.
		int length_insertions1 = 0;
		int length_deletions1 = 0;
		// Number of characters that changed after the equality.
		int length_insertions2 = 0;
		int length_deletions2 = 0;
		while (pointer < diffs.size()) {
			Diff thisDiff = diffs.get(pointer);
			if (thisDiff.operation == Operation.EQUAL) { // Equality found.
				if (equalitiesLength == equalities.length) {
					// The stack can outgrow its first size because each elimination adds one entry
					// to diffs.
					equalities = Arrays.copyOf(equalities, equalities.length * 2 + 1);
				}
				equalities[equalitiesLength++] = pointer;
				length_insertions1 = length_insertions2;
				length_deletions1 = length_deletions2;
				length_insertions2 = 0;
				length_deletions2 = 0;
				lastEquality = thisDiff.text;
			} else { // An insertion or deletion.
				if (thisDiff.operation == Operation.INSERT) {
					length_insertions2 += thisDiff.text.length();
				} else {
					length_deletions2 += thisDiff.text.length();
				}
				// Eliminate an equality that is smaller or equal to the edits on both sides of it.
				if (lastEquality != null
						&& (lastEquality.length() <= Math.max(length_insertions1, length_deletions1))
						&& (lastEquality.length() <= Math.max(length_insertions2, length_deletions2))) {
					int at = equalities[equalitiesLength - 1];
					// Duplicate record, the second copy turning into an insert.
					diffs.set(at, new Diff(Operation.INSERT, lastEquality));
					diffs.add(at, new Diff(Operation.DELETE, lastEquality));
					// Throw away the equality we just deleted.
					equalitiesLength--;
					// Throw away the previous equality (it needs to be reevaluated).
					if (equalitiesLength > 0) {
						equalitiesLength--;
					}
					// pointer goes back to the previous equality so it is rescanned; -1 makes the
					// pointer++ below restart at 0.
					pointer = equalitiesLength > 0 ? equalities[equalitiesLength - 1] : -1;
					length_insertions1 = 0; // Reset the counters.
					length_deletions1 = 0;
					length_insertions2 = 0;
					length_deletions2 = 0;
					lastEquality = null;
					changes = true;
				}
			}
			pointer++;
		}

		// Normalize the diff.
		if (changes) {
			diff_cleanupMerge(diffs);
		}
		diff_cleanupSemanticLossless(diffs);

		// Find any overlaps between deletions and insertions.
		// e.g: <del>abcxxx</del><ins>xxxdef</ins>
		// -> <del>abc</del>xxx<ins>def</ins>
		// e.g: <del>xxxabc</del><ins>defxxx</ins>
		// -> <ins>def</ins>xxx<del>abc</del>
		// Only extract an overlap if it is as big as the edit ahead or behind it.
		pointer = 1;
		while (pointer < diffs.size()) {
			Diff prevDiff = diffs.get(pointer - 1);
			Diff thisDiff = diffs.get(pointer);
			if (prevDiff.operation == Operation.DELETE && thisDiff.operation == Operation.INSERT) {
				String deletion = prevDiff.text;
				String insertion = thisDiff.text;
				int overlap_length1 = diff_commonOverlap(deletion, insertion);
				int overlap_length2 = diff_commonOverlap(insertion, deletion);
				if (overlap_length1 >= overlap_length2) {
					// An overlap is extracted only when it is at least half of either edit. For
					// <del>abcxxx</del><ins>xxxdef</ins>, the overlap is 3 of 6.
					if (overlap_length1 >= deletion.length() / 2.0 || overlap_length1 >= insertion.length() / 2.0) {
						// Overlap found. Insert an equality and trim the surrounding edits.
						diffs.add(pointer, new Diff(Operation.EQUAL, insertion.substring(0, overlap_length1)));
						prevDiff.text = deletion.substring(0, deletion.length() - overlap_length1);
						thisDiff.text = insertion.substring(overlap_length1);
						// The extra increment steps past the inserted equality; 790 then steps
						// past the edit pair.
						pointer++;
					}
				} else {
					if (overlap_length2 >= deletion.length() / 2.0 || overlap_length2 >= insertion.length() / 2.0) {
						// Reverse overlap found. Insert an equality and swap and trim the
						// surrounding edits.
						diffs.add(pointer, new Diff(Operation.EQUAL, deletion.substring(0, overlap_length2)));
						prevDiff.operation = Operation.INSERT;
						prevDiff.text = insertion.substring(0, insertion.length() - overlap_length2);
						thisDiff.operation = Operation.DELETE;
						thisDiff.text = deletion.substring(overlap_length2);
						pointer++;
					}
				}
				pointer++;
			}
			pointer++;
		}
	}

	/**
	 * Looks for single edits surrounded on both sides by equalities which can be shifted
	 * sideways to align the edit to a word boundary. e.g: The c<ins>at c</ins>ame. -> The
	 * <ins>cat </ins>came.
	 */
	private void diff_cleanupSemanticLossless(ArrayList<Diff> diffs) {
		int pointer = 1;
		// Intentionally ignore the first and last element (don't need checking).
		while (pointer < diffs.size() - 1) {
			Diff prevDiff = diffs.get(pointer - 1);
			Diff thisDiff = diffs.get(pointer);
			Diff nextDiff = diffs.get(pointer + 1);
			if (prevDiff.operation == Operation.EQUAL && nextDiff.operation == Operation.EQUAL) {
				// This is a single edit surrounded by equalities.
				String equality1 = prevDiff.text;
				String edit = thisDiff.text;
				String equality2 = nextDiff.text;

				// First, shift the edit as far left as possible.
				int commonOffset = diff_commonSuffix(equality1, edit);
				if (commonOffset != 0) {
					String commonString = edit.substring(edit.length() - commonOffset);
					equality1 = equality1.substring(0, equality1.length() - commonOffset);
					edit = commonString + edit.substring(0, edit.length() - commonOffset);
					equality2 = commonString + equality2;
				}

				// Second, step character by character right, looking for the best fit.
				String bestEquality1 = equality1;
				String bestEdit = edit;
				String bestEquality2 = equality2;
				int bestScore = diff_cleanupSemanticScore(equality1, edit) + diff_cleanupSemanticScore(edit, equality2);
				while (edit.length() != 0 && equality2.length() != 0 && edit.charAt(0) == equality2.charAt(0)) {
					equality1 += edit.charAt(0);
					edit = edit.substring(1) + equality2.charAt(0);
					equality2 = equality2.substring(1);
					int score = diff_cleanupSemanticScore(equality1, edit) + diff_cleanupSemanticScore(edit, equality2);
					// The >= encourages trailing rather than leading whitespace on edits.
					if (score >= bestScore) {
						bestScore = score;
						bestEquality1 = equality1;
						bestEdit = edit;
						bestEquality2 = equality2;
					}
				}

				if (!prevDiff.text.equals(bestEquality1)) {
					// We have an improvement, save it back to the diff.
					if (bestEquality1.length() != 0) {
						prevDiff.text = bestEquality1;
					} else {
						// An emptied equality is removed, and pointer shifts back so the indices
						// stay aligned.
						diffs.remove(pointer - 1);
						pointer--;
					}
					thisDiff.text = bestEdit;
					if (bestEquality2.length() != 0) {
						nextDiff.text = bestEquality2;
					} else {
						diffs.remove(pointer + 1);
						pointer--;
					}
				}
			}
			pointer++;
		}
	}

	/**
	 * Scores how well the internal boundary between two strings falls on logical boundaries,
	 * from 6 (best) to 0 (worst).
	 */
	private int diff_cleanupSemanticScore(String one, String two) {
		if (one.length() == 0 || two.length() == 0) {
			// Edges are the best.
			return 6;
		}

		// Each port of this function behaves slightly differently due to subtle differences in
		// each language's definition of things like 'whitespace'. Since this function's purpose
		// is largely cosmetic, the choice has been made to use each language's native features
		// rather than force total conformity.
		char char1 = one.charAt(one.length() - 1);
		char char2 = two.charAt(0);
		boolean nonAlphaNumeric1 = !Character.isLetterOrDigit(char1);
		boolean nonAlphaNumeric2 = !Character.isLetterOrDigit(char2);
		boolean whitespace1 = nonAlphaNumeric1 && Character.isWhitespace(char1);
		boolean whitespace2 = nonAlphaNumeric2 && Character.isWhitespace(char2);
		// A line break is a whitespace control character such as \n or \r.
		boolean lineBreak1 = whitespace1 && Character.getType(char1) == Character.CONTROL;
		boolean lineBreak2 = whitespace2 && Character.getType(char2) == Character.CONTROL;
		boolean blankLine1 = lineBreak1 && BLANKLINEEND.matcher(one).find();
		boolean blankLine2 = lineBreak2 && BLANKLINESTART.matcher(two).find();

		if (blankLine1 || blankLine2) {
			// Five points for blank lines.
			return 5;
		} else if (lineBreak1 || lineBreak2) {
			// Four points for line breaks.
			return 4;
		} else if (nonAlphaNumeric1 && !whitespace1 && whitespace2) {
			// Three points for end of sentences.
			return 3;
		} else if (whitespace1 || whitespace2) {
			// Two points for whitespace.
			return 2;
		} else if (nonAlphaNumeric1 || nonAlphaNumeric2) {
			// One point for non-alphanumeric.
			return 1;
		}
		return 0;
	}

	/**
	 * Reduces the number of edits by eliminating operationally trivial equalities.
	 */
	public void diff_cleanupEfficiency(LinkedList<Diff> diffs) {
		if (diffs.isEmpty()) {
			return;
		}
		// The cleanup edits by index, so it runs on an ArrayList copy, and the result replaces the
		// caller's list contents.
		ArrayList<Diff> list = new ArrayList<>(diffs);
		diff_cleanupEfficiency(list);
		diffs.clear();
		diffs.addAll(list);
	}

	private void diff_cleanupEfficiency(ArrayList<Diff> diffs) {
		boolean changes = false;
		// Stack of indices where equalities are found.
		int[] equalities = new int[diffs.size() + 1];
		int equalitiesLength = 0;
		// Always equal to equalities[equalitiesLength - 1].text
		String lastEquality = null;
		int pointer = 0; // Index of current position.
		// Is there an insertion operation before the last equality.
		boolean pre_ins = false;
		// Is there a deletion operation before the last equality.
		boolean pre_del = false;
		// Is there an insertion operation after the last equality.
		boolean post_ins = false;
		// Is there a deletion operation after the last equality.
		boolean post_del = false;
		while (pointer < diffs.size()) {
			Diff thisDiff = diffs.get(pointer);
			if (thisDiff.operation == Operation.EQUAL) { // Equality found.
				// Only an equality shorter than Diff_EditCost that follows an edit can be folded
				// into the edits. Any longer equality clears the stack.
				if (thisDiff.text.length() < Diff_EditCost && (post_ins || post_del)) {
					// Candidate found.
					if (equalitiesLength == equalities.length) {
						equalities = Arrays.copyOf(equalities, equalities.length * 2 + 1);
					}
					equalities[equalitiesLength++] = pointer;
					pre_ins = post_ins;
					pre_del = post_del;
					lastEquality = thisDiff.text;
				} else {
					// Not a candidate, and can never become one.
					equalitiesLength = 0;
					lastEquality = null;
				}
				post_ins = post_del = false;
			} else { // An insertion or deletion.
				if (thisDiff.operation == Operation.DELETE) {
					post_del = true;
				} else {
					post_ins = true;
				}
				/*
				 * Five types to be split: <ins>A</ins><del>B</del>XY<ins>C</ins><del>D</del>
				 * <ins>A</ins>X<ins>C</ins><del>D</del> <ins>A</ins><del>B</del>X<ins>C</ins>
				 * <ins>A</del>X<ins>C</ins><del>D</del> <ins>A</ins><del>B</del>X<del>C</del>
				 */
				if (lastEquality != null && ((pre_ins && pre_del && post_ins && post_del)
						|| ((lastEquality.length() < Diff_EditCost / 2)
								&& ((pre_ins ? 1 : 0) + (pre_del ? 1 : 0) + (post_ins ? 1 : 0) + (post_del ? 1 : 0)) == 3))) {
					int at = equalities[equalitiesLength - 1];
					// Duplicate record, the second copy turning into an insert.
					diffs.set(at, new Diff(Operation.INSERT, lastEquality));
					diffs.add(at, new Diff(Operation.DELETE, lastEquality));
					equalitiesLength--; // Throw away the equality we just deleted.
					lastEquality = null;
					// When both kinds of edit precede it, the merge cannot change earlier
					// decisions, so scanning continues forward without backtracking.
					if (pre_ins && pre_del) {
						// No changes made which could affect previous entry, keep going.
						post_ins = post_del = true;
						equalitiesLength = 0;
					} else {
						if (equalitiesLength > 0) {
							equalitiesLength--; // Throw away the previous equality.
						}
						pointer = equalitiesLength > 0 ? equalities[equalitiesLength - 1] : -1;
						post_ins = post_del = false;
					}
					changes = true;
				}
			}
			pointer++;
		}

		if (changes) {
			diff_cleanupMerge(diffs);
		}
	}

	/**
	 * Reorders and merges like edit sections. Merges equalities. Any edit section can move as
	 * long as it doesn't cross an equality.
	 */
	private void diff_cleanupMerge(ArrayList<Diff> diffs) {
		// The empty EQUAL flushes trailing edits. It is removed at 1072 only while still empty,
		// since a factored-out suffix may have been prepended to it.
		diffs.add(new Diff(Operation.EQUAL, "")); // Add a dummy entry at the end.
		int pointer = 0;
		int count_delete = 0;
		int count_insert = 0;
		String text_delete = "";
		String text_insert = "";
		int commonlength;
		while (pointer < diffs.size()) {
			Diff thisDiff = diffs.get(pointer);
			switch (thisDiff.operation) {
				case INSERT:
					count_insert++;
					text_insert += thisDiff.text;
					pointer++;
					break;
				case DELETE:
					count_delete++;
					text_delete += thisDiff.text;
					pointer++;
					break;
				case EQUAL:
					// Upon reaching an equality, check for prior redundancies.
					if (count_delete + count_insert > 1) {
						if (count_delete != 0 && count_insert != 0) {
							// Factor out any common prefixies.
							commonlength = diff_commonPrefix(text_insert, text_delete);
							if (commonlength != 0) {
								int before = pointer - count_delete - count_insert - 1;
								if (before >= 0 && diffs.get(before).operation == Operation.EQUAL) {
									diffs.get(before).text += text_insert.substring(0, commonlength);
								} else {
									// When no equality precedes the run, a new one is put at the
									// very front. This is valid only because such a run begins the
									// list; pointer++ accounts for the shift.
									diffs.add(0, new Diff(Operation.EQUAL, text_insert.substring(0, commonlength)));
									pointer++;
								}
								text_insert = text_insert.substring(commonlength);
								text_delete = text_delete.substring(commonlength);
							}
							// Factor out any common suffixies.
							commonlength = diff_commonSuffix(text_insert, text_delete);
							if (commonlength != 0) {
								// The common suffix of the insert and delete is moved into the
								// equality that ends the run.
								thisDiff.text = text_insert.substring(text_insert.length() - commonlength) + thisDiff.text;
								text_insert = text_insert.substring(0, text_insert.length() - commonlength);
								text_delete = text_delete.substring(0, text_delete.length() - commonlength);
							}
						}
						// Delete the offending records and add the merged ones.
						pointer -= count_delete + count_insert;
						diffs.subList(pointer, pointer + count_delete + count_insert).clear();
						if (text_delete.length() != 0) {
							diffs.add(pointer, new Diff(Operation.DELETE, text_delete));
							pointer++;
						}
						if (text_insert.length() != 0) {
							diffs.add(pointer, new Diff(Operation.INSERT, text_insert));
							pointer++;
						}
						pointer++;
					} else if (pointer != 0 && diffs.get(pointer - 1).operation == Operation.EQUAL) {
						// Merge this equality with the previous one.
						diffs.get(pointer - 1).text += thisDiff.text;
						diffs.remove(pointer);
					} else {
						pointer++;
					}
					count_insert = 0;
					count_delete = 0;
					text_delete = "";
					text_insert = "";
					break;
			}
		}
		if (diffs.get(diffs.size() - 1).text.length() == 0) {
			diffs.remove(diffs.size() - 1); // Remove the dummy entry at the end.
		}

		/*
		 * Second pass: look for single edits surrounded on both sides by equalities which can be
		 * shifted sideways to eliminate an equality. e.g: A<ins>BA</ins>C -> <ins>AB</ins>AC
		 */
		boolean changes = false;
		pointer = 1;
		// Intentionally ignore the first and last element (don't need checking).
		while (pointer < diffs.size() - 1) {
			Diff prevDiff = diffs.get(pointer - 1);
			Diff thisDiff = diffs.get(pointer);
			Diff nextDiff = diffs.get(pointer + 1);
			if (prevDiff.operation == Operation.EQUAL && nextDiff.operation == Operation.EQUAL) {
				// This is a single edit surrounded by equalities.
				if (thisDiff.text.endsWith(prevDiff.text)) {
					// Shift the edit over the previous equality.
					thisDiff.text = prevDiff.text
							+ thisDiff.text.substring(0, thisDiff.text.length() - prevDiff.text.length());
					nextDiff.text = prevDiff.text + nextDiff.text;
					diffs.remove(pointer - 1);
					changes = true;
				} else if (thisDiff.text.startsWith(nextDiff.text)) {
					// Shift the edit over the next equality.
					prevDiff.text += nextDiff.text;
					thisDiff.text = thisDiff.text.substring(nextDiff.text.length()) + nextDiff.text;
					diffs.remove(pointer + 1);
					changes = true;
				}
			}
			pointer++;
		}
		// If shifts were made, the diff needs reordering and another shift sweep.
		if (changes) {
			diff_cleanupMerge(diffs);
		}
	}

	/**
	 * loc is a location in text1, computes and returns the equivalent location in text2. e.g.
	 * "The cat" vs "The big cat", 1->1, 5->8
	 */
	private int diff_xIndex(List<Diff> diffs, int loc) {
		int chars1 = 0;
		int chars2 = 0;
		int last_chars1 = 0;
		int last_chars2 = 0;
		Diff lastDiff = null;
		for (Diff aDiff : diffs) {
			if (aDiff.operation != Operation.INSERT) {
				// Equality or deletion.
				chars1 += aDiff.text.length();
			}
			if (aDiff.operation != Operation.DELETE) {
				// Equality or insertion.
				chars2 += aDiff.text.length();
			}
			// On overshoot, lastDiff holds the diff containing loc.
			if (chars1 > loc) {
				// Overshot the location.
				lastDiff = aDiff;
				break;
			}
			last_chars1 = chars1;
			last_chars2 = chars2;
		}
		// A location inside deleted text maps to where the deletion was in text2.
		if (lastDiff != null && lastDiff.operation == Operation.DELETE) {
			// The location was deleted.
			return last_chars2;
		}
		// Add the remaining character length.
		return last_chars2 + (loc - last_chars1);
	}

	/**
	 * The source text (all equalities and deletions).
	 */
	public String diff_text1(List<Diff> diffs) {
		StringBuilder text = new StringBuilder();
		for (Diff aDiff : diffs) {
			if (aDiff.operation != Operation.INSERT) {
				text.append(aDiff.text);
			}
		}
		return text.toString();
	}

	/**
	 * The destination text (all equalities and insertions).
	 */
	private String diff_text2(List<Diff> diffs) {
		StringBuilder text = new StringBuilder();
		for (Diff aDiff : diffs) {
			if (aDiff.operation != Operation.DELETE) {
				text.append(aDiff.text);
			}
		}
		return text.toString();
	}

	/**
	 * The Levenshtein distance: the number of inserted, deleted or substituted characters.
	 */
	private int diff_levenshtein(List<Diff> diffs) {
		int levenshtein = 0;
		int insertions = 0;
		int deletions = 0;
		for (Diff aDiff : diffs) {
			switch (aDiff.operation) {
				case INSERT:
					insertions += aDiff.text.length();
					break;
				case DELETE:
					deletions += aDiff.text.length();
					break;
				case EQUAL:
					// A deletion and an insertion is one substitution.
					levenshtein += Math.max(insertions, deletions);
					insertions = 0;
					deletions = 0;
					break;
			}
		}
		levenshtein += Math.max(insertions, deletions);
		return levenshtein;
	}

	// MATCH FUNCTIONS

	/**
	 * Locates the best instance of pattern in text near loc. Returns a result with loc -1 if no
	 * match is found.
	 */
	public MatchResult match_main(Text text, String pattern, int loc) {
		// Check for null inputs.
		if (text == null || pattern == null) {
			throw new IllegalArgumentException("Null inputs. (match_main)");
		}

		int length = text.length();
		// loc is clamped to 0..length, so a stale expected location past the end is still searched
		// from the end.
		loc = Math.max(0, Math.min(loc, length));
		if (length == pattern.length() && text.substring(0, length).equals(pattern)) {
			// Shortcut (potentially not guaranteed by the algorithm)
			return new MatchResult(0, 0.0);
		} else if (length == 0) {
			// Nothing to match.
			return new MatchResult();
		} else if (loc + pattern.length() <= length && text.substring(loc, loc + pattern.length()).equals(pattern)) {
			// Perfect match at the perfect spot! (Includes case of null pattern)
			return new MatchResult(loc, 0.0);
		} else if (pattern.length() > BITAP_MAX_BITS) {
			// Too long for the bitap masks: locate the head of the pattern.
			return match_bitap(text, pattern.substring(0, BITAP_MAX_BITS), loc);
		} else {
			// Do a fuzzy compare.
			return match_bitap(text, pattern, loc);
		}
	}

	/**
	 * Locates the best instance of pattern in text near loc using the Bitap algorithm.
	 */
	private MatchResult match_bitap(Text text, String pattern, int loc) {
		// Initialise the alphabet.
		Map<Character, Long> s = match_alphabet(pattern);

		// Highest score beyond which we give up.
		double score_threshold = Match_Threshold;
		// Is there a nearby exact match? (speedup)
		int best_loc = indexOf(text, pattern, loc);
		if (best_loc != -1) {
			// A nearby exact match caps the threshold, so the bitap search only looks for
			// something at least as good.
			score_threshold = Math.min(match_bitapScore(0, best_loc, loc, pattern), score_threshold);
			// What about in the other direction? (speedup)
			best_loc = lastIndexOf(text, pattern, loc + pattern.length());
			if (best_loc != -1) {
				score_threshold = Math.min(match_bitapScore(0, best_loc, loc, pattern), score_threshold);
			}
		}

		// Initialise the bit arrays.
		long matchmask = 1L << (pattern.length() - 1);
		best_loc = -1;
		double best_score = Double.MAX_VALUE;

		int bin_min, bin_mid;
		int textLength = text.length();
		int bin_max = pattern.length() + textLength;
		// Empty initialization added to appease Java compiler.
		long[] last_rd = new long[0];
		for (int d = 0; d < pattern.length(); d++) {
			// Scan for the best match; each iteration allows for one more error. Run a binary
			// search to determine how far from 'loc' we can stray at this error level.
			bin_min = 0;
			bin_mid = bin_max;
			// This binary search finds how far from loc a match with d errors can lie while its
			// score stays within score_threshold. That distance bounds the scan window.
			while (bin_min < bin_mid) {
				if (match_bitapScore(d, loc + bin_mid, loc, pattern) <= score_threshold) {
					bin_min = bin_mid;
				} else {
					bin_max = bin_mid;
				}
				bin_mid = (bin_max - bin_min) / 2 + bin_min;
			}
			// Use the result from this iteration as the maximum for the next.
			bin_max = bin_mid;
			// j is 1-based here: rd[j] covers text index j - 1, and j never goes below 1.
			int start = Math.max(1, loc - bin_mid + 1);
			int finish = Math.min(loc + bin_mid, textLength) + pattern.length();

			long[] rd = new long[finish + 2];
			// The sentinel has the low d bits set, so a match may begin with up to d errors before
			// the first text character scanned.
			rd[finish + 1] = (1L << d) - 1;
			for (int j = finish; j >= start; j--) {
				long charMatch;
				// Positions past the end of the text match no character.
				if (textLength <= j - 1) {
					// Out of range.
					charMatch = 0;
				} else {
					Long mask = s.get(text.charAt(j - 1));
					charMatch = mask != null ? mask : 0;
				}
				if (d == 0) {
					// First pass: exact match.
					rd[j] = ((rd[j + 1] << 1) | 1) & charMatch;
				} else {
					// Subsequent passes: fuzzy match.
					rd[j] = (((rd[j + 1] << 1) | 1) & charMatch) | (((last_rd[j + 1] | last_rd[j]) << 1) | 1)
							| last_rd[j + 1];
				}
				if ((rd[j] & matchmask) != 0) {
					double score = match_bitapScore(d, j - 1, loc, pattern);
					// This match will almost certainly be better than any existing match. But
					// check anyway.
					if (score <= score_threshold) {
						// Told you so.
						score_threshold = score;
						best_loc = j - 1;
						best_score = score;
						// A match to the right of loc narrows the window on the left to the same
						// distance. A match at or left of loc cannot be beaten further left,
						// because the scan runs right to left.
						if (best_loc > loc) {
							// When passing loc, don't exceed our current distance from loc.
							start = Math.max(1, 2 * loc - best_loc);
						} else {
							// Already passed loc, downhill from here on in.
							break;
						}
					}
				}
			}
			// Even a match exactly at loc with d + 1 errors would score worse than the best so
			// far, so no higher error level can improve it.
			if (match_bitapScore(d + 1, loc, loc, pattern) > score_threshold) {
				// No hope for a (better) match at greater error levels.
				break;
			}
			last_rd = rd;
		}
		return best_loc == -1 ? new MatchResult() : new MatchResult(best_loc, best_score);
	}

	/**
	 * The score for a match with e errors and x location.
	 */
	private double match_bitapScore(int e, int x, int loc, String pattern) {
		// Example: with 1 error in a 4-character pattern, 100 characters from loc and
		// Match_Distance 1000, the score is 0.25 + 0.1 = 0.35.
		float accuracy = (float) e / pattern.length();
		int proximity = Math.abs(loc - x);
		if (Match_Distance == 0) {
			// Dodge divide by zero error.
			return proximity == 0 ? accuracy : 1.0;
		}
		return accuracy + (proximity / (float) Match_Distance);
	}

	/**
	 * Initialises the alphabet for the Bitap algorithm.
	 */
	private Map<Character, Long> match_alphabet(String pattern) {
		Map<Character, Long> s = new HashMap<>();
		char[] char_pattern = pattern.toCharArray();
		// Each character's mask has a bit for every position where it occurs in the pattern,
		// counted from the high end. For example, "abc" gives a=4, b=2, c=1. A long holds patterns
		// of up to 64 characters.
		for (char c : char_pattern) {
			s.put(c, 0L);
		}
		int i = 0;
		for (char c : char_pattern) {
			s.put(c, s.get(c) | (1L << (pattern.length() - i - 1)));
			i++;
		}
		return s;
	}

	/**
	 * Text.indexOf, accepting only a real occurrence at or after from (the wrappers answer
	 * "not found" with an offset when padded).
	 */
	private static int indexOf(Text text, String pattern, int from) {
		int found;
		try {
			found = text.indexOf(pattern, from);
		} catch (RuntimeException e) {
			return -1;
		}
		// isAt rejects any returned offset that is out of range or whose characters differ from
		// the pattern. An exception from the Text counts as not found.
		return isAt(text, pattern, found) && found >= from ? found : -1;
	}

	/**
	 * Text.lastIndexOf, accepting only a real occurrence starting at or before from.
	 */
	private static int lastIndexOf(Text text, String pattern, int from) {
		int found;
		try {
			found = text.lastIndexOf(pattern, from);
		} catch (RuntimeException e) {
			return -1;
		}
		return isAt(text, pattern, found) && found <= from ? found : -1;
	}

	private static boolean isAt(Text text, String pattern, int offset) {
		if (offset < 0 || offset + pattern.length() > text.length()) {
			return false;
		}
		try {
			return text.substring(offset, offset + pattern.length()).equals(pattern);
		} catch (RuntimeException e) {
			return false;
		}
	}

	// PATCH FUNCTIONS

	/**
	 * Increases the context until it is unique, but doesn't let the pattern expand beyond
	 * Match_MaxBits.
	 */
	private void patch_addContext(Patch patch, String text) {
		if (text.length() == 0) {
			return;
		}
		// The pattern is taken from prepatch_text at start2, the patch's offset in that text.
		String pattern = text.substring(patch.start2, patch.start2 + patch.length1);
		int padding = 0;

		// Look for the first and last matches of pattern in text. If two different matches are
		// found, increase the pattern length.
		while (text.indexOf(pattern) != text.lastIndexOf(pattern)
				&& pattern.length() < Match_MaxBits - Patch_Margin - Patch_Margin) {
			padding += Patch_Margin;
			pattern = text.substring(Math.max(0, patch.start2 - padding),
					Math.min(text.length(), patch.start2 + patch.length1 + padding));
		}
		// Add one chunk for good luck.
		padding += Patch_Margin;

		// Add the prefix.
		String prefix = text.substring(Math.max(0, patch.start2 - padding), patch.start2);
		if (prefix.length() != 0) {
			patch.diffs.addFirst(new Diff(Operation.EQUAL, prefix));
		}
		// Add the suffix.
		String suffix = text.substring(patch.start2 + patch.length1,
				Math.min(text.length(), patch.start2 + patch.length1 + padding));
		if (suffix.length() != 0) {
			patch.diffs.addLast(new Diff(Operation.EQUAL, suffix));
		}

		// Roll back the start points.
		patch.start1 -= prefix.length();
		patch.start2 -= prefix.length();
		// Extend the lengths.
		patch.length1 += prefix.length() + suffix.length();
		patch.length2 += prefix.length() + suffix.length();
	}

	/**
	 * Computes a list of patches to turn text1 into text2, where text1 is computed from the
	 * diffs (all equalities and deletions).
	 */
	public LinkedList<Patch> patch_make(LinkedList<Diff> diffs) {
		if (diffs == null) {
			throw new IllegalArgumentException("Null inputs. (patch_make)");
		}
		String text1 = diff_text1(diffs);

		LinkedList<Patch> patches = new LinkedList<>();
		if (diffs.isEmpty()) {
			return patches; // Get rid of the null case.
		}
		Patch patch = new Patch();
		int char_count1 = 0; // Number of characters into the text1 string.
		int char_count2 = 0; // Number of characters into the text2 string.
		// Start with text1 (prepatch_text) and apply the diffs until we arrive at text2
		// (postpatch_text). We recreate the patches one by one to determine context info.
		String prepatch_text = text1;
		StringBuilder postpatch_text = new StringBuilder(text1);
		Diff lastDiff = diffs.getLast();
		for (Diff aDiff : diffs) {
			if (patch.diffs.isEmpty() && aDiff.operation != Operation.EQUAL) {
				// A new patch starts here.
				patch.start1 = char_count1;
				patch.start2 = char_count2;
			}

			switch (aDiff.operation) {
				case INSERT:
					patch.diffs.add(aDiff);
					patch.length2 += aDiff.text.length();
					postpatch_text.insert(char_count2, aDiff.text);
					break;
				case DELETE:
					patch.length1 += aDiff.text.length();
					patch.diffs.add(aDiff);
					postpatch_text.delete(char_count2, char_count2 + aDiff.text.length());
					break;
				case EQUAL:
					// An equality of up to 2 * Patch_Margin (8 by default) stays inside the open
					// patch. The last diff is never absorbed, so a trailing equality is left to
					// patch_addContext.
					if (aDiff.text.length() <= 2 * Patch_Margin && !patch.diffs.isEmpty() && aDiff != lastDiff) {
						// Small equality inside a patch.
						patch.diffs.add(aDiff);
						patch.length1 += aDiff.text.length();
						patch.length2 += aDiff.text.length();
					}

					// An equality of exactly 2 * Patch_Margin is both kept in the patch above and
					// closes it.
					if (aDiff.text.length() >= 2 * Patch_Margin && !patch.diffs.isEmpty()) {
						// Time for a new patch.
						patch_addContext(patch, prepatch_text);
						patches.add(patch);
						patch = new Patch();
						// Unlike Unidiff, our patch lists have a rolling context.
						// https://github.com/google/diff-match-patch/wiki/Unidiff
						// Update prepatch text & pos to reflect the application of the just
						// completed patch.
						prepatch_text = postpatch_text.toString();
						char_count1 = char_count2;
					}
					break;
			}

			// Update the current character count.
			if (aDiff.operation != Operation.INSERT) {
				char_count1 += aDiff.text.length();
			}
			if (aDiff.operation != Operation.DELETE) {
				char_count2 += aDiff.text.length();
			}
		}
		// Pick up the leftover patch if not empty.
		if (!patch.diffs.isEmpty()) {
			patch_addContext(patch, prepatch_text);
			patches.add(patch);
		}

		return patches;
	}

	/**
	 * Given an array of patches, returns another array that is identical (diffs copied too).
	 */
	public LinkedList<Patch> patch_deepCopy(LinkedList<Patch> patches) {
		LinkedList<Patch> patchesCopy = new LinkedList<>();
		for (Patch aPatch : patches) {
			Patch patchCopy = new Patch();
			for (Diff aDiff : aPatch.diffs) {
				Diff diffCopy = new Diff(aDiff.operation, aDiff.text);
				patchCopy.diffs.add(diffCopy);
			}
			patchCopy.start1 = aPatch.start1;
			patchCopy.start2 = aPatch.start2;
			patchCopy.length1 = aPatch.length1;
			patchCopy.length2 = aPatch.length2;
			patchCopy.start1Unix = aPatch.start1Unix;
			patchCopy.start2Unix = aPatch.start2Unix;
			patchesCopy.add(patchCopy);
		}
		return patchesCopy;
	}

	/**
	 * Applies the patches to the text: pads the text ({@link Text#addPadding}), then matches each
	 * patch near its expected location and edits the text through {@link Text#replace},
	 * {@link Text#insert} and {@link Text#delete}. The given patches are left unchanged.
	 *
	 * @return one flag per applied patch (after splitting large ones), true if it applied
	 */
	public boolean[] patch_apply(LinkedList<Patch> patches, Text text) {
		if (patches.isEmpty()) {
			return new boolean[0];
		}

		// Deep copy the patches so that no changes are made to originals.
		patches = patch_deepCopy(patches);

		// The patches and the Text get the same padding, so offsets and match results agree.
		// Padding lets a patch at the very start or end of the text still carry context.
		String nullPadding = patch_addPadding(patches);
		text.addPadding(nullPadding);
		// Splitting runs after padding, so the pieces inherit padded offsets. It also means one
		// input patch can yield several entries in the result array.
		patch_splitMax(patches);

		int x = 0;
		// delta keeps track of the offset between the expected and actual location of the
		// previous patch. If there are patches expected at positions 10 and 20, but the first
		// patch was found at 12, delta is 2 and the second patch has an effective expected
		// position of 22.
		int delta = 0;
		boolean[] results = new boolean[patches.size()];
		for (Patch aPatch : patches) {
			int expected_loc = aPatch.start2 + delta;
			String text1 = diff_text1(aPatch.diffs);
			int start_loc;
			int end_loc = -1;
			// Only text1 longer than Match_MaxBits reaches here. Its head and tail are matched
			// separately, and the tail must start after the head or the patch is dropped.
			if (text1.length() > Match_MaxBits) {
				// patch_splitMax will only provide an oversized pattern in the case of a monster
				// delete.
				start_loc = match_main(text, text1.substring(0, Match_MaxBits), expected_loc).loc;
				if (start_loc != -1) {
					end_loc = match_main(text, text1.substring(text1.length() - Match_MaxBits),
							expected_loc + text1.length() - Match_MaxBits).loc;
					if (end_loc == -1 || start_loc >= end_loc) {
						// Can't find valid trailing context. Drop this patch.
						start_loc = -1;
					}
				}
			} else {
				start_loc = match_main(text, text1, expected_loc).loc;
			}
			if (start_loc == -1) {
				// No match found. :(
				results[x] = false;
				// Subtract the delta for this failed patch from subsequent patches.
				delta -= aPatch.length2 - aPatch.length1;
			} else {
				// Found a match. :)
				delta = start_loc - expected_loc;
				results[x] = applyAt(aPatch, text1, text, start_loc, end_loc);
			}
			x++;
		}
		return results;
	}

	/**
	 * Applies one patch to the text at start_loc, where the caller found it (for instance with
	 * match_main on the same text). No padding is added: start_loc is in the text's current
	 * coordinates.
	 *
	 * @return true if the patch applied
	 */
	public boolean patch_apply_at(Patch patch, Text text, int start_loc) {
		if (start_loc < 0 || start_loc > text.length()) {
			return false;
		}
		return applyAt(patch, diff_text1(patch.diffs), text, start_loc, -1);
	}

	/**
	 * Applies a patch whose source text1 was matched at start_loc (and, for a monster delete,
	 * whose tail was matched at end_loc, else -1).
	 */
	private boolean applyAt(Patch aPatch, String text1, Text text, int start_loc, int end_loc) {
		String text2;
		if (end_loc == -1) {
			// The compared span is clipped at the end of the text, so a match near the end yields
			// a shorter text2 and falls through to the imperfect path.
			text2 = text.substring(start_loc, Math.min(start_loc + text1.length(), text.length()));
		} else {
			// For a split match, the compared span runs from the head to the end of the tail match
			// (end_loc + Match_MaxBits), clipped to the text.
			text2 = text.substring(start_loc, Math.min(end_loc + Match_MaxBits, text.length()));
		}
		if (text1.equals(text2)) {
			// Perfect match, just shove the replacement text in.
			text.replace(start_loc, text1.length(), diff_text2(aPatch.diffs));
			return true;
		}

		// Imperfect match. Run a diff to get a framework of equivalent indices.
		ArrayList<Diff> diffs = diffMain(text1, text2, false, deadline());
		// The Levenshtein check applies only to patches longer than Match_MaxBits, whose middle
		// was never matched. For example, a 100-character text1 with distance 60 gives 0.6 > 0.5,
		// so the patch is refused.
		if (text1.length() > Match_MaxBits && diff_levenshtein(diffs) / (float) text1.length() > Patch_DeleteThreshold) {
			// The end points match, but the content is unacceptably bad.
			return false;
		}
		diff_cleanupSemanticLossless(diffs);
		int index1 = 0;
		// index1 advances over equalities and insertions but not deletions, so it tracks the
		// position reached after this patch's earlier edits. diff_xIndex then maps it into the
		// matched text.
		for (Diff aDiff : aPatch.diffs) {
			if (aDiff.operation != Operation.EQUAL) {
				int index2 = diff_xIndex(diffs, index1);
				if (aDiff.operation == Operation.INSERT) {
					// Insertion
					text.insert(start_loc + index2, aDiff.text);
				} else if (aDiff.operation == Operation.DELETE) {
					// Deletion
					int end = diff_xIndex(diffs, index1 + aDiff.text.length());
					// A deletion whose text maps to an empty range in the matched text is skipped.
					if (end > index2) {
						text.delete(start_loc + index2, end - index2);
					}
				}
			}
			if (aDiff.operation != Operation.DELETE) {
				index1 += aDiff.text.length();
			}
		}
		return true;
	}

	/**
	 * Adds some padding on text start and end so that edges can match something. Intended to be
	 * called only from within patch_apply.
	 *
	 * @return the padding string added to each side
	 */
	private String patch_addPadding(LinkedList<Patch> patches) {
		short paddingLength = Patch_Margin;
		StringBuilder padding = new StringBuilder();
		// The padding is the characters with codes 1 through Patch_Margin. Text.addPadding places
		// the same string before and after the text.
		for (short x = 1; x <= paddingLength; x++) {
			padding.append((char) x);
		}
		String nullPadding = padding.toString();

		// Bump all the patches forward.
		for (Patch aPatch : patches) {
			aPatch.start1 += paddingLength;
			aPatch.start2 += paddingLength;
		}

		// Add some padding on start of first diff.
		Patch patch = patches.getFirst();
		LinkedList<Diff> diffs = patch.diffs;
		if (diffs.isEmpty() || diffs.getFirst().operation != Operation.EQUAL) {
			// Add nullPadding equality.
			diffs.addFirst(new Diff(Operation.EQUAL, nullPadding));
			patch.start1 -= paddingLength; // Should be 0.
			patch.start2 -= paddingLength; // Should be 0.
			patch.length1 += paddingLength;
			patch.length2 += paddingLength;
		} else if (paddingLength > diffs.getFirst().text.length()) {
			// Grow first equality.
			Diff firstDiff = diffs.getFirst();
			int extraLength = paddingLength - firstDiff.text.length();
			// A short first equality gets the padding's tail prepended, so its characters still
			// sit right before the text. For example, "ab" gains the last 2 padding characters.
			firstDiff.text = nullPadding.substring(firstDiff.text.length()) + firstDiff.text;
			patch.start1 -= extraLength;
			patch.start2 -= extraLength;
			patch.length1 += extraLength;
			patch.length2 += extraLength;
		}

		// Add some padding on end of last diff.
		patch = patches.getLast();
		diffs = patch.diffs;
		if (diffs.isEmpty() || diffs.getLast().operation != Operation.EQUAL) {
			// Add nullPadding equality.
			diffs.addLast(new Diff(Operation.EQUAL, nullPadding));
			patch.length1 += paddingLength;
			patch.length2 += paddingLength;
		} else if (paddingLength > diffs.getLast().text.length()) {
			// Grow last equality.
			Diff lastDiff = diffs.getLast();
			int extraLength = paddingLength - lastDiff.text.length();
			// A short last equality gets the padding's head appended, because the padding begins
			// right after the text.
			lastDiff.text += nullPadding.substring(0, extraLength);
			patch.length1 += extraLength;
			patch.length2 += extraLength;
		}

		return nullPadding;
	}

	/**
	 * Looks through the patches and breaks up any which are longer than the maximum limit of
	 * the match algorithm. Intended to be called only from within patch_apply.
	 */
	private void patch_splitMax(LinkedList<Patch> patches) {
		short patch_size = Match_MaxBits;
		ListIterator<Patch> pointer = patches.listIterator();
		Patch bigpatch = pointer.hasNext() ? pointer.next() : null;
		while (bigpatch != null) {
			if (bigpatch.length1 <= Match_MaxBits) {
				bigpatch = pointer.hasNext() ? pointer.next() : null;
				continue;
			}
			// Remove the big old patch.
			pointer.remove();
			int start1 = bigpatch.start1;
			int start2 = bigpatch.start2;
			String precontext = "";
			while (!bigpatch.diffs.isEmpty()) {
				// Create one of several smaller patches.
				Patch patch = new Patch();
				boolean empty = true;
				patch.start1 = start1 - precontext.length();
				patch.start2 = start2 - precontext.length();
				if (precontext.length() != 0) {
					patch.length1 = patch.length2 = precontext.length();
					patch.diffs.add(new Diff(Operation.EQUAL, precontext));
				}
				// The limit stops at patch_size - Patch_Margin (28 by default), so adding up to
				// Patch_Margin of postcontext keeps length1 within Match_MaxBits.
				while (!bigpatch.diffs.isEmpty() && patch.length1 < patch_size - Patch_Margin) {
					Operation diff_type = bigpatch.diffs.getFirst().operation;
					String diff_text = bigpatch.diffs.getFirst().text;
					if (diff_type == Operation.INSERT) {
						// Insertions are harmless.
						patch.length2 += diff_text.length();
						start2 += diff_text.length();
						patch.diffs.addLast(bigpatch.diffs.removeFirst());
						empty = false;
					} else if (diff_type == Operation.DELETE && patch.diffs.size() == 1
							&& patch.diffs.getFirst().operation == Operation.EQUAL
							&& diff_text.length() > 2 * patch_size) {
						// This is a large deletion. Let it pass in one chunk.
						patch.length1 += diff_text.length();
						start1 += diff_text.length();
						empty = false;
						patch.diffs.add(new Diff(diff_type, diff_text));
						bigpatch.diffs.removeFirst();
					} else {
						// Deletion or equality. Only take as much as we can stomach.
						diff_text = diff_text.substring(0,
								Math.min(diff_text.length(), patch_size - patch.length1 - Patch_Margin));
						patch.length1 += diff_text.length();
						start1 += diff_text.length();
						if (diff_type == Operation.EQUAL) {
							patch.length2 += diff_text.length();
							start2 += diff_text.length();
						} else {
							empty = false;
						}
						patch.diffs.add(new Diff(diff_type, diff_text));
						if (diff_text.equals(bigpatch.diffs.getFirst().text)) {
							bigpatch.diffs.removeFirst();
						} else {
							bigpatch.diffs.getFirst().text = bigpatch.diffs.getFirst().text.substring(diff_text.length());
						}
					}
				}
				// Compute the head context for the next patch.
				precontext = diff_text2(patch.diffs);
				precontext = precontext.substring(Math.max(0, precontext.length() - Patch_Margin));
				// Append the end context for this patch.
				String postcontext;
				String remaining = diff_text1(bigpatch.diffs);
				if (remaining.length() > Patch_Margin) {
					postcontext = remaining.substring(0, Patch_Margin);
				} else {
					postcontext = remaining;
				}
				if (postcontext.length() != 0) {
					patch.length1 += postcontext.length();
					patch.length2 += postcontext.length();
					if (!patch.diffs.isEmpty() && patch.diffs.getLast().operation == Operation.EQUAL) {
						patch.diffs.getLast().text += postcontext;
					} else {
						patch.diffs.add(new Diff(Operation.EQUAL, postcontext));
					}
				}
				// A piece that holds only context is discarded.
				if (!empty) {
					// ListIterator.add inserts before the iterator's next element, so the pieces
					// keep their order and are not revisited by the loop.
					pointer.add(patch);
				}
			}
			bigpatch = pointer.hasNext() ? pointer.next() : null;
		}
	}

	/**
	 * The patches as text (the standard patch text, one "@@ ... @@" block per patch).
	 */
	public String patch_toText(List<Patch> patches) {
		StringBuilder text = new StringBuilder();
		for (Patch aPatch : patches) {
			text.append(aPatch);
		}
		return text.toString();
	}

	/**
	 * Parses a textual representation of patches. start1Unix and start2Unix stay null: the
	 * patch text does not carry them.
	 *
	 * @throws IllegalArgumentException
	 *             if the text is invalid
	 */
	public LinkedList<Patch> patch_fromText(String textline) throws IllegalArgumentException {
		LinkedList<Patch> patches = new LinkedList<>();
		if (textline == null || textline.length() == 0) {
			return patches;
		}
		// String.split drops trailing empty strings, so a final newline yields no blank entry.
		String[] text = textline.split("\n");
		int textPointer = 0;
		while (textPointer < text.length) {
			Matcher m = PATCH_HEADER.matcher(text[textPointer]);
			if (!m.matches()) {
				throw new IllegalArgumentException("Invalid patch string: " + text[textPointer]);
			}
			Patch patch = new Patch();
			patches.add(patch);
			patch.start1 = Integer.parseInt(m.group(1));
			// A header without a length means length 1 at a 1-based start. ",0" means an empty
			// range whose start is printed unconverted, so it is kept as is. This mirrors
			// Patch.toString.
			if (m.group(2).length() == 0) {
				patch.start1--;
				patch.length1 = 1;
			} else if (m.group(2).equals("0")) {
				patch.length1 = 0;
			} else {
				patch.start1--;
				patch.length1 = Integer.parseInt(m.group(2));
			}

			patch.start2 = Integer.parseInt(m.group(3));
			if (m.group(4).length() == 0) {
				patch.start2--;
				patch.length2 = 1;
			} else if (m.group(4).equals("0")) {
				patch.length2 = 0;
			} else {
				patch.start2--;
				patch.length2 = Integer.parseInt(m.group(4));
			}
			textPointer++;

			while (textPointer < text.length) {
				String current = text[textPointer];
				if (current.length() == 0) {
					// Blank line? Whatever.
					textPointer++;
					continue;
				}
				char sign = current.charAt(0);
				if (sign == '@') {
					// Start of next patch.
					break;
				}
				String line = current.substring(1);
				// URLDecoder turns '+' into a space, so a literal '+' is re-escaped first. The
				// encoder's spaces arrive as plain spaces.
				line = line.replace("+", "%2B"); // decode would change all "+" to " "
				try {
					line = URLDecoder.decode(line, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Not likely on modern system.
					throw new Error("This system does not support UTF-8.", e);
				} catch (IllegalArgumentException e) {
					// Malformed URI sequence.
					throw new IllegalArgumentException("Illegal escape in patch_fromText: " + line, e);
				}
				if (sign == '-') {
					// Deletion.
					patch.diffs.add(new Diff(Operation.DELETE, line));
				} else if (sign == '+') {
					// Insertion.
					patch.diffs.add(new Diff(Operation.INSERT, line));
				} else if (sign == ' ') {
					// Minor equality.
					patch.diffs.add(new Diff(Operation.EQUAL, line));
				} else {
					// WTF?
					throw new IllegalArgumentException("Invalid patch mode '" + sign + "' in: " + line);
				}
				textPointer++;
			}
		}
		return patches;
	}

	/**
	 * One diff operation.
	 */
	public static class Diff {
		/** One of: INSERT, DELETE or EQUAL. */
		public Operation operation;
		/** The text associated with this diff operation. */
		public String text;

		public Diff(Operation operation, String text) {
			// Construct a diff with the specified operation and text.
			this.operation = operation;
			this.text = text;
		}

		/**
		 * A human-readable version, with line breaks shown as pilcrows.
		 */
		@Override
		public String toString() {
			String prettyText = this.text.replace('\n', '\u00b6');
			return "Diff(" + this.operation + ",\"" + prettyText + "\")";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = (operation == null) ? 0 : operation.hashCode();
			// This is consistent with equals: equal operation and text give equal hashes, and null
			// fields hash as 0.
			result += prime * ((text == null) ? 0 : text.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			Diff other = (Diff) obj;
			if (operation != other.operation) {
				return false;
			}
			if (text == null) {
				return other.text == null;
			}
			return text.equals(other.text);
		}
	}

	/**
	 * One patch: a run of diffs with context, and where it applies. start1Unix and start2Unix are
	 * the start offsets in LF-only text, set by a sender that knows them (null otherwise); they
	 * are not part of the patch text.
	 */
	public static class Patch {
		public LinkedList<Diff> diffs;
		public int start1;
		public int start2;
		public int length1;
		public int length2;
		public Integer start1Unix;
		public Integer start2Unix;

		public Patch() {
			this.diffs = new LinkedList<>();
		}

		/**
		 * Emulates GNU diff's format. Header: @@ -382,8 +481,9 @@. Indices are printed as
		 * 1-based, not 0-based.
		 */
		@Override
		public String toString() {
			String coords1, coords2;
			// For an empty range the start prints without the +1. For example, start 3 prints
			// "3,0" for length 0, "4" for length 1 and "4,5" for length 5.
			if (this.length1 == 0) {
				coords1 = this.start1 + ",0";
			} else if (this.length1 == 1) {
				coords1 = Integer.toString(this.start1 + 1);
			} else {
				coords1 = (this.start1 + 1) + "," + this.length1;
			}
			if (this.length2 == 0) {
				coords2 = this.start2 + ",0";
			} else if (this.length2 == 1) {
				coords2 = Integer.toString(this.start2 + 1);
			} else {
				coords2 = (this.start2 + 1) + "," + this.length2;
			}
			StringBuilder text = new StringBuilder();
			text.append("@@ -").append(coords1).append(" +").append(coords2).append(" @@\n");
			// Escape the body of the patch with %xx notation.
			for (Diff aDiff : this.diffs) {
				switch (aDiff.operation) {
					case INSERT:
						text.append('+');
						break;
					case DELETE:
						text.append('-');
						break;
					case EQUAL:
						text.append(' ');
						break;
				}
				try {
					// URLEncoder writes spaces as '+'; they become spaces before the unescaping
					// below restores literal '+' from %2B.
					text.append(URLEncoder.encode(aDiff.text, "UTF-8").replace('+', ' ')).append("\n");
				} catch (UnsupportedEncodingException e) {
					// Not likely on modern system.
					throw new Error("This system does not support UTF-8.", e);
				}
			}
			return unescapeForEncodeUriCompatibility(text.toString());
		}
	}

	/**
	 * Unescapes selected chars for compatibility with JavaScript's encodeURI. In speed critical
	 * applications this could be dropped since the receiving application will certainly decode
	 * these fine. Note that this function is case-sensitive. Thus "%3f" would not be unescaped.
	 * But this is ok because it is only called with the output of URLEncoder.encode which
	 * returns uppercase hex.
	 */
	private static String unescapeForEncodeUriCompatibility(String str) {
		// '%' itself stays as %25, so decoding in patch_fromText gives back the original text.
		return str.replace("%21", "!").replace("%7E", "~").replace("%27", "'").replace("%28", "(")
				.replace("%29", ")").replace("%3B", ";").replace("%2F", "/").replace("%3F", "?")
				.replace("%3A", ":").replace("%40", "@").replace("%26", "&").replace("%3D", "=")
				.replace("%2B", "+").replace("%24", "$").replace("%2C", ",").replace("%23", "#");
	}
}
