package com.bribemex.edelweiss.workflow;

import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;

import java.io.Serializable;
import java.util.Date;

// History event on an action

public class Event implements Serializable {
	// this is used to handle serialization
	private static final long serialVersionUID = 324497984974200098L;

	public enum Type { CREATE, EDIT, COMMENT };
	
	private Action action; // action this event refers to
	private Date timestamp; // Date+Time of event
	private String user; // just for completeness, no rights management!
	private String text; // description of the event
	private Type type; // depends on how the event was made and what it contains
	
	/**
	 * The text is a snapshot of print() when the event is created, so later edits to the action do
	 * not change it. It falls back to "-" if printing fails.
	 */
	public Event(Type type, Action action) {
		this.action = action;
		timestamp = new Date();
		// Records the user name current at creation time.
		user = Settings.userName;
		this.type = type;
		try {
			text = action.print();
		} catch (EdelweissException e) {
			Message.logError(e, "Couldn't print action for event.");
			text = "-";
		}
	}
	
	// comment constructor
	public Event(String comment, Action action) {
		this.action = action;
		timestamp = new Date();
		user = Settings.userName;
		type = Event.Type.COMMENT;
		this.text = comment;
	}

	// Getters
	public Action getAction() { return action; }
	public Date getTimestamp() { return timestamp; }
	public String getUser() { return user; }
	public String getText() { return text; }
	public Type getType() { return type; }
	public Icons.ID getIcon() throws UnknownTypeException { switch (type) {
		case CREATE: return Icons.ID.ADD;
		case EDIT: return Icons.ID.EDIT;
		case COMMENT: return Icons.ID.DOCUMENT;			
		// Reached only by an enum value added to Type without an icon here.
		default:
			throw new UnknownTypeException("Unknown event type: " + type);
		}
	}

}
