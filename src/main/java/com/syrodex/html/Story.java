/*
 * Holds one news story, either a feed summary with a single description line and no figure, or a
 * full parsed page. merge copies a full parse's content into a listed story while keeping its id,
 * url, place and time. toHtml renders the story as a standalone page.
 */
package com.syrodex.html;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Story {
	
	public String id;
	public String url;
	public String place;
    public String time;
	public Figure figure;
	/**
	 * Not set by the constructor; merge copies it across.
	 */
	public Bitmap image;
	public String head;
	public ArrayList<String> lines;
    
	/**
	 * Cached page from toHtml, kept only once the story has more than one line.
	 */
	private String html;
	
	public Story(String id, String url, String place, String time, Figure figure, String head, ArrayList<String> lines) { 
		this.id = id;
		this.url = url;
		this.place = place;
		this.time = time;
		this.figure = figure;
		this.head = head;
		this.lines = lines;
	}
	
	public void merge(Story story) {
		this.head = story.head;
		this.lines = story.lines;
		this.figure = story.figure;
		this.image = story.image;
	}
	
	@Override
	public String toString() {
		// Figure has no toString of its own, so Object's form is printed.
		String text = place + "  " + time + "  " + figure + "  " + head + "  ";
		for (String line : this.lines) {
			text += line + "  ";
		}
		return text;
	}
	
	public String toHtml() {
		if (this.html != null) {
			return this.html;
		}
		StringBuilder buff = new StringBuilder();
		buff.append("<html><head>" 
				+ "<link href='https://fonts.googleapis.com/css?family=Roboto:300' rel='stylesheet'>" 
				+ "<style>body { margin: 0; padding: 0.5em; } "  
				+ "h1 { margin: 0; padding: 0; font-size: 140%; font-weight: normal; font-family: 'Roboto','Dunhill','Arial','Helvetica' }</style>" 
				+ "</head><body>");  
		
		buff.append("<h1>" + this.head + "</h1>");
		buff.append("<span style='font-size: 80%; color: #bbbbbb'>source BBC</span>");
		// Feed stories have no figure and get no img; the source path swaps "news/320" for
		// "news/660".
		if (this.figure != null) {
			buff.append("<img src='" + this.figure.source.replace("news/320", "news/660") + "' style='max-width: 100%; margin: 0; padding-top: 0.7em' />");
		}
		for (String line : this.lines) {
			// Lines under 30 characters, such as subheads, are shown in bold.
			if (line.length() < 30) {
				buff.append("<p><b>" + line + "</b></p>");
			} else {
				buff.append("<p>" + line + "</p>");
			}
		}
		buff.append("</body></html>");
		String html = buff.toString();
		// A single-line feed story is rebuilt on every call, so content merged in later still
		// shows.
		if (lines.size() > 1) {
			this.html = html;
		}
		return html;
	}
	
}
