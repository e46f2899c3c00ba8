/*
 * Raw list that holds the Entry items of a DistributionList.
 */
package com.galrotia.pcftc.soap;

import java.util.ArrayList;

public class ListEntries extends ArrayList
{
}
