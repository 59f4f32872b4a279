/*
 * Stand-in for Telegram's TLObject, the base type of its protocol objects.
 */
package org.telegram.tgnet;

public class TLObject {
}
