/*
 * SAX handler that builds a Result from the channel's first title and link and from each item's
 * title, link and id, in document order. Text is gathered between element events in one buffer.
 * current is non-null only inside an item, which is how channel fields are told apart from item
 * fields. Set lastResult before parsing; when an item's id equals it the handler throws, and
 * getResult still holds what was gathered up to then.
 */
package com.taldetra.mob.android.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an RSS 2.0 feed: the channel's title and link, and its items newest first as in the feed.
 * The parse stops, with a SAXException, at the item already seen last time, so only new items
 * are collected.
 */
public class GenericRssParser extends DefaultHandler {

	/**
	 * One item; id is the guid, or the link when there is no guid.
	 */
	public static class SingleResult {
		public String id;
		public String title;
		public String link;
	}

	public static class Result {
		public String title;
		public String link;
		public List<SingleResult> items = new ArrayList<SingleResult>();
	}

	/**
	 * Replaced in startDocument, so each parse starts from an empty result.
	 */
	private Result result;
	private SingleResult lastResult;
	private SingleResult current;
	/**
	 * Cleared at every start and end tag, so it holds only the text since the last tag; text split
	 * across several characters calls is joined here.
	 */
	private final StringBuilder text = new StringBuilder();

	public Result getResult() {
		return result;
	}

	/**
	 * With null, or when lastResult's id is null, the parse never stops early and every item is
	 * collected.
	 */
	public void setLastResult(SingleResult lastResult) {
		this.lastResult = lastResult;
	}

	@Override
	public void startDocument() {
		result = new Result();
		current = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("item".equals(name(localName, qName))) current = new SingleResult();
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = name(localName, qName);
		String value = text.toString().trim();
		if (current == null) {
			// channel level; the first title and link are the channel's own, not its image's
			if ("title".equals(name) && result.title == null) result.title = value;
			if ("link".equals(name) && result.link == null) result.link = value;
		} else if ("title".equals(name)) {
			current.title = value;
		} else if ("link".equals(name)) {
			current.link = value;
		} else if ("guid".equals(name)) {
			current.id = value;
		} else if ("item".equals(name)) {
			// An item with neither guid nor link keeps a null id and can never match the last seen
			// one.
			if (current.id == null) current.id = current.link;
			// Example: with feed ids c, b, a and lastResult id b, the handler collects c and then
			// throws at the end of b, leaving b and a out. The exception propagates out of the
			// parse call to the caller.
			if (lastResult != null && current.id != null && current.id.equals(lastResult.id)) {
				throw new SAXException("last seen item reached");
			}
			result.items.add(current);
			current = null;
		}
		text.setLength(0);
	}

	/**
	 * A parser that is not namespace aware can pass an empty localName, so the qualified name is
	 * used in that case.
	 */
	private static String name(String localName, String qName) {
		return localName == null || localName.length() == 0 ? qName : localName;
	}
}
