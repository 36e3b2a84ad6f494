/*
 * Checked exception with no state beyond Exception's own.
 */
package unnamed;

class EventException extends Exception {
}
