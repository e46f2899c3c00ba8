/*
 * Raw ArrayList subclass with no members of its own; entries are untyped.
 */
package com.galrotia.pcftc.soap;

import java.util.ArrayList;

public class TraderList extends ArrayList
{

}
