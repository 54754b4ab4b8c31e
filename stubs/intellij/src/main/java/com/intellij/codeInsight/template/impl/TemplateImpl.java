// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * A template's segments (text, variables and the end mark) come either from parsing its string
 * ($NAME$ is a variable, $END$ the end mark) or from explicit add* calls; explicit calls replace parsed segments.
 */
public class TemplateImpl extends Template {
	/**
	 * A "$$" stays two dollar signs here; the platform reads it as one literal dollar.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");

	private final String key;
	private final String group;
	private String string = "";
	private final List<Segment> segments = new ArrayList<>();
	private boolean parsed;
	private boolean inline;
	private boolean toIndent = true; // no re-indenting is done: kept only as set

	public TemplateImpl(@NotNull String key, @NotNull String group) {
		this.key = key;
		this.group = group;
	}

	public @NotNull String getString() {
		return string;
	}

	public void setString(@NotNull String string) {
		this.string = string;
	}

	public void parseSegments() {
		segments.clear();
		Matcher m = VARIABLE.matcher(string);
		int last = 0;
		while (m.find()) {
			if (m.start() > last) {
				segments.add(Segment.text(string.substring(last, m.start())));
			}
			String name = m.group(1);
			segments.add("END".equals(name) ? Segment.end() : Segment.variable(name, ""));
			last = m.end();
		}
		if (last < string.length()) {
			segments.add(Segment.text(string.substring(last)));
		}
		parsed = true;
	}

	private void beforeAdd() {
		if (parsed) {
			segments.clear();
			parsed = false;
		}
	}

	@Override
	public void addTextSegment(@NotNull String text) {
		beforeAdd();
		segments.add(Segment.text(text));
	}

	@Override
	public void addVariable(@NotNull String name, Expression expression, Expression defaultValueExpression,
			boolean isAlwaysStopAt, boolean skipOnStart) {
		beforeAdd();
		// The default is computed once, when added; the platform computes variables while the
		// template runs.
		Expression e = defaultValueExpression != null ? defaultValueExpression : expression;
		String value = e != null ? e.calculateText() : null;
		segments.add(Segment.variable(name, value != null ? value : ""));
	}

	@Override
	public void addEndVariable() {
		beforeAdd();
		segments.add(Segment.end());
	}

	/** The text segments joined, without the variables' values. */
	@Override
	public @NotNull String getTemplateText() {
		StringBuilder sb = new StringBuilder();
		for (Segment s : segments) {
			if (!s.isVariable() && !s.isEnd()) {
				sb.append(s.getText());
			}
		}
		return sb.toString();
	}

	public @NotNull List<Segment> getSegments() {
		return Collections.unmodifiableList(segments);
	}

	public boolean isInline() {
		return inline;
	}

	public void setInline(boolean inline) {
		this.inline = inline;
	}

	@Override
	public void setToIndent(boolean toIndent) {
		this.toIndent = toIndent;
	}

	@Override
	public String toString() {
		return group + "/" + key;
	}

	/** A piece of a template: text, a variable with its default value, or the end mark. */
	public static final class Segment {
		private final String text;
		private final String variable;
		private final boolean end;

		private Segment(String text, String variable, boolean end) {
			this.text = text;
			this.variable = variable;
			this.end = end;
		}

		static Segment text(String text) {
			return new Segment(text, null, false);
		}

		static Segment variable(String name, String value) {
			return new Segment(value, name, false);
		}

		static Segment end() {
			return new Segment("", null, true);
		}

		public boolean isVariable() {
			return variable != null;
		}

		public boolean isEnd() {
			return end;
		}

		/** The text of a text segment. */
		public @NotNull String getText() {
			return text;
		}

		/** The default value of a variable. */
		public @NotNull String getValue() {
			return text;
		}
	}
}
