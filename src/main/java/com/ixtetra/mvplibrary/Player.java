/*
 * Holds one player's id, names and shirt number, plus optional role, birthday, nationality and
 * photo URL, and flattens them to a Parcel and back. writeToParcel writes all eight fields one
 * after another. CREATOR rebuilds the first four through the constructor and the other four
 * through setters. A new field must therefore be added at the same position on both sides, or
 * every field after it is read from the wrong slot.
 */
package com.ixtetra.mvplibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Un giocatore di una squadra, passato tra le schermate di voto come Parcelable
 */
public class Player implements Parcelable {
	
	private int playerId;
	private String firstName;
	private String lastName;
	private String number;
	private String role;
	private String birthday;
	private String national;
	private String photoUrl;
	
	public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
		
		public Player createFromParcel(Parcel in) {
			// Read in the order writeToParcel writes.
			Player p = new Player(in.readInt(), in.readString(), in.readString(), in.readString());
			p.setRole(in.readString());
			p.setBirthday(in.readString());
			p.setNational(in.readString());
			p.setPhotoUrl(in.readString());
			return p;
		}
		
		public Player[] newArray(int size) {
			return new Player[size];
		}
	};
	
	/**
	 * The four optional fields stay null until their setters run; writeString and readString carry
	 * a null through the Parcel unchanged.
	 */
	public Player(int playerId, String firstName, String lastName, String number) {
		this.playerId = playerId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.number = number;
	}
	
	public int getPlayerId() {
		return playerId;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public String getNumber() {
		return number;
	}
	
	public String getRole() {
		return role;
	}
	
	public void setRole(String role) {
		this.role = role;
	}
	
	public String getBirthday() {
		return birthday;
	}
	
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	
	public String getNational() {
		return national;
	}
	
	public void setNational(String national) {
		this.national = national;
	}
	
	public String getPhotoUrl() {
		return photoUrl;
	}
	
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
	
	public int describeContents() {
		// Returns 0 because nothing written holds a file descriptor.
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(playerId);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(number);
		dest.writeString(role);
		dest.writeString(birthday);
		dest.writeString(national);
		dest.writeString(photoUrl);
	}
}
