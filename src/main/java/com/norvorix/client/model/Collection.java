/*
 * Serializable bean for one collection: its id, names, image list, a UserInfo held as user_info, a
 * category, and follower and follow state. EntryPair, CollectionsReport and PriceReport hold
 * these, and each getter hands back the stored reference, so lists and nested beans are shared
 * with the caller rather than copied.
 */
package com.norvorix.client.model;

import java.io.Serializable;
import java.util.List;

public class Collection implements Serializable {
	
	private static final long serialVersionUID = -1671334366921997856L;
	
	/**
	 * Boxed, so it is null until set, unlike followed and track.
	 */
	private Long id;
	private String name;
	private String short_name;
	private List<String> images;
	private UserInfo user_info;
	/**
	 * Kept as text with no parsing, as is follower_count, so any numeric use must parse it first.
	 */
	private String update_time;
	private String follower_count;
	/**
	 * Primitive, so it reads false until set.
	 */
	private boolean followed;
	private boolean track;
	private CollectionCategory category;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getShort_name() {
		return short_name;
	}
	public void setShort_name(String shortName) {
		short_name = shortName;
	}
	public List<String> getImages() {
		return images;
	}
	public void setImages(List<String> images) {
		this.images = images;
	}
	public UserInfo getUser_info() {
		return user_info;
	}
	public void setUser_info(UserInfo userInfo) {
		user_info = userInfo;
	}
	public String getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(String updateTime) {
		update_time = updateTime;
	}
	public String getFollower_count() {
		return follower_count;
	}
	public void setFollower_count(String followerCount) {
		follower_count = followerCount;
	}
	public boolean getFollowed() {
		return followed;
	}
	public void setFollowed(boolean followed) {
		this.followed = followed;
	}
	public boolean getTrack() {
		return track;
	}
	public void setTrack(boolean track) {
		this.track = track;
	}
	/**
	 * The accessor pair is named collectionCategory while the field is category.
	 */
	public CollectionCategory getCollectionCategory() {
		return category;
	}
	public void setCollectionCategory(CollectionCategory collectionCategory) {
		category = collectionCategory;
	}

}
