/*
 * An ArrayList of ad Items labelled with a platform name and a point name, both empty strings
 * until set.
 */
package kr.dorvidex.adcast.module;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 광고를 저장하는 배열객체
 */
public class ItemList extends ArrayList<Item> {
	/**
	 * 배열저장시 식별자
	 */
	private static final long serialVersionUID = 4855378419078424016L;

	/**
	 * 광고 플랫폼명
	 */
	private String platform = "";
	/**
	 * 포인트 이름
	 */
	private String pointName = "";
	
	public String getPlatform() {
		return platform;
	}
	
	public String getPointName() {
		return pointName;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}
	
	public void setPointName(String pointName) {
		this.pointName = pointName;
	}
	
	/**
	 * Rerank Item List
	 */
	public void sort(){
		// Uses Item.compareTo, so entries reorder by status weight; the sort is stable and keeps
		// insertion order among equal weights.
		Collections.sort(this);
	}
}
