/*
 * Declares an empty public class with no fields or methods.
 */
package com.landebex.person.kaoyandang.data;

public class HistoryLookInfo {
}
