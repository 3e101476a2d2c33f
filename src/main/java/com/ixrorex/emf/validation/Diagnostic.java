package com.ixrorex.emf.validation;

import java.util.Collections;
import java.util.List;

/**
 * The result of validating one model object. Severity 0 is OK, 1 info, 2 warning and 3 error.
 * The first data element is the object the problem is on; the source is its path.
 */
public class Diagnostic {

	public static final Diagnostic OK_INSTANCE = new Diagnostic(0, null, null, Collections.emptyList());

	private int severity;
	private String message;
	private String source;
	private List<?> data;

	public Diagnostic(int severity, String message, String source, List<?> data) {
		this.severity = severity;
		this.message = message;
		this.source = source;
		this.data = data;
	}

	public int getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	public String getSource() {
		return source;
	}

	public List<?> getData() {
		return data;
	}

	/**
	 * Copies the other diagnostic's values into this instance, so a listed diagnostic keeps its
	 * identity.
	 */
	public void update(Diagnostic other) {
		severity = other.severity;
		message = other.message;
		source = other.source;
		data = other.data;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Diagnostic)) {
			return false;
		}
		Diagnostic other = (Diagnostic) obj;
		return severity == other.severity && equal(message, other.message)
				&& equal(source, other.source) && equal(data, other.data);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		return severity + 31 * (message == null ? 0 : message.hashCode());
	}

	public String toString() {
		return "Diagnostic[severity=" + severity + ", message=" + message + ", source=" + source + "]";
	}
}
