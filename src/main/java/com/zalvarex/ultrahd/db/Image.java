/*
 * Immutable name and URL pair that DatabaseHandler writes as one row.
 */
package com.zalvarex.ultrahd.db;

/** A favourite image: its file name and its URL. */
public class Image {
	final String name;
	final String url;

	public Image(String name, String url) {
		this.name = name;
		this.url = url;
	}
}
