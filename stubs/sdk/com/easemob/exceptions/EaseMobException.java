// Stand-in of the easemob chat SDK: the error a chat call throws.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
	public EaseMobException(String message) {
		super(message);
	}
}
