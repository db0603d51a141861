/*
 * Serializable bean for a reward's id, name and cost, with no behaviour.
 */
package com.norvorix.client.model;

import java.io.Serializable;

public class RewardItem implements Serializable {
	private static final long serialVersionUID = -6332915342826294481L;

	private Long id;
	private String reward_name;
	/**
	 * Boxed Double, so it is null until set; no unit or range is enforced.
	 */
	private Double cost;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getReward_name() {
		return reward_name;
	}
	public void setReward_name(String rewardName) {
		reward_name = rewardName;
	}
	public Double getCost() {
		return cost;
	}
	public void setCost(Double cost) {
		this.cost = cost;
	}
	
	
}
