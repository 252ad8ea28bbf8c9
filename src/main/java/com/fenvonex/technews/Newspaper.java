/*
 * Holds one sort mode shared by every caller in the process.
 */
package com.fenvonex.technews;

public class Newspaper {
	// How lists of newspapers are sorted: "az" by name, "usage" by counter, anything else by the user's order.
	public static String sortMode = "az";
}
