/*
 * Reports a module's calculation run as a queue event: whether it begins, ends or fails, its start
 * and stop times, the contract and service ids involved, and a comment. All fields are final and
 * set once; the no-argument constructor gives JAXB an instance with eventType -1 and null values.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие расчёта: начало, конец или ошибка расчёта
 * (см. TYPE_BEFORE, TYPE_AFTER, TYPE_ERROR).
 *
 */
@XmlRootElement
public class CalculateEvent extends QueueEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(CalculateEvent.class);

	/**
	 * Values for eventType; the -1 set by the no-argument constructor matches none of them.
	 */
	public static final int TYPE_BEFORE = 0;
	public static final int TYPE_AFTER = 1;
	public static final int TYPE_ERROR = 2;

	/**
	 * Written as a contractIds element holding one id element per value; serviceIds below uses the
	 * same layout.
	 */
	@XmlElementWrapper(name = "contractIds")
	@XmlElements(@XmlElement(name = "id"))
	private final Set<Integer> contractIds;

	@XmlElementWrapper(name = "serviceIds")
	@XmlElements(@XmlElement(name = "id"))
	private final Set<Integer> serviceIds;

	@XmlAttribute
	private final Date start;

	@XmlAttribute
	private final Date stop;

	@XmlAttribute
	private final int eventType;

	private final String comment;

	protected CalculateEvent() {
		this.eventType = -1;
		this.serviceIds = null;
		this.contractIds = null;
		this.start = null;
		this.stop = null;
		this.comment = null;
	}

	public CalculateEvent(int eventType, int moduleId, int userId, Date timeStart, Date timeStop, Set<Integer> serviceIds, Set<Integer> contractIds, String comment) {
		// Passes CONTRACT_GLOBAL as the contract id; the contracts concerned are listed in
		// contractIds instead.
		super(moduleId, CONTRACT_GLOBAL, userId);
		this.eventType = eventType;
		this.serviceIds = serviceIds;
		this.contractIds = contractIds;
		this.start = timeStart;
		this.stop = timeStop;
		this.comment = comment;
	}

	public Set<Integer> getContractIds() {
		// Returns an empty set when the field is null, as after the no-argument constructor or a
		// null argument; otherwise it returns the stored set itself, not a copy.
		return this.contractIds != null ? this.contractIds : Collections.<Integer>emptySet();
	}

	public Set<Integer> getServiceIds() {
		return this.serviceIds != null ? this.serviceIds : Collections.<Integer>emptySet();
	}

	public Date getStart() {
		return this.start;
	}

	public Date getStop() {
		return this.stop;
	}

	public int getEventType() {
		return eventType;
	}

	public String getComment() {
		return comment;
	}

}
