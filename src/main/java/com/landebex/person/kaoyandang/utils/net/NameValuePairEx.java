/*
 * Immutable name/value pair for a POST request: getType says whether value is plain text or a
 * local file path, and the constructor accepts any int without checking it against the two
 * constants.
 */
package com.landebex.person.kaoyandang.utils.net;

/**
 * 一个 POST 参数：普通文本，或按路径上传的文件。
 */
public class NameValuePairEx {

	/** 文本参数 */
	public static final int TYPE_STRING = 0;
	/** 文件参数，value 是本地文件路径 */
	public static final int TYPE_FILE = 1;

	private final int type;
	private final String name;
	private final String value;

	public NameValuePairEx(int type, String name, String value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
