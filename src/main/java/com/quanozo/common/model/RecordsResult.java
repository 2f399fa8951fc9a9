/*
 * An empty class with no fields or methods.
 */
package com.quanozo.common.model;

public class RecordsResult {
}
