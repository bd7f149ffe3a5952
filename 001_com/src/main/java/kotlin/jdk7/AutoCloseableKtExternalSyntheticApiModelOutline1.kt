/*
 * Declares a single empty class in this package, with only its implicit constructor.
 */
package kotlin.jdk7

class `AutoCloseableKt$$ExternalSyntheticApiModelOutline1`
