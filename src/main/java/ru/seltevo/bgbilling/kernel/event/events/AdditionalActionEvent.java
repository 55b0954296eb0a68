/*
 * Describes a request to run an additional action on a contract: it holds the action id and a
 * report that callers fill by appending text.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.common.SerialUtils;

/*
 * Событие выполнения дополнительного действия.
 */
@XmlRootElement
public class AdditionalActionEvent extends LocalEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(AdditionalActionEvent.class);

	/** ID действия */
	private int actionId;
	/**
	 * Starts empty, so getReport returns an empty string until addReport is called; appended
	 * pieces are joined with no separator.
	 */
	private StringBuilder report = new StringBuilder();

	protected AdditionalActionEvent() {
	}

	public AdditionalActionEvent(int cid, int actionId, int userId) {
		super(0, cid, userId);
		this.actionId = actionId;
	}

	public int getActionId() {
		return actionId;
	}

	public void addReport(String s) {
		report.append(s);
	}

	public String getReport() {
		return report.toString();
	}
}
