/*
 * Declares an empty abstract class with no members or behavior.
 */
package app.alarms;

public abstract class BaseStub {}
