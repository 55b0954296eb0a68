/*
 * Filter value for an address attribute, made of a street id plus house, frac, pod, flat and room
 * parts. Each part is exposed as an XML attribute next to the inherited attribute id set.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

public class FilterEntityAttrAddress extends FilterEntityAttr {

	/**
	 * After the no-argument constructor, streetId and pod stay 0 and the String parts stay null
	 * until setters or JAXB fill them.
	 */
	private int streetId;
	private String house;
	private String frac;
	private int pod;
	private String flat;
	private String room;

	public FilterEntityAttrAddress() {
	}

	/**
	 * Passes the id set to the base and stores each part unchanged, with no check for null strings
	 * or zero ids.
	 */
	public FilterEntityAttrAddress(Set<Integer> entitySpecAttrIds, int streetId, String house, String frac, int pod, String flat, String room) {
		super(entitySpecAttrIds);
		this.streetId = streetId;
		this.house = house;
		this.frac = frac;
		this.pod = pod;
		this.flat = flat;
		this.room = room;
	}

	@XmlAttribute
	public int getStreetId() {
		return streetId;
	}

	public void setStreetId(int streetId) {
		this.streetId = streetId;
	}

	@XmlAttribute
	public String getHouse() {
		return house;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	@XmlAttribute
	public int getPod() {
		return pod;
	}

	public void setPod(int pod) {
		this.pod = pod;
	}

	@XmlAttribute
	public String getFrac() {
		return frac;
	}

	public void setFrac(String frac) {
		this.frac = frac;
	}

	@XmlAttribute
	public String getFlat() {
		return flat;
	}

	public void setFlat(String flat) {
		this.flat = flat;
	}

	@XmlAttribute
	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}
}
