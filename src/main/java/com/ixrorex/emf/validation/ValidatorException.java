package com.ixrorex.emf.validation;

/**
 * Thrown by a validator that could not finish; see ModelValidationAdapter.handleValidatorException.
 */
public class ValidatorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidatorException(String message) {
		super(message);
	}
}
