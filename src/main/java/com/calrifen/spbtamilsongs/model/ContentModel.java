package com.calrifen.spbtamilsongs.model;

import java.util.List;

/**
 * One entry of a content file ("tag|name"), or, in SubcontentActivity, the holder of an entry's
 * song rows.
 */
public class ContentModel {
	private String tag;
	private String name;
	private List<SubcontentModel> subContents;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<SubcontentModel> getSubContents() {
		return subContents;
	}

	public void setSubContents(List<SubcontentModel> subContents) {
		this.subContents = subContents;
	}
}
