package common;

/**
 * Marks the classes that run as a flag-driven state machine: a doing() each frame that acts on
 * their current flag (100 waiting, 101 main, 102 tab, 103 tip, 104 query, 105 popup, 106 request
 * pending, 111 sub-module).
 */
public interface IFlag {
}
