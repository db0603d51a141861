/*
 * Holds one user's account data as a mutable, serializable bean: four balance amounts, a postal
 * address, personal details, a points and level pair with its prefix text, two message texts and a
 * confirmation flag. Each getter returns its field and each setter stores its argument as given,
 * with no checks or derived values, so callers carry any validation or ordering rules themselves.
 */
package com.norvorix.client.model;

import java.io.Serializable;
import java.util.Date;

public class UserProfile implements Serializable {

    /**
     * The balances are boxed Double, so each stays null until set, unlike the int and boolean
     * fields below; callers that unbox one must handle null first.
     */
    private Double balance_pending;
    private Double balance_available;
    private Double balance_requested;
    private Double balance_redeemed;
    private String address_line1;
    private String address_line2;
    private String city;
    private String state;
    private String zip;
    private String gender;
    private Date birthdate;
    /**
     * Primitive fields start at 0 or false when never set, so an unset value here cannot be told
     * apart from a real zero or false.
     */
    private int points;
    private int level;
    private String level_prefix;
    private String invite_message;
    private String special_offer_message;
    private boolean confirmed;

    public Double getBalance_pending() {
        return balance_pending;
    }

    public void setBalance_pending(Double balance_pending) {
        this.balance_pending = balance_pending;
    }

    public Double getBalance_available() {
        return balance_available;
    }

    public void setBalance_available(Double balance_available) {
        this.balance_available = balance_available;
    }

    public Double getBalance_requested() {
        return balance_requested;
    }

    public void setBalance_requested(Double balance_requested) {
        this.balance_requested = balance_requested;
    }

    public Double getBalance_redeemed() {
        return balance_redeemed;
    }

    public void setBalance_redeemed(Double balance_redeemed) {
        this.balance_redeemed = balance_redeemed;
    }

    public String getAddress_line1() {
        return address_line1;
    }

    public void setAddress_line1(String address_line1) {
        this.address_line1 = address_line1;
    }

    public String getAddress_line2() {
        return address_line2;
    }

    public void setAddress_line2(String address_line2) {
        this.address_line2 = address_line2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Returns the stored Date object itself rather than a copy, so changing it through the
     * returned reference also changes this profile's value.
     */
    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getLevel_prefix() {
        return level_prefix;
    }

    public void setLevel_prefix(String level_prefix) {
        this.level_prefix = level_prefix;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getInvite_message() {
        return invite_message;
    }

    public void setInvite_message(String invite_message) {
        this.invite_message = invite_message;
    }

    public String getSpecial_offer_message() {
        return special_offer_message;
    }

    public void setSpecial_offer_message(String special_offer_message) {
        this.special_offer_message = special_offer_message;
    }

    /**
     * Named with the get prefix rather than is, so callers and any code that finds accessors by
     * name must use getConfirmed for this flag.
     */
    public boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

}
