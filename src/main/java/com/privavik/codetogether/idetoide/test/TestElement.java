/*
 * A node in the test tree that wraps a Test definition and its latest TestResult. setResult
 * derives the node's status and, for Java sources, pulls a stack trace from the output or messages
 * for failure display. A node with children reports a status aggregated recursively from its
 * subtree instead of its own. Equality and hashing use only the definition id.
 */
package com.privavik.codetogether.idetoide.test;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.apis.structs.TestMessage;
import com.privavik.codetogether.apis.structs.TestResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestElement implements TestBase {

	 /**
	  * Bundles an extracted stack trace with the expected and actual values of a comparison
	  * failure.
	  */
	 public final static class FailureTrace {
	        private final String fActual;
	        private final String fExpected;
	        private final String fTrace;

	        public FailureTrace(String trace, String expected, String actual) {
	            fActual= actual;
	            fExpected= expected;
	            fTrace= trace;
	        }

	        public String getTrace() {
	            return fTrace;
	        }

	        public String getExpected() {
	            return fExpected;
	        }

	        public String getActual() {
	            return fActual;
	        }
	    }

	public enum Status {
		NOT_RUN, ENQUEUED, RUNNING, PASSED, FAILED
	}
	
	
	/**
	 * Matches one frame such as " at pkg.Cls.m(Cls.java:12)": whitespace, "at ", then parentheses
	 * containing a colon.
	 */
	private final Pattern TRACE_REGEX= Pattern.compile("[\\s\t]at\\s.*\\(.*\\:.*\\)", 0);

	private TestBase parent;

	private Test definition;

	private TestResult result;

	private String trace;

	/**
	 * Created lazily by getChildren; hasChildren never creates it.
	 */
	private ArrayList<TestElement> children;

	private Status status = Status.NOT_RUN;

	public TestElement(TestBase parent, Test definition) {
		this.parent = parent;
		this.definition = definition;
	}

	public String toString() {
		return "{" + getId() + ":" + getTestName() + "=" + getStatus() + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The definition must be set, or hashing and equality throw.
	 */
	public int hashCode() {
		return getId().hashCode();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TestElement))
			return false;
		return getId().equals(((TestElement) obj).getId());
	}

	public String getId() {
		return definition.id;
	}

	public TestBase getParent() {
		return parent;
	}

	public List<TestElement> getChildren() {
		if (children == null)
			children = new ArrayList<>();
		return children;
	}

	public boolean hasChildren() {
		return children != null && !children.isEmpty();
	}

	public void clearResults() {
		this.result = null;
		this.trace = null;
		this.status = Status.NOT_RUN;
		if (hasChildren()) {
			for (TestElement next : children) {
				next.clearResults();
			}
		}
	}

	public Test getDefinition() {
		return definition;
	}

	public void setDefinition(Test test) {
		this.definition = test;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * A node's own status is returned only while it has no children.
	 */
	public Status getStatus() {
		if (hasChildren()) {
			return getStatusIncludingChildren();
		}
		return status;
	}

	public boolean isFailure() {
		return status == Status.FAILED;
	}

	/**
	 * Starts from the node's own status. Any RUNNING descendant wins at once, ENQUEUED beats
	 * FAILED, FAILED overrides anything but ENQUEUED, and PASSED applies only over NOT_RUN. For
	 * example, children PASSED then FAILED give FAILED, while FAILED then ENQUEUED give ENQUEUED.
	 */
	private Status getStatusIncludingChildren() {
		Status childStatus = this.status;
		if (children != null) {
			for (TestElement next : children) {
				Status nextStatus = next.getStatusIncludingChildren();
				switch (nextStatus) {
				case RUNNING:
					return Status.RUNNING;
				case ENQUEUED:
					childStatus = Status.ENQUEUED;
					break;
				case FAILED:
					if (childStatus != Status.ENQUEUED)
						childStatus = Status.FAILED;
					break;
				case PASSED:
					if (childStatus == Status.NOT_RUN)
						childStatus = Status.PASSED;
					break;
				}
			}
		}
		return childStatus;
	}

	public TestResult getResult() {
		return result;
	}

	public void setResult(TestResult result) {
		this.result = result;
		this.trace = null;
		// Traces are extracted only for definitions whose location URI ends in ".java". The output
		// is preferred, and otherwise the first message that looks like a trace is used.
		if (definition.location != null && definition.location.getUri().endsWith(".java") && this.result != null) { //$NON-NLS-1$
			if (result.output != null && isStackTrace(result.output)) {
				this.trace = result.output;
			} else if (result.messages != null) {
				for (TestMessage next : result.messages) {
					if (isStackTrace(next.message)) {
						this.trace = next.message;
						break;
					}
				}
			}
		}
		// FAILED maps to FAILED, and PASSED or WARNING map to PASSED. Any other status, or a null
		// result, leaves the previous status unchanged.
		if (this.result != null && this.result.status != null) {
			switch (this.result.status) {
			case FAILED:
				status = Status.FAILED;
				break;
			case PASSED:
			case WARNING:
				status = Status.PASSED;
				break;
			default:
				break;
			}
		}
	}

	public long getDuration() {
		if (result == null)
			return -1;
		return result.duration;
	}

	public double getElapsedTimeInSeconds() {
		long duration = getDuration();
		// Zero or negative durations, including -1 for no result, give 0; for example, 1500 gives
		// 1.5.
		if (duration > 0)
			return duration / 1000.0;
		return 0;
	}

	public boolean isComparisonFailure() {
		if (result == null || result.messages == null || result.messages.length == 0)
			return false;
		for (TestMessage next : result.messages) {
			if (next.expectedOutput != null && next.actualOutput != null)
				return true;
		}
		return false;
	}

	/**
	 * Returns null unless a trace was extracted. Here the last message that has both expected and
	 * actual output supplies them, while getExpected and getActual take the first such message.
	 */
	public FailureTrace getFailureTrace() {
		if (this.trace != null) {
			String expected = null;
			String actual = null;
			if (result.messages != null) {
				for (TestMessage next : result.messages) {
					if (next.expectedOutput != null && next.actualOutput != null) {
						expected = next.expectedOutput;
						actual = next.actualOutput;
					}
				}
			}
			return new FailureTrace(this.trace, expected, actual);
		}
		return null;
	}

	public String getTrace() {
		return this.trace;
	}

	public String getTestName() {
		return definition.label;
	}

	public String getExpected() {
		if (result != null && result.messages != null) {
			for (TestMessage next : result.messages) {
				if (next.expectedOutput != null && next.actualOutput != null) {
					return next.expectedOutput;
				}
			}
		}
		return null;
	}

	public String getActual() {
		if (result != null && result.messages != null) {
			for (TestMessage next : result.messages) {
				if (next.expectedOutput != null && next.actualOutput != null) {
					return next.actualOutput;
				}
			}
		}
		return null;
	}

	public boolean isAssumptionFailure() {
		return getExpected() != null && getActual() != null;
	}

	public boolean hasLocation() {
		return definition.location != null && definition.location.getUri() != null;
	}

	private boolean isStackTrace(String candidate) {
		// a stack trace needs at least three "at ...(...:...)" frames
		synchronized (TRACE_REGEX) {
			Matcher matcher= TRACE_REGEX.matcher(candidate);
			// Each find resumes after the previous match, so three separate frames are required.
			return matcher.find() && matcher.find() && matcher.find();
		}
	}

}
