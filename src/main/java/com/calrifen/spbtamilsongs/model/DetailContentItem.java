package com.calrifen.spbtamilsongs.model;

import android.widget.TextView;

/**
 * One "|"-separated part of a song's detail: a text line, or a track with its URL. The view is set
 * only on playable rows.
 */
public class DetailContentItem {
	private int itemNo;
	private String name;
	private String url;
	private boolean first;
	private boolean last;
	private TextView view;

	public int getItemNo() {
		return itemNo;
	}

	public void setItemNo(int itemNo) {
		this.itemNo = itemNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	public TextView getView() {
		return view;
	}

	public void setView(TextView view) {
		this.view = view;
	}
}
