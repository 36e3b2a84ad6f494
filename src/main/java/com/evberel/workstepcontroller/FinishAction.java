/*
 * Holds the ClientAction entries read from a "FinishAction" XML element and can produce a deep
 * copy in which each entry is duplicated through its own getDeepCopy. Parsing returns null for a
 * missing or childless element, and it reports a wrong root name or a failing entry as
 * IllegalArgumentException.
 */
package com.evberel.workstepcontroller;

import com.evberel.helper.SIGNificantLog;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

public class FinishAction implements Serializable {
	private static final long serialVersionUID = 8414775367550495307L;
	public static final String XmlRootNode = "FinishAction";
	public static final String XmlName = "FinishAction";
	public static final String XmlNameClientAction = "ClientAction";

	public Vector<ClientAction> mClientActions;

	public FinishAction() {
	}

	public FinishAction getDeepCopy() {
		return new FinishAction(this);
	}

	private FinishAction(FinishAction source) {
		this.mClientActions = source.getClientActionsDeepCopy();
	}

	private Vector<ClientAction> getClientActionsDeepCopy()
	{
		// A null list stays null in the copy, and an empty list becomes a new empty list.
		Vector<ClientAction> clone = null;
		if (mClientActions != null) {
			clone = new Vector<ClientAction>();
			for (ClientAction ca : mClientActions) {
				clone.add(ca.getDeepCopy());
			}
		}
		return clone;
	}

	/**
	 * Only children named "ClientAction" are parsed; others are skipped. For example, an element
	 * whose only child is "Foo" passes the child check and returns an object with an empty list.
	 * Any failure inside ClientAction.FromXmlElement becomes an IllegalArgumentException after its
	 * message is logged.
	 */
	@SuppressWarnings("unused")
	public static FinishAction FromXmlElement(Element finishActionElement) throws IllegalArgumentException {
		FinishAction fa = new FinishAction();
		if (finishActionElement == null) {
			return null;
		}
		if (!finishActionElement.getName().equals(XmlRootNode)) {
			throw new IllegalArgumentException(
					"Parsing finishActionElement: Wrong Root Element found: " + finishActionElement.getName());
		} else if (finishActionElement.getChildren().isEmpty()) {
			SIGNificantLog.d("FinishAction FromXmlElement, Warning: No child nodes");
			return null;
		}
		try {
			fa.mClientActions = new Vector<ClientAction>();

			List<Element> clientActionElements = finishActionElement.getChildren(XmlNameClientAction);
			for (int i = 0; i < clientActionElements.size(); i++) {
				ClientAction ca = ClientAction.FromXmlElement(clientActionElements.get(i));
				fa.mClientActions.add(ca);
			}
		} catch (Exception e) {
			SIGNificantLog.d("FinishAction FromXmlElement, error: " + e.getLocalizedMessage());
			throw new IllegalArgumentException("Parsing FinishAction: incorrect.");
		}
		return fa;
	}
}
