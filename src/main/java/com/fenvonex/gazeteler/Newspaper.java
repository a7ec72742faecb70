/*
 * Holds one global, mutable sort setting that every caller shares.
 */
package com.fenvonex.gazeteler;

public class Newspaper
{
    // How fetchAllNewspapersWithType sorts: "az" by name, "usage" by counter, any other value by
    // the stored order.
    public static String sortOrder = "order";
}
