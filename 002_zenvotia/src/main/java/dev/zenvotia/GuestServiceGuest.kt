/*
 * An unchanged GuestService subclass that gives a second service component.
 */
package dev.zenvotia

class GuestServiceGuest : GuestService()
