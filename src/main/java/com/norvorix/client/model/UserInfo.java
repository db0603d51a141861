/*
 * Profile data for a user: id, name, image, location, counts of items, followers and following, a
 * followed flag, and a list of recent entries. Collection holds one of these as user_info, and the
 * class only stores values and returns the stored references.
 */
package com.norvorix.client.model;

import java.io.Serializable;
import java.util.List;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = 6143502772530588336L;
	
	private Long user_id;
	/**
	 * Primitive, so it reads false until set, unlike the boxed user_id.
	 */
	private boolean followed;
	private String user_name;
	private String user_image;
	/**
	 * The three counts are strings, so arithmetic or numeric sorting on them needs parsing first.
	 */
	private String user_item_count;
	private String user_follower_count;
	private String user_following_count;
	private String user_location;
	/**
	 * Recent items use EntryPair, the same type as the report feeds, so each can carry a price
	 * entry and its lowest online entry.
	 */
	private List<EntryPair> recent_items;
	
	
	public Long getUser_id() {
		return user_id;
	}
	public void setUser_id(Long userId) {
		user_id = userId;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String userName) {
		user_name = userName;
	}
	public String getUser_image() {

		return user_image;
	}
	public void setUser_image(String userImage) {
		user_image = userImage;
	}
	public String getUser_follower_count() {
		return user_follower_count;
	}
	public void setUser_follower_count(String userFollowerCount) {
		user_follower_count = userFollowerCount;
	}
	public String getUser_following_count() {
		return user_following_count;
	}
	public void setUser_following_count(String userFollowingCount) {
		user_following_count = userFollowingCount;
	}
	public String getUser_item_count() {
		return user_item_count;
	}
	public void setUser_item_count(String userItemCount) {
		user_item_count = userItemCount;
	}
	public String getUser_location() {
		return user_location;
	}
	public void setUser_location(String userLocation) {
		user_location = userLocation;
	}
	public boolean getFollowed() {
		return followed;
	}
	public void setFollowed(boolean followed) {
		this.followed = followed;
	}
	public List<EntryPair> getRecent_items() {
		return recent_items;
	}
	public void setRecent_items(List<EntryPair> recentItems) {
		recent_items = recentItems;
	}
}
