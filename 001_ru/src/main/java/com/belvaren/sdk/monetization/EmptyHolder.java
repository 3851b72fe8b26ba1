/*
 * Declares an empty final class with no fields or methods.
 */
package com.belvaren.sdk.monetization;

public final class EmptyHolder {
}
