package com.elrorel.weidian.entity;

import java.util.HashMap;


/**
 * One change queued for the server: type (add, update, delete, xiadan, print) on clas (order, orderitem, item, notification, or a print form) with the id it names.
 */
public class Command {
	private long time;
	private String type;
	private String clas;
	private String id;
	private HashMap<String, String> map;
	private Object obj;
	private String content;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getClas() {
		return clas;
	}

	public void setClas(String clas) {
		this.clas = clas;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public HashMap<String, String> getMap() {
		return map;
	}

	public void setMap(HashMap<String, String> map) {
		this.map = map;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
