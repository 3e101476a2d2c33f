package com.ixrorex.emf.validation;

/**
 * Validation result levels, mapped to diagnostic severities by ValidationUtils.toDiagnosticSeverity.
 */
public enum Severity {
	OK, WARNING, ERROR
}
