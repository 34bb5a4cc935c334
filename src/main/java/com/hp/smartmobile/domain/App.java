/*
 * Bean for an installed web app, with a static loader that fills one from the app's JSON info
 * file. readInfoFromDir overwrites only the fields that the file contains, keeps the rest, and
 * stores the whole parsed object for the other keys.
 */
package com.hp.smartmobile.domain;

import java.io.File;

import org.json.JSONObject;

import com.hp.smartmobile.Utils;

/**
 * One installed web app ("mobilet"). status: 1 not installed, 2 upgrading, 3 installed.
 * jsonExtends holds the whole Info.txt of the app (index, minVersion, containerVersion ...).
 */
public class App {

	/**
	 * File name that readInfoFromDir looks up through Utils.lookupFile.
	 */
	public static final String INFO_FILE_NAME = "Info.txt";

	private String id;
	private String label;
	private String lang;
	private String version;
	private String path;
	private String description;
	private String icon;
	private String category;
	/**
	 * 0 until set, which matches none of the three codes.
	 */
	private int status;
	private long updateTime;
	/**
	 * The parsed object itself is kept rather than a copy, so changes made through getJsonExtends
	 * show up here.
	 */
	private JSONObject jsonExtends;

	/**
	 * Reads the Info.txt found in dir or below it (JSON) into app: id, label, version,
	 * description, icon and category where present; the whole object becomes jsonExtends.
	 */
	public static void readInfoFromDir(File dir, App app) throws Exception {
		// A null result from lookupFile is reported as a FileNotFoundException that names the
		// folder.
		File info = Utils.lookupFile(dir, INFO_FILE_NAME);
		if (info == null) {
			throw new java.io.FileNotFoundException(INFO_FILE_NAME + " not found in " + dir);
		}
		// Reads the whole file and decodes it as UTF-8. Malformed JSON throws here, before any
		// setter runs, so app is left unchanged.
		JSONObject json = new JSONObject(new String(
				java.nio.file.Files.readAllBytes(info.toPath()), "UTF-8"));
		// optString falls back to the app's current value when a key is absent; for example, a
		// file without "icon" keeps the icon set before the call.
		app.setId(json.optString("id", app.getId()));
		app.setLabel(json.optString("label", app.getLabel()));
		app.setVersion(json.optString("version", app.getVersion()));
		app.setDescription(json.optString("description", app.getDescription()));
		app.setIcon(json.optString("icon", app.getIcon()));
		app.setCategory(json.optString("category", app.getCategory()));
		// Stored last, so jsonExtends is replaced only after parsing has succeeded.
		app.setJsonExtends(json);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public JSONObject getJsonExtends() {
		return jsonExtends;
	}

	public void setJsonExtends(JSONObject jsonExtends) {
		this.jsonExtends = jsonExtends;
	}
}
