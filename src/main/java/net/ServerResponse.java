/*
 * Carries a single public option byte and nothing else.
 */
package net;

public class ServerResponse {
    public byte option;

}
